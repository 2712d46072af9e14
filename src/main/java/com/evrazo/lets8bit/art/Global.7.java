package com.evrazo.lets8bit.art;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;

public class Global {

    public final String TEMP_DIR;

    public Canvas[] canvases;
    public Bitmap[] bitmaps;

    public int tool;

    public int[] targetXs, targetYs;
    public int[] targetFrames, targetLayers;
    public float[] targetScales;
    public int number, maxNumber, sel_layer, sel_anim, maxUndo;
    public int max_layers = 0, max_anims = 0;
    public byte[] layer_mode, layer_alpha;
    public byte[] anim_rate;
    public int animation_speed = 0;
    public boolean not_modify_image = false;

    public boolean gif_share = false;
    public boolean opened_show = false, anim_was_saved = false;
    public int image_width, image_height;
    public boolean conf_undo_zoom,
            conf_def_dir_save, conf_show_nwd;
    public int conf_scroll_mode;
    public int MAX_UNDO;

    public Bitmap bitmap;
    public Bitmap opened_bitmap;
    public File opened_file;

    public String file_name[], file_dir[];
    public String layer_name[];

    public Activity current, previous;

    /**
     * Writes the frames as GIF unless the file exists and gif_rewrite is false. A null byte array
     * from the encoder is reported the same way as out-of-memory.
     */
    void saveGif(File f, boolean gif_rewrite, boolean show_info){
        boolean saved = true;
        try {
            if (f.exists() && !gif_rewrite) {
                Log.e("save", "File already exist!");
                InfoBar.create(String.format(current.getString(R.string.error_08), f.getAbsolutePath()), 34);
                saved = false;
            } else {
                FileOutputStream outputStream;
                try {
                    final byte[] b = getGifByteArray(getFrames());
                    if (b != null) {
                        outputStream = new FileOutputStream(f);
                        outputStream.write(b);
                        outputStream.flush();
                        outputStream.close();
                    } else {
                        saved = false;
                        Log.e("save", "Out of Memory!");
                        InfoBar.create(R.string.error_42, 0);
                    }
                } catch (OutOfMemoryError e) {
                    saved = false;
                    Log.e("save", "Out of Memory!");
                    InfoBar.create(R.string.error_42, 0);
                }
            }
        } catch (Exception e) {
            saved = false;
            Log.e("save", "Save error!");
            InfoBar.create(R.string.error_09, 0);
            Log.e("file", f == null ? "null" : f.toString());
        }
        if (saved) {
            // The recent-files entry comes from getDefDirGif or getGif, chosen by
            // conf_def_dir_save, not from f. opened_file is set only for the lastFiles call.
            opened_file = conf_def_dir_save ? getDefDirGif() : getGif();
            lastFiles(true);
            opened_file = null;
            if (gif_share) {
                ((EditAct) current).mHandler.postDelayed(((EditAct) current).shareGif, 500L);
            }
            Log.v("save", "File saved as: " + f.getAbsolutePath());
            if (show_info) {
                InfoBar.create(String.format(current.getString(R.string.file_saved), f.getAbsolutePath()), 0);
            }
        }
    }

    void saveAllBitmap(File f) {
        saveBitmap(f, true, false, -1, 0, 0, 0);
    }

    void saveBitmap(File f, boolean bmp_rewrite, boolean bmp_show) {
        saveBitmap(f, bmp_rewrite, bmp_show, 0, 0, 0, 0);
    }

    /**
     * Writes the bitmap as PNG, then for layer_data 1 or 2 appends a text trailer read from the
     * end of the file. Each block is followed by one char holding its length, so a reader can walk
     * backwards. 0 writes a plain PNG, and -1 (saveAllBitmap) also skips the share step.
     */
    void saveBitmap(File f, boolean bmp_rewrite, boolean bmp_show, int layer_data, int n_data, int w_data, int h_data) {
        boolean saved = true;
        if (f.exists() && !bmp_rewrite) {
            Log.e("save", "File already exist!");
            InfoBar.create(String.format(current.getString(R.string.error_08), f.getAbsolutePath()),
                    layer_data == 2 ? 1 : layer_data == 1 ? 3 : 49);
            saved = false;
        } else {
            FileOutputStream outputStream = null;
            OutputStreamWriter fw = null;
            try {
                outputStream = new FileOutputStream ( f );
                // The result of compress decides whether the save counts as successful, even
                // though the trailer is still written afterwards.
                saved = bitmap.compress( Bitmap.CompressFormat.PNG, 100, outputStream );
                outputStream.flush();
                outputStream.close();
                // extra data is appended after the PNG, each block followed by its length
                fw = new OutputStreamWriter(new FileOutputStream(f, true), StandardCharsets.UTF_8);
                if (layer_data > 0) {
                    if (layer_data == 2) {
                        String data = "|" + String.valueOf(max_layers);
                        for (int i = 0; i < max_layers; i++) {
                            data += "|" + (layer_name[i] == null ? "?" : layer_name[i]);
                            data += "|" + String.valueOf(layer_mode[i]);
                            data += "|" + String.valueOf(layer_alpha[i]);
                        }
                        data += "|" + String.valueOf(animation_speed);
                        for (int i = 0; i < max_anims; i++) {
                            data += "|" + String.valueOf(anim_rate[i]);
                        }
                        data += "|";
                        // The number after "i" is the UTF-8 byte count of everything before it.
                        // With two anims and no layers, "|0|0|8|8|" is 9 bytes, giving
                        // "|0|0|8|8|i9". The char written next is the length of "i9", which is 2.
                        data += "i" + String.valueOf(data.getBytes(StandardCharsets.UTF_8).length);
                        Log.d("Write EXTRA", "Write data " + data);
                        char array[] = data.toCharArray();
                        for (char a : array) {
                            fw.write((int) a);
                        }
                        Log.d("Write EXTRA", "Write index " + data.substring(data.lastIndexOf("i")) + " [" + data.substring(data.lastIndexOf("i")).length() + "]");
                        // fw.write(int) writes one char, not digits. It is encoded as a single
                        // UTF-8 byte only while the suffix length stays below 128.
                        fw.write(data.substring(data.lastIndexOf("i")).length());
                    } else {
                        // Layer_data 1 writes the same layout without the name, mode and alpha
                        // triples, so max_layers is stored but no per-layer fields follow it.
                        String data = "|" + String.valueOf(max_layers);
                        data += "|" + String.valueOf(animation_speed);
                        for (int i = 0; i < max_anims; i++) {
                            data += "|" + String.valueOf(anim_rate[i]);
                        }
                        data += "|";
                        data += "i" + String.valueOf(data.getBytes(StandardCharsets.UTF_8).length);
                        Log.d("Write EXTRA", "Write data " + data);
                        char array[] = data.toCharArray();
                        for (char a : array) {
                            fw.write((int) a);
                        }
                        Log.d("Write EXTRA", "Write index " + data.substring(data.lastIndexOf("i")) + " [" + data.substring(data.lastIndexOf("i")).length() + "]");
                        fw.write(data.substring(data.lastIndexOf("i")).length());
                    }
                    // The sprite block comes last, so it is the first thing read from the end. For
                    // example, "n4w16h16sprite" is followed by the char 14.
                    String sprite = "n" + String.valueOf(n_data) + "w" + String.valueOf(w_data) + "h" + String.valueOf(h_data) + "sprite";
                    char array[] = sprite.toCharArray();
                    for (char a : array) {
                        fw.write((int) a);
                    }
                    fw.write(sprite.length());
                }
                // Sharing is queued only for a plain PNG save or a layer_data 1 save, and never
                // for files written into TEMP_DIR.
                if (layer_data != 2 && layer_data != -1) {
                    if (gif_share) {
                        if (saved) {
                            if (!f.getParent().equals(TEMP_DIR)) {
                                ((EditAct) current).mHandler.postDelayed(((EditAct) current).share, 500L);
                            }
                        }
                    }
                }
                fw.flush();
                fw.close();
            } catch (Exception e) {
                saved = false;
                InfoBar.create(R.string.error_09, 0);
                loadConf();
            } finally {
                try {
                    if (fw != null)
                        fw.close();
                    if (outputStream != null)
                        outputStream.close();
                } catch( IOException io) {
                    io.printStackTrace();
                }
            }
        }
        // Files in TEMP_DIR are working copies, so they are kept out of the recent-files list and
        // no saved message is shown.
        if (saved && !f.getParent().equals(TEMP_DIR)) {
            opened_file = f;
            lastFiles(true);
            opened_file = null;
            Log.v("save", "File saved as: " + f.getAbsolutePath());
            if (bmp_show) {
                InfoBar.create(String.format(current.getString(R.string.file_saved), f.getAbsolutePath()) +
                        (layer_data == 2 ? "\n" + current.getString(R.string.save_layer_data) : ""), 0);
            }
        }
    }

    /**
     * A BitmapDrawable returns its own bitmap, not a copy, so changes to the result show in the
     * drawable. Drawables without an intrinsic size are drawn into a 1x1 bitmap.
     */
    Bitmap drawableToBitmap(Drawable drawable) {
        Bitmap bitmap;
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            if (bitmapDrawable.getBitmap() != null) {
                return bitmapDrawable.getBitmap();
            }
        }
        if(drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888); // Single color bitmap will be create of 1x1 pixel
        } else {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        }
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Reallocates the undo slots at image size. There are MAX_UNDO+1 slots because resaveUndo
     * writes one past the current index. number -1 means the history is empty.
     */
    public void resetUndo() {
        EditAct activity = current.getLocalClassName().equals("EditAct") ? (EditAct) current
                : (previous.getLocalClassName().equals("EditAct") ? (EditAct) previous
                : null);
        boolean mem_error = false;
        int w = image_width;
        int h = image_height;
        bitmaps = new Bitmap[MAX_UNDO+1];
        canvases = new Canvas[MAX_UNDO+1];
        targetXs = new int[MAX_UNDO+1];
        targetYs = new int[MAX_UNDO+1];
        targetFrames = new int[MAX_UNDO+1];
        targetLayers = new int[MAX_UNDO+1];
        targetScales = new float[MAX_UNDO+1];
        for (int i = 0; i < MAX_UNDO+1; i++) {
            try {
                bitmaps[i] = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                canvases[i] = new Canvas(bitmaps[i]);
                targetXs[i] = 0;
                targetYs[i] = 0;
                targetFrames[i] = -1;
                targetLayers[i] = -1;
                targetScales[i] = 1.0f;
            } catch (OutOfMemoryError e) {
                if (!current.getLocalClassName().equals("StartAct")) {
                    mem_error = true;
                }
                maxUndo = i;
                break;
            }
        }
        number = -1;
        maxNumber = number;
        activity.setUndoBut();
        if (mem_error) {
            InfoBar.create(String.format(current.getString(R.string.error_13), maxUndo, MAX_UNDO), 0);
        } else {
            // maxUndo is reset to the full size only when every slot was allocated.
            maxUndo = MAX_UNDO;
        }
    }
    /**
     * Records the current bitmap, position, frame, layer and scale as a new undo step. When the
     * history is full, every slot shifts down one, dropping the oldest, and the newest is written
     * at number.
     */
    void saveUndo(EditView editView) {
        EditAct activity = current.getLocalClassName().equals("EditAct") ? (EditAct) current
                : (previous.getLocalClassName().equals("EditAct") ? (EditAct) previous
                : null);
        // Delete redo
        if (getTempFile(file_name[0] + ".redo").exists()) {
            getTempFile(file_name[0] + ".redo").delete();
        }
        // Undo
        if (maxUndo > 0) {
            if (number >= maxUndo - 1) {
                // This shift copies pixels slot by slot. Slot i takes the content of slot i+1
                // before slot i+1 is overwritten.
                for (int i = 0; i < number; i++) {
                    canvases[i].drawPaint(editView.clear);
                    canvases[i].drawBitmap(bitmaps[i + 1], 0, 0, editView.bitmapPaint);
                    targetXs[i] = targetXs[i + 1];
                    targetYs[i] = targetYs[i + 1];
                    targetFrames[i] = targetFrames[i + 1];
                    targetLayers[i] = targetLayers[i + 1];
                    targetScales[i] = targetScales[i + 1];
                }
                canvases[number].drawPaint(editView.clear);
                canvases[number].drawBitmap(editView.bitmap, 0, 0, editView.bitmapPaint);
                targetXs[number] = editView.targetX;
                targetYs[number] = editView.targetY;
                targetFrames[number] = sel_anim;
                targetLayers[number] = sel_layer;
                targetScales[number] = editView.targetScale;
                if (number > maxNumber) {
                    number = maxNumber;
                }
            } else {
                if (not_modify_image) {
                    not_modify_image = false;
                }
                // Taking a new step also drops any redo steps beyond it, because maxNumber follows
                // number.
                maxNumber = ++number;
                canvases[maxNumber].drawPaint(editView.clear);
                canvases[maxNumber].drawBitmap(editView.bitmap, 0, 0, editView.bitmapPaint);
                targetXs[maxNumber] = editView.targetX;
                targetYs[maxNumber] = editView.targetY;
                targetFrames[number] = sel_anim;
                targetLayers[number] = sel_layer;
                targetScales[number] = editView.targetScale;
            }
        } else {
            InfoBar.create(String.format(current.getString(R.string.error_13), maxUndo, MAX_UNDO), 0);
        }
        if (number >= 0) {
            if (bitmaps[number] != null) {
                if (!editView.equals(editView.bitmap, bitmaps[number])) {
                    activity.setUndoBut();
                }
            }
        }
    }
    /**
     * Stores the result of a stroke into slot number+1. If nothing changed and the tool is not 2
     * or 3, the step saveUndo just added is withdrawn instead.
     */
    void resaveUndo(EditView editview) {
        EditAct activity = current.getLocalClassName().equals("EditAct") ? (EditAct) current
                : previous.getLocalClassName().equals("EditAct") ? (EditAct) previous
                : null;
        if (maxUndo > 0 && number >= 0) {
            // tools 2 and 3 are not auto undone
            if (editview.equals(editview.bitmap, bitmaps[number])
                && tool != 2 && tool != 3) { // if did nothing
                maxNumber--;
                number--;
                // Tool 5 withdraws empty steps silently. Other tools warn only when conf_show_nwd
                // is set.
                if (tool != 5 && conf_show_nwd) {
                    Log.v("bitmap", "Nothing was drawn, auto undo");
                    InfoBar.create(R.string.error_18, 0);
                }
                activity.setUndoBut();
                return;
            }
            canvases[number+1].drawPaint(editview.clear);
            canvases[number+1].drawBitmap(editview.bitmap, 0, 0, editview.bitmapPaint);
            targetXs[number+1] = editview.targetX;
            targetYs[number+1] = editview.targetY;
            targetFrames[number+1] = sel_anim;
            targetLayers[number+1] = sel_layer;
            targetScales[number+1] = editview.targetScale;
            activity.refreshSample();
        }
    }
    /**
     * Like resaveUndo, but always stores the slot first, so a view change with unchanged pixels is
     * still kept until the equality check withdraws it.
     */
    void resaveUndoScale(EditView editview) {
        EditAct activity = current.getLocalClassName().equals("EditAct") ? (EditAct) current
                : previous.getLocalClassName().equals("EditAct") ? (EditAct) previous
                : null;
        // If bitmap not changed, but scale...
        if (maxUndo > 0) {
            canvases[number + 1].drawPaint(editview.clear);
            canvases[number + 1].drawBitmap(editview.bitmap, 0, 0, editview.bitmapPaint);
            targetXs[number + 1] = editview.targetX;
            targetYs[number + 1] = editview.targetY;
            targetFrames[number + 1] = sel_anim;
            targetLayers[number + 1] = sel_layer;
            targetScales[number + 1] = editview.targetScale;
            if (number >= 0) {
                if (editview.equals(editview.bitmap, bitmaps[number])
                        && tool != 2 && tool != 3) { // if did nothing
                    maxNumber--;
                    number--;
                    activity.setUndoBut();
                }
            }
        }
    }

    /**
     * Deletes only .undo and .redo files in the temp dir. Other temp files are left in place.
     */
    void clearTempProject() {
        File tmp = getTempFile("");
        File[] temp_file = tmp.listFiles();
        if (temp_file != null) {
            for (File n : temp_file) {
                if (n.getName().endsWith(".undo") || n.getName().endsWith(".redo")) {
                    n.delete();
                }
            }
        }
        EditAct activity = current.getLocalClassName().equals("EditAct") ? (EditAct) current
                : previous.getLocalClassName().equals("EditAct") ? (EditAct) previous
                : null;
        activity.setUndoBut();
    }
    /**
     * Loads the temp copy named after file_name[0] as the opened project. The name and dir arrays
     * are restored afterwards so the current names remain. The temp file is deleted once it has
     * been loaded.
     */
    void openTempProject() {
        String name[] = file_name;
        String dir[] = file_dir;
        opened_bitmap = loadBitmap(opened_file = getTempFile(file_name[0]), false);
        opened_show = false;
        loadSprite(true);
        file_name = name;
        file_dir = dir;
        anim_was_saved = false;
        opened_file.delete();
    }

    /**
     * Steps back one in memory. When memory history runs out, falls back to the .undo project file
     * on disk, saving the current state as redo first.
     */
    void loadUndo(EditView editview) {
        EditAct activity = current.getLocalClassName().equals("EditAct") ? (EditAct) current
                : previous.getLocalClassName().equals("EditAct") ? (EditAct) previous
                : null;
        // redraw changes
        if (activity.edit_view.touched) {
            activity.edit_view.touchMove(
                    activity.edit_view.easyScroll && conf_scroll_mode > 0, true);
        }
        // refresh scroll button on screen
        activity.refreshScrollButton();
        if (activity.edit_view.gotoprev && tool == 5) {
            activity.edit_view.gotoprev = false;
            ((EditAct) current).setPreviousTool();
        }
        if (number >= 0) {
            if (not_modify_image) {
                not_modify_image = false;
            }
            // number is decremented first, so number+1 is the slot being restored. At number 0
            // this restores slot 0 and leaves the history empty.
            number -= 1;
            ((EditAct) current).chooseFrame(targetFrames[number+1]);
            ((EditAct) current).chooseLayer(targetLayers[number+1]);
            // draw undo bitmap to view
            editview.canvas.drawPaint(editview.clear);
            editview.canvas.drawBitmap(bitmaps[number+1], 0, 0, editview.bitmapPaint);
            // Position and zoom are restored only when conf_undo_zoom is set. Otherwise the pixels
            // change but the view stays where it is.
            if (conf_undo_zoom) {
                editview.targetX = targetXs[number+1];
                editview.targetY = targetYs[number+1];
                editview.targetScale = targetScales[number+1];
            }
            activity.refreshSample();
        } else {
            if (getTempFile(file_name[0] + ".undo").exists()) {
                // Renaming the .undo file onto the project temp name is what openTempProject then
                // loads and deletes.
                getTempFile(file_name[0] + ".undo").renameTo(getTempFile(file_name[0]));
                saveRedoProject();
                openTempProject();
            } else {
                if (maxUndo > 0) {
                    InfoBar.create(R.string.error_06, 0);
                }
                else  {
                    InfoBar.create(String.format(current.getString(R.string.error_13), maxUndo, MAX_UNDO), 0);
                }
            }
        }
        activity.setUndoBut();
    }

    /**
     * Prefers the .redo project on disk over memory steps, saving the current state as undo before
     * opening it.
     */
    void loadRedo(EditView editview) {
        EditAct activity = current.getLocalClassName().equals("EditAct") ? (EditAct) current
                : previous.getLocalClassName().equals("EditAct") ? (EditAct) previous
                : null;
        // support scroll button
        activity.refreshScrollButton();
        if (getTempFile(file_name[0] + ".redo").exists()) {
            getTempFile(file_name[0] + ".redo").renameTo(getTempFile(file_name[0]));
            saveUndoProject();
            openTempProject();
        } else {
            if (maxUndo > 0) {
                // Redo is possible only while number is below maxNumber, the last step recorded by
                // saveUndo.
                if (number < maxNumber) {
                    if (not_modify_image) {
                        not_modify_image = false;
                    }
                    number += 1;
                    ((EditAct) current).chooseFrame(targetFrames[number+1]);
                    ((EditAct) current).chooseLayer(targetLayers[number+1]);
                    editview.canvas.drawPaint(editview.clear);
                    editview.canvas.drawBitmap(bitmaps[number+1], 0, 0, editview.bitmapPaint);
                    if (conf_undo_zoom) {
                        editview.targetX = targetXs[number+1];
                        editview.targetY = targetYs[number+1];
                        editview.targetScale = targetScales[number+1];
                    }
                    activity.refreshSample();
                } else {
                    Log.e("redo", "Redo ended!");
                    InfoBar.create(R.string.error_07, 0);
                }
            } else {
                InfoBar.create(String.format(current.getString(R.string.error_13), maxUndo, MAX_UNDO), 0);
            }
        }
        activity.setUndoBut();
    }

}
