/*
 * Shows a centred, focusable, dimmed popup with an animated progress image and a status label.
 * While the popup is up, it runs one numbered job against the shared Global singleton and the
 * activity that was current at call time, then closes the popup. create chooses the label from id
 * and posts the job to a Handler 200 ms later. The job posts the dismissal 200 ms after its switch
 * ends, and both posts run on the thread that called create. Jobs cast the activity to ColorAct or
 * EditAct, so each id is only valid from its matching activity; ids with no job just show and
 * close the popup.
 */
package com.evrazo.lets8bit.art;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.text.DecimalFormat;
import java.util.Arrays;

/**
 * Holds only two static members, the popup reference pw and the entry point create, so nothing
 * here needs an instance.
 */
public class LoadBar {

    /**
     * Set to each newly built popup, so after several calls it refers only to the latest one,
     * while each job keeps its own reference. It returns to null only when setup throws. Because
     * it is public and static, it can be read or dismissed from any class.
     */
    public static PopupWindow pw;
    /**
     * id picks both the label text and the job. Ids 58 and 59 get a label but no job, and ids such
     * as 30 and 53 to 55 run a job under the layout's default label. create returns as soon as the
     * job is scheduled, before any of its work has happened.
     */
    public static void create(final int id) {

        // Captured once here, and the job later casts this activity. Cases 9, 18, 19, 30 and 39
        // instead read Global.get().current again when the job runs, and that can differ if
        // another activity became current during the 200 ms delay.
        final Activity parent = Global.get().current;

        LayoutInflater layoutInflater = (LayoutInflater) parent.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        // The inflated view gets no parent root. The last constructor argument makes the popup
        // focusable, so it takes key and touch focus from the activity while it shows. Both
        // dimensions wrap the layout's content.
        pw = new PopupWindow(layoutInflater.inflate(R.layout.load_bar, null, false),WindowManager.LayoutParams.WRAP_CONTENT,WindowManager.LayoutParams.WRAP_CONTENT, true);
        // This content view is the anchor passed to showAtLocation and is also where the label and
        // the progress image are looked up.
        final View layout = pw.getContentView();
        ((LinearLayout) pw.getContentView().findViewById(R.id.frame)).setBackgroundResource(Global.get().getTheme(1));
        pw.setAnimationStyle(R.style.AnimationPopup);
        pw.showAtLocation(layout, Gravity.CENTER, 0, 0);
        pw.update(0, 0, pw.getWidth(), pw.getHeight());

        // Once the popup is shown, its content's root view is the popup window's top view, and its
        // layout params are that window's own WindowManager.LayoutParams. Editing them in place
        // and handing them back to the window manager changes the popup window itself.
        View container = pw.getContentView().getRootView();
        if (container != null) {
            WindowManager wm = (WindowManager) parent.getSystemService(Context.WINDOW_SERVICE);
            WindowManager.LayoutParams p = (WindowManager.LayoutParams) container.getLayoutParams();
            // The dim flag is added to the existing flags. Dim
            // strength runs from 0 to 1, and 0.7 darkens the activity behind the popup strongly.
            p.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            p.dimAmount = Global.get().DIM;
            // The new flags and dim amount take effect only when updateViewLayout receives them;
            // without a WindowManager the popup shows undimmed.
            if (wm != null) wm.updateViewLayout(container, p);
        }

        // This try covers only the setup below. The job runs later from the Handler, so exceptions
        // thrown inside loadTask are outside this catch.
        try {

            final TextView view = layout.findViewById(R.id.text_load);
            view.setTypeface(Global.get().font);
            final ImageView back = layout.findViewById(R.id.progress_bar);
            back.setAnimation(Global.get().rotate);

            // The no-argument Handler binds to the looper of the thread that calls create, so the
            // job and then the dismissal both run on that thread, one after the other.
            final Handler mHandler = new Handler();
            // A final local copy of pw, so the dismissal closes this call's popup even if a later
            // create call has already replaced pw.
            final PopupWindow popup = pw;
            final Runnable mDismiss = new Runnable() {
                public void run() {
                    // Passing null removes every callback and message still queued on this
                    // Handler. The Handler belongs to one create call, so jobs of other popups are
                    // not touched.
                    mHandler.removeCallbacksAndMessages(null);
                    popup.dismiss();
                }
            };

            // Each case reads and writes fields of the Global singleton and the captured activity.
            // However the case ends, by a normal break or by an early break after an error
            // message, the dismissal is scheduled afterwards.
            final Runnable loadTask = new Runnable() {
                public void run() {

                    // Variables declared in one case stay in scope for the later cases of this
                    // switch block. These include bitmap, frames, horizontal, vertical, sel_anim,
                    // type and max_layers. Java requires each later case to assign them before
                    // reading them, and the reusing cases do.
                    switch (id) {

                        //COLOR ACTIVITY
                        case 0:
                            ((ColorAct) parent).mg_number = 0;
                            // Fast path: when the image is unmodified and the animation was
                            // already saved, the palette is read straight from project file 0.
                            // Otherwise the whole project sheet is built, written to the temporary
                            // "_.png", read back and then deleted.
                            if (Global.get().not_modify_image && Global.get().anim_was_saved) {

                                //READ WITH EDIT ID 0
                                Global.get().loadPalette(Global.get().getFile(0), true);

                            } else {

                                //CREATE FILE AND SAVE
                                int max_anims = Global.get().max_anims;
                                // The layer-mode argument of saveBitmap is 2 when the project has
                                // more than one layer and 1 otherwise; cases 38, 60 and 61 use the
                                // same rule.
                                int image_width = Global.get().image_width;
                                int image_height = Global.get().image_height;
                                int max_layers = Global.get().max_layers;

                                //BITMAP
                                Global.get().bitmap = Global.get().getProjectBitmap(max_anims, image_width, image_height, max_layers);

                                //SAVE BITMAP
                                Global.get().saveBitmap(Global.get().getTempFile("_.png"), false, false,
                                        (max_layers > 1) ? 2 : 1, max_anims, image_width, image_height);

                                //READ FILE
                                Global.get().loadPalette(Global.get().getTempFile("_.png"), true);
                                Global.get().getTempFile("_.png").delete(); //DELETE
                            }
                            break;

                        //EDIT ACTIVITY
                        case 1:
                            //SAVE BITMAP
                            Global.get().saveBitmap((Global.get().conf_def_dir_save) ? Global.get().getDefDirFrameFile() : Global.get().getFrameFile(), true, false);
                            break;
                        // The steps run in a fixed order: saveCurrentFrame, then
                        // getFrameFromLayers(sel_anim), then modifyImage. The result becomes
                        // Global.bitmap just before the write to the default frame file, following
                        // the assign-then-save pattern used throughout this switch.
                        case 2:
                            ((EditAct)parent).saveCurrentFrame();
                            Global.get().bitmap = Global.get().modifyImage(Global.get().getFrameFromLayers(Global.get().sel_anim));                                   		//RETURN FRAME //MODIFY IMAGE
                            Global.get().saveBitmap(Global.get().getDefDirFrameFile(), false, true);
                            break;
                        // Unlike case 2, nothing is rebuilt here: Global.bitmap is saved to the
                        // default frame file as it stands, with both flags true.
                        case 3:
                            Global.get().saveBitmap(Global.get().getDefDirFrameFile(), true, true);
                            break;
                        // The fill starts at the brush position and uses the colour currently at
                        // that pixel. Bitmap.getPixel throws IllegalArgumentException when x or y
                        // lies outside the bitmap, and in that case error_02 is shown and nothing
                        // is filled.
                        case 4:
                            try {
                                ((EditAct)parent).edit_view.fillRegion(
                                        ((EditAct)parent).edit_view.brashX, ((EditAct)parent).edit_view.brashY,
                                        ((EditAct)parent).edit_view.bitmap.getPixel(((EditAct)parent).edit_view.brashX, ((EditAct)parent).edit_view.brashY)); //FILL COLOR THREAD
                            }catch(IllegalArgumentException ignore){ InfoBar.create(R.string.error_02, 0); }
                            break;
                        // getC and setC are passed to the edit view unchanged; case 47 calls
                        // Global.swapColor() with no arguments instead.
                        case 5:
                            ((EditAct)parent).edit_view.swapColor(Global.get().getC, Global.get().setC);
                            break;

                        //FIRST READ AND LOAD
                        case 6:

                            // Opens a single image as a fresh project with one frame and one
                            // layer; a null file or a failed read skips the project reset below.
                            File opened_file = Global.get().opened_file;

                            //ERROR LOAD
                            if (opened_file == null) {
                                // With no opened file the config is reloaded and error_01 is
                                // shown, and nothing else has been changed yet.
                                Global.get().loadConf();
                                InfoBar.create(R.string.error_01, 0);
                                break;
                            }

                            //SET DIR, NAME
                            Global.get().file_dir[0] = (opened_file).getAbsolutePath().substring(0, (opened_file).getAbsolutePath().lastIndexOf(File.separator));
                            // Example: for /a/b/c.png the directory becomes /a/b and the name
                            // c.png. The animation counts as saved only when that directory string
                            // equals FILE_DIR or ANIM_DIR exactly, so a trailing separator or a
                            // difference in case makes it false.
                            Global.get().anim_was_saved = Global.get().file_dir[0].equals(Global.get().FILE_DIR) || Global.get().file_dir[0].equals(Global.get().ANIM_DIR);
                            Global.get().file_name[0] = (opened_file).getName();

                            //READ FILE
                            Global.get().loaded_bitmap = Global.get().loadBitmap(Global.get().getFile(0), true);

                            //ERROR LOAD && INIT
                            if (Global.get().loaded_bitmap == null) {
                                // A failed read reloads the config and stops before the project
                                // reset, but the directory, name and saved flag set above stay
                                // changed.
                                Global.get().loadConf();
                                break;
                            } else {
                                // The path is recorded through lastFiles only after a successful
                                // read.
                                Global.get().lastFiles(true); //SAVE PATH
                            }

                            //INIT FILE 1 FRAME
                            Global.get().not_modify_image = true;
                            ((EditAct)parent).edit_view.loadBitmap();
                            // The zoom is reset, then normalizeScale(false) runs with easyScroll
                            // forced off. easyScroll is then set from conf_easy_scroll rather than
                            // restored to its earlier value. Cases 23, 31, 33, 34, 35 and 36
                            // repeat this sequence.
                            Global.get().resetZoom();

                            ((EditAct)parent).edit_view.easyScroll = false;
                            ((EditAct)parent).edit_view.normalizeScale(false);
                            ((EditAct)parent).edit_view.easyScroll = Global.get().conf_easy_scroll;

                            // Every slot of the four per-layer and per-frame arrays is reset
                            // below, whatever the previous project held: names to null, modes to
                            // 0, alpha to 100 and rate to 10.
                            Global.get().max_layers = 1;
                            Global.get().sel_layer = 0;
                            Global.get().max_anims = 1;
                            Global.get().sel_anim = 0;
                            Arrays.fill(Global.get().layer_name, null);
                            Arrays.fill(Global.get().layer_mode, (byte)0);
                            Arrays.fill(Global.get().layer_alpha, (byte)100);
                            Arrays.fill(Global.get().anim_rate, (byte)10);

                            //CREATE FRAME FILE
                            Global.get().bitmap = Global.get().loaded_bitmap;
                            // Frame 0's file name is spelled out literally here, while other cases
                            // build frame names from "bitmap" plus fillZeros(i). The temporary
                            // files are sorted and all views refreshed before clearTempProject
                            // runs last.
                            Global.get().saveBitmap(Global.get().getTempFile("bitmap" + "0000"), true, false);
                            Global.get().sortTempFiles(true);
                            Global.get().refreshAll();

                            //CLEAR PROJECT
                            Global.get().clearTempProject();
                            break;
                        case 7:
                            Global.get().loadNewFrame();
                            break;

                        //COLOR ACTIVITY
                        case 8:
                            // Cases 8 and 9 write the same default palette file with a different
                            // first flag. Only case 9 marks the palette as saved and updates the
                            // info line with the selected colour and its 1-based number, so
                            // sel_color 0 shows as 1.
                            Global.get().savePalette(Global.get().getDefDirPalette(), true, true);
                            break;
                        case 9:
                            Global.get().color_was_saved = true;
                            Global.get().savePalette(Global.get().getDefDirPalette(), false, true);
                            ((ColorAct)Global.get().current).setInfo(Global.get().color[Global.get().sel_color],Global.get().sel_color+1);
                            break;
                        case 10:
                            // Case 10 reads the opened file with false and then clears
                            // opened_file. Case 20 does the same with true and resets mg_number
                            // first, and case 63 reads the temporary "reference" file with true.
                            Global.get().loadPalette(Global.get().opened_file, false);                   		 //READ FILE
                            Global.get().opened_file = null;
                            break;

                        //COLOR ACTIVITY
                        case 11:
                            // color_was_saved is cleared before default palette 0 is loaded, the
                            // opposite of what case 9 does.
                            Global.get().color_was_saved = false;
                            Global.get().loadPalette(Global.get().getDefPalette(0), false);
                            break;
                        case 12:
                            // Cases 12, 13 and 46 differ only in the number passed to addFx: 0, 1
                            // and 2.
                            Global.get().addFx(0);
                            break;
                        case 13:
                            Global.get().addFx(1);
                            break;
                        case 14:
                            // Cases 14 and 15 differ only in the flag, and the label switch calls
                            // 14 a stretch and 15 a crop. Both refresh all views afterwards.
                            Global.get().resizeBitmaps(true);
                            Global.get().refreshAll();
                            break;
                        case 15:
                            Global.get().resizeBitmaps(false);
                            Global.get().refreshAll();
                            break;
                        // Rotates only the bitmap being edited, whereas case 23 rotates every
                        // stored frame and layer. The current frame is saved before the size test.
                        case 16:

                            //EDIT BITMAP + FRAMES
                            ((EditAct)parent).saveCurrentFrame();

                            //TEST IMAGE SIZE
                            if ((long)Global.get().image_width*Global.get().image_height > Global.get().MAX_PX) {
                                // The pixel count is multiplied as a long, so a product beyond
                                // Integer.MAX_VALUE, such as 50000 by 50000, still compares
                                // correctly. The limit is shown in units of 1048576 pixels with at
                                // most two decimals: a MAX_PX of 3145728 prints "3" and one of
                                // 1572864 prints "1.5".
                                @SuppressLint("DefaultLocale") DecimalFormat decimal = new DecimalFormat("0.##");
                                String limit = decimal.format(Global.get().MAX_PX / 1048576d);
                                InfoBar.create(String.format(parent.getString(R.string.error_03), limit), 0);
                                // Over the limit, the config is reloaded and the rotation is
                                // skipped; cases 23, 31, 33 and 35 use the same test.
                                Global.get().loadConf();
                                break;
                            }

                            //ROTATE EDIT BITMAP
                            Global.get().saveUndo(((EditAct)parent).edit_view);
                            ((EditAct)parent).edit_view.bitmap = Global.get().rotateBitmap(((EditAct)parent).edit_view.bitmap);    //ROTATE //RESIZE
                            ((EditAct)parent).edit_view.canvas = new Canvas(((EditAct)parent).edit_view.bitmap);
                            // saveUndo runs before the change and resaveUndo after it. The Canvas
                            // is rebuilt because edit_view.bitmap was just replaced, and a Canvas
                            // keeps drawing into the bitmap it was created with.
                            Global.get().resaveUndo(((EditAct)parent).edit_view);
                            break;
                        case 17:

                            //EDIT BITMAP + FRAMES
                            Global.get().saveUndo(((EditAct)parent).edit_view);

                            //MIRROR EDIT BITMAP
                            ((EditAct)parent).edit_view.bitmap = Global.get().mirrorBitmap(((EditAct)parent).edit_view.bitmap);  //MIRROR
                            ((EditAct)parent).edit_view.canvas = new Canvas(((EditAct)parent).edit_view.bitmap);
                            // Uses the same undo bracket and canvas rebuild as case 16, but has no
                            // size test.
                            Global.get().resaveUndo(((EditAct)parent).edit_view);
                            break;

                        //CASE TOOLS
                        case 18:
                            // Pastes the buffer read from bufFile into the current EditAct as a
                            // selection, or shows error_38 when the buffer is null. The activity
                            // comes from Global.current at run time, not from parent.
                            Bitmap bitmap = Global.get().getBuffer(Global.get().bufFile);

                            if (bitmap != null)
                                ((EditAct)Global.get().current).edit_view.pasteSelection(bitmap);
                            else InfoBar.create(R.string.error_38, 0);
                            break;
                        case 19:
                            // bitmap was declared under case 18 and is assigned again here. The
                            // temporary clipboard file is pasted as a selection and the info line
                            // is reset to 0,0; a null buffer shows error_22.
                            bitmap = Global.get().getBuffer(Global.get().getTempFile("clipboard"));
                            if (bitmap != null) {
                                ((EditAct)Global.get().current).edit_view.pasteSelection(bitmap);
                                ((EditAct)Global.get().current).setInfo(0,0);
                            }
                            else InfoBar.create(R.string.error_22, 0);
                            break;

                        //COLOR ACTIVITY
                        case 20:
                            ((ColorAct)parent).mg_number = 0;
                            Global.get().loadPalette(Global.get().opened_file, true);                    //READ FILE
                            Global.get().opened_file = null;
                            break;

                        //CASE FRAMES
                        case 21:
                            ((EditAct)parent).addFrame(true);
                            break;
                        // Saves the current frame, selects button 1 with selView and then loads
                        // the frame; case 52 runs the same three steps with button 2 and selLayer.
                        case 22:

                            //INIT FRAMES FILES
                            ((EditAct)parent).saveCurrentFrame();
                            ((EditAct)parent).selectBut(1, ((EditAct)parent).selView);

                            //READ FRAME
                            ((EditAct)parent).loadFrame();
                            break;

                        // Rotates every frame and layer of the project and rewrites their
                        // temporary files. getFrames(true) must return at least max_anims entries,
                        // because frames[i] is read for each i below max_anims.
                        case 23:

                            //EDIT BITMAP + FRAMES
                            ((EditAct)parent).saveCurrentFrame();

                            //TEST IMAGE SIZE
                            if ((long)Global.get().image_width*Global.get().image_height > Global.get().MAX_PX) {
                                @SuppressLint("DefaultLocale") DecimalFormat decimal = new DecimalFormat("0.##");
                                String limit = decimal.format(Global.get().MAX_PX / 1048576d);
                                InfoBar.create(String.format(parent.getString(R.string.error_03), limit), 0);
                                Global.get().loadConf();
                                break;
                            }

                            //FRAMES ROTATION
                            Bitmap[] frames = Global.get().getFrames(true);                                                            //RETURN FRAMES //MODIFY IMAGE
                            // With no frames the case stops here; the popup still closes. Case 24
                            // does the same.
                            if (frames == null) break;

                            //ROTATION ALL BITMAP LAYERS
                            for (int i = 0; i < Global.get().max_anims; i++) {
                                if (Global.get().max_layers > 1) {
                                    // The array from getLayers(i, true) is read up to max_layers
                                    // and null entries are skipped. Each rotated layer goes into
                                    // Global.bitmap and is saved under "layer" plus the
                                    // zero-filled frame number and then the zero-filled layer
                                    // number.
                                    Bitmap[] layers = Global.get().getLayers(i, true);
                                    for (int j = 0; j < Global.get().max_layers; j++)
                                        if (layers[j] != null) {
                                            Global.get().bitmap = Global.get().rotateBitmap(layers[j]);             //ROTATE //DECODE
                                            Global.get().saveBitmap(Global.get().getTempFile("layer" + Global.get().fillZeros(i) + Global.get().fillZeros(j)), true, false);
                                        }
                                }
                                // Each frame image is rotated and saved under its own "bitmap"
                                // name after its layers, even when the project has only one layer.
                                if (frames[i] != null) {
                                    Global.get().bitmap = Global.get().rotateBitmap(frames[i]); 	           //ROTATE //DECODE
                                    Global.get().saveBitmap(Global.get().getTempFile("bitmap" + Global.get().fillZeros(i)), true, false);
                                }
                            }

                            //INIT FRAME(S)
                            if (Global.get().conf_reframe)
                            {
                                ((EditAct)parent).edit_view.loadBitmap();
                                // The view is reloaded only when conf_reframe is set; otherwise
                                // only refreshAll runs.
                                Global.get().resetZoom();

                                ((EditAct)parent).edit_view.easyScroll = false;
                                ((EditAct)parent).edit_view.normalizeScale(false);
                                ((EditAct)parent).edit_view.easyScroll = Global.get().conf_easy_scroll;
                            }

                            Global.get().refreshAll();
                            break;
                        // Mirrors every frame and layer the way case 23 rotates them, but with no
                        // size test and no view reload, and ends in refreshAll.
                        case 24:

                            //EDIT BITMAP + FRAMES
                            ((EditAct)parent).saveCurrentFrame();

                            //FRAMES MIRROR
                            frames = Global.get().getFrames(true);  //RETURN FRAMES //MODIFY IMAGE
                            // See case 23: with no frames the case stops here.
                            if(frames == null)
                                break;

                            //MIRROR ALL BITMAP LAYERS
                            for (int i = 0; i < Global.get().max_anims; i++) {
                                if(Global.get().max_layers > 1) {
                                    Bitmap[] layers = Global.get().getLayers(i, true);
                                    for (int j = 0; j < Global.get().max_layers; j++)
                                        if (layers[j] != null) {
                                            Global.get().bitmap = Global.get().mirrorBitmap(layers[j]);             //MIRROR
                                            Global.get().saveBitmap(Global.get().getTempFile("layer" + Global.get().fillZeros(i) + Global.get().fillZeros(j)), true, false);
                                        }
                                }
                                if(frames[i] != null) {
                                    Global.get().bitmap = Global.get().mirrorBitmap(frames[i]); 	           //MIRROR
                                    Global.get().saveBitmap(Global.get().getTempFile("bitmap" + Global.get().fillZeros(i)), true, false);
                                }
                            }

                            Global.get().refreshAll();
                            break;
                        case 25:
                            ((EditAct)parent).addFrame(false);
                            break;
                        case 26:
                            // The first flag is true for 26 and 28, which the label switch calls a
                            // stretch, and false for the crop ids 27 and 29. The second flag
                            // separates 26 and 27 from 28 and 29.
                            Global.get().resizeBitmapsForFrame(true, false);
                            break;
                        case 27:
                            Global.get().resizeBitmapsForFrame(false, false);
                            break;
                        case 28:
                            Global.get().resizeBitmapsForFrame(true, true);
                            break;
                        case 29:
                            Global.get().resizeBitmapsForFrame(false, true);
                            break;

                        //CASE TOOLS
                        case 30:
                            // A clipboard image exactly the size of the edit bitmap is pasted over
                            // the whole canvas, and layers are shown if they are hidden and the
                            // project has more than one. Any other size is pasted as a selection,
                            // as in case 19. For example, a 32x32 clipboard on a 32x32 canvas
                            // takes the first path and a 16x16 one the second.
                            bitmap = Global.get().getBuffer(Global.get().getTempFile("clipboard"));
                            if (bitmap != null) {
                                if(bitmap.getWidth() == ((EditAct)Global.get().current).edit_view.bitmap.getWidth() && bitmap.getHeight() == ((EditAct)Global.get().current).edit_view.bitmap.getHeight()) {
                                    ((EditAct)Global.get().current).edit_view.pasteCanvas(bitmap);

                                    //SHOW LAYER
                                    if(!Global.get().show_layers && Global.get().max_layers > 1) ((EditAct)Global.get().current).showLayers(true);
                                }
                                else {
                                    ((EditAct)Global.get().current).edit_view.pasteSelection(bitmap);
                                    ((EditAct)Global.get().current).setInfo(0,0);
                                }
                            }
                            else InfoBar.create(R.string.error_22, 0);
                            break;

                        //OPEN ACTIVITY
                        //OPENED BITMAP
                        case 31:
                            //NOT MODIFY FILE
                            Global.get().not_modify_image = true;

                            //INIT FRAME(S)
                            Global.get().resetZoom();

                            // Columns are counted by integer division, so a 100-pixel-wide sheet
                            // with 32-pixel frames gives 3 and the last 4 pixels are ignored.
                            // vertical is a height in pixels here, the rows taken by all layers. A
                            // sheet taller than that counts as disposed, and its next row supplies
                            // the frame images.
                            int horizontal = Global.get().opened_bitmap.getWidth() / Global.get().image_width;
                            int vertical = Global.get().image_height * Global.get().max_layers;
                            boolean disposed = (Global.get().opened_bitmap.getHeight() > vertical);
                            boolean superposed = (Global.get().max_layers > 1);

                            //TEST IMAGE SIZE
                            if ((long) Global.get().image_width * Global.get().image_height > Global.get().MAX_PX) {
                                @SuppressLint("DefaultLocale") DecimalFormat decimal = new DecimalFormat("0.##");
                                String limit = decimal.format(Global.get().MAX_PX / 1048576d);
                                InfoBar.create(String.format(parent.getString(R.string.error_03), limit), 0);
                                Global.get().loadConf();
                                // On this path opened_bitmap and opened_file are cleared as well
                                // as the config being reloaded.
                                Global.get().opened_bitmap = null;
                                Global.get().opened_file = null;
                                break;
                            }

                            try {

                                //RECONSTRUCT FRAMES
                                Bitmap[] edit_bitmap = new Bitmap[Global.get().max_anims];
                                ((EditAct)parent).edit_view.bitmap = null;

                                if (!superposed) {

                                    // Single-layer sheets are read as a grid: frame i sits at
                                    // column i % horizontal and row i / horizontal, so with 3
                                    // columns frame 4 is at column 1, row 1. A sheet narrower than
                                    // one frame makes horizontal 0, and i % 0 throws
                                    // ArithmeticException, which the catch below reports as
                                    // error_27.
                                    for (int i = 0; i < Global.get().max_anims; i++) {

                                        //GENERATE NEW BITMAP
                                        Global.get().bitmap = Bitmap.createBitmap(Global.get().opened_bitmap, (i % horizontal) * Global.get().image_width, (i / horizontal) * Global.get().image_height, Global.get().image_width, Global.get().image_height);                  //SPRITE 1P
                                        Global.get().saveBitmap(Global.get().getTempFile("bitmap" + Global.get().fillZeros(i)), true, false);

                                        //SET BITMAP
                                        edit_bitmap[i] = Global.get().bitmap;
                                    }

                                } else {

                                    // With several layers, each column is one frame and each row
                                    // one layer, and this loop counts columns rather than
                                    // max_anims. edit_bitmap has only max_anims slots, so a sheet
                                    // with more columns than frames ends in the catch below.
                                    for (int i = 0; i < horizontal; i++) {
                                        for (int j = 0; j < Global.get().max_layers; j++) {

                                            //GENERATE NEW LAYER BITMAP
                                            Global.get().bitmap = Bitmap.createBitmap(Global.get().opened_bitmap, i * Global.get().image_width, j * Global.get().image_height, Global.get().image_width, Global.get().image_height);
                                            // Rows are stored in reverse order: with 3 layers, row
                                            // 0 becomes layer 2 and row 2 becomes layer 0, so the
                                            // top row of the sheet gets the highest layer index.
                                            Global.get().saveBitmap(Global.get().getTempFile("layer" + Global.get().fillZeros(i) + Global.get().fillZeros(Global.get().max_layers - 1 - j)), true, false);
                                        }

                                        //GENERATE NEW FRAME BITMAP - MERGE LAYERS
                                        if(!disposed) Global.get().bitmap = Global.get().getFrameFromLayers(i);
                                        else Global.get().bitmap = Bitmap.createBitmap(Global.get().opened_bitmap, i * Global.get().image_width, Global.get().image_height * Global.get().max_layers, Global.get().image_width, Global.get().image_height);
                                        // Without a disposed row, the frame is built from the
                                        // layer files just written; with one, it is cut from row
                                        // max_layers of the same column.
                                        Global.get().saveBitmap(Global.get().getTempFile("bitmap" + Global.get().fillZeros(i)), true, false);

                                        edit_bitmap[i] = Global.get().bitmap;
                                    }

                                }

                                //INIT FRAMES
                                ((EditAct)parent).edit_view.loadBitmap();
                                Global.get().resetZoom();

                                ((EditAct)parent).edit_view.easyScroll = false;
                                ((EditAct)parent).edit_view.normalizeScale(false);
                                ((EditAct)parent).edit_view.easyScroll = Global.get().conf_easy_scroll;
                                Global.get().refreshAll();

                                //SAVE VERITABLE BITMAPS
                                ((EditAct)parent).frames = edit_bitmap;

                            } catch (Exception e) {

                                e.printStackTrace();
                                InfoBar.create(parent.getString(R.string.error_27), 0); //EXCEPTION

                            } catch (OutOfMemoryError e) {

                                // OutOfMemoryError is an Error, not an Exception, so it needs its
                                // own catch; its message adds error_42 to error_27.
                                InfoBar.create(parent.getString(R.string.error_27) + "\n\n" + parent.getString(R.string.error_42), 0); //OUT OF MEMORY ERROR

                            }

                            // Runs after success and after either caught failure, but not after
                            // the size-test break above.
                            Global.get().sortTempFiles(true);
                            break;

                        //OPENED SPRITE
                        case 32:
                            //VARS
                            horizontal = Global.get().opened_bitmap.getWidth() / Global.get().image_width;
                            // Here vertical is the row count minus one, so a 128-pixel-high sheet
                            // of 32-pixel frames has 4 rows and gives 3. It is raised back to the
                            // full count below unless the index reports vertical indexing.
                            vertical = Global.get().opened_bitmap.getHeight() / Global.get().image_height -1;

                            //NOT MODIFY FILE
                            Global.get().not_modify_image = false;

                            //PREPARE BITMAPS RELOAD
                            ((EditAct)parent).edit_view.bitmap = null;
                            // New frames are written only from the selected frame onward, and the
                            // files of frames before sel_anim are left as they are.
                            int sel_anim = Global.get().sel_anim;

                            // An index is considered only when hasIndex says so and the sheet has
                            // at least two rows. checkSpriteIndex may return null. When it does
                            // not, entry 3 is always read and entry 4 is read whenever s_index
                            // holds, and vertical_proper also needs entry 4 to be above 1.
                            boolean s_index = Global.get().hasIndex(Global.get().opened_file) && vertical > 0; //TEST INDEX
                            int[] test_index = Global.get().checkSpriteIndex(Global.get().opened_file); //TEST SPRITE INDEX
                            boolean vertical_index = (test_index != null && test_index[3] > 0);
                            boolean vertical_proper = s_index && (test_index != null && test_index[4] > 1); //TEST INDEX CORRECT RESOLUTION

                            if(!vertical_index) {
                                vertical += 1;
                            }

                            // The type is the last four characters of the file name, so "walk.GIF"
                            // gives ".GIF", which is then compared to Global.GIF ignoring case.
                            // The name must be at least four characters long, or substring throws.
                            String type = (Global.get().opened_file).getName().substring((Global.get().opened_file).getName().length() - 4);
                            if (type.equalsIgnoreCase(Global.get().GIF)) {
                                try {
                                    FileInputStream fis = new FileInputStream((Global.get().opened_file));
                                    GifDecoder d = new GifDecoder();
                                    // A return value of 0 from read is treated as success; any
                                    // other value writes no frame. GIF frame i - sel_anim fills
                                    // slot i, so with sel_anim 2 and max_anims 5, GIF frames 0 to
                                    // 2 go to slots 2 to 4.
                                    if (d.read(fis) == 0) {
                                        for (int i = sel_anim; i < Global.get().max_anims; i++) {
                                            Global.get().loaded_bitmap = d.getFrame(i - sel_anim);
                                            //GENERATE FRAME
                                            Global.get().bitmap = Global.get().loaded_bitmap;
                                            Global.get().saveBitmap(Global.get().getTempFile("bitmap" + Global.get().fillZeros(i)), true, false);
                                        }
                                    }
                                    fis.close();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                for (int i = sel_anim; i < Global.get().max_anims; i++) {

                                    // There are three ways to cut a frame. If the sheet is layered
                                    // vertically without vertical indexing, all rows of column i -
                                    // sel_anim are drawn onto one new image. If it is vertically
                                    // indexed, the frame comes from row vertical. Otherwise the
                                    // grid rule of case 31 applies, counted from sel_anim.
                                    if (vertical_proper) {
                                        if (!vertical_index) {
                                            int cnt = 0;
                                            Paint paint = new Paint();
                                            Global.get().loaded_bitmap = Bitmap.createBitmap(Global.get().image_width, Global.get().image_height, Bitmap.Config.ARGB_8888);
                                            Canvas canvas = new Canvas(Global.get().loaded_bitmap);

                                            // Rows are drawn bottom first and top last, all at
                                            // offset cnt, which stays 0, so the top row ends up
                                            // over the others. With vertical 3, j 0 draws row 2
                                            // and j 2 draws row 0. This branch uses column i -
                                            // sel_anim without % horizontal.
                                            for (int j = 0; j < vertical; j++) {
                                                canvas.save();
                                                canvas.drawBitmap(Bitmap.createBitmap(Global.get().opened_bitmap, (i - sel_anim) * Global.get().image_width, (vertical - 1 - j) * Global.get().image_height, Global.get().image_width, Global.get().image_height), cnt, cnt, paint);
                                                canvas.restore();
                                            }
                                        } else {
                                            // vertical still holds the reduced count here, so on a
                                            // sheet with 4 rows the frame is read from row 3, the
                                            // last one.
                                            Global.get().loaded_bitmap = Bitmap.createBitmap(Global.get().opened_bitmap, ((i - sel_anim) % horizontal) * Global.get().image_width, vertical * Global.get().image_height, Global.get().image_width, Global.get().image_height); //INDEXED V
                                        }
                                    } else {
                                        Global.get().loaded_bitmap = Bitmap.createBitmap(Global.get().opened_bitmap, ((i - sel_anim) % horizontal) * Global.get().image_width, ((i - sel_anim) / horizontal) * Global.get().image_height, Global.get().image_width, Global.get().image_height);  //SPRITE SIM
                                    }

                                    Global.get().bitmap = Global.get().loaded_bitmap;
                                    Global.get().saveBitmap(Global.get().getTempFile("bitmap" + Global.get().fillZeros(i)), true, false);
                                }
                            }
                            // The last frame is selected after the import. not_modify_image was
                            // cleared at the start of this case, whereas case 31 sets it.
                            Global.get().sel_anim = Global.get().max_anims -1;
                            Global.get().refreshAll();
                            break;

                        //OPENED RESIZED BITMAP
                        case 33:
                            //VARS
                            horizontal = Global.get().opened_bitmap.getWidth() / Global.get().image_width;
                            // Like case 32, except that frames and layers before sel_anim are
                            // scaled to the new size and rewritten instead of being left alone.
                            Global.get().resetZoom();

                            vertical = Global.get().opened_bitmap.getHeight() / Global.get().image_height -1;
                            s_index = Global.get().hasIndex(Global.get().opened_file) && vertical > 0; //TEST INDEX
                            test_index = Global.get().checkSpriteIndex(Global.get().opened_file); //TEST SPRITE INDEX
                            vertical_index = (test_index != null && test_index[3] > 0);
                            vertical_proper = s_index && (test_index != null && test_index[4] > 1); //TEST INDEX CORRECT RESOLUTION

                            if(!vertical_index) {
                                vertical += 1;
                            }

                            //TEST IMAGE SIZE
                            if ((long) Global.get().image_width * Global.get().image_height > Global.get().MAX_PX) {
                                @SuppressLint("DefaultLocale") DecimalFormat decimal = new DecimalFormat("0.##");
                                String limit = decimal.format(Global.get().MAX_PX / 1048576d);
                                InfoBar.create(String.format(parent.getString(R.string.error_03), limit), 0);
                                Global.get().loadConf();
                                Global.get().opened_bitmap = null;
                                Global.get().opened_file = null;
                                break;
                            }

                            //CURRENT FRAMES
                            frames = Global.get().getFrames();  //RETURN FRAMES //MODIFY IMAGE
                            // Here getFrames takes no argument, unlike in cases 23 and 24.
                            // frames[i] is read for each slot below sel_anim.
                            if(frames == null)
                                break;

                            //PREPARE BITMAPS RELOAD
                            ((EditAct)parent).edit_view.bitmap = null;
                            sel_anim = Global.get().sel_anim;

                            type = (Global.get().opened_file).getName().substring((Global.get().opened_file).getName().length() - 4);
                            if (type.equalsIgnoreCase(Global.get().GIF)) {
                                try {
                                    FileInputStream fis = new FileInputStream((Global.get().opened_file));
                                    GifDecoder d = new GifDecoder();
                                    if (d.read(fis) == 0) {
                                        // In the GIF path the target size is the GIF's own width
                                        // and height. Frames and layers before sel_anim are scaled
                                        // to it with filtering off (the false argument), and
                                        // frames from sel_anim onward are taken from the GIF as
                                        // decoded.
                                        int gif_width = d.width;
                                        int gif_height = d.height;

                                        for (int i = 0; i < Global.get().max_anims; i++) {

                                            if(i < sel_anim) {

                                                //FAST INIT LAYERS
                                                Bitmap[] layers = Global.get().getLayers(i, true);
                                                for (int j = 0; j < Global.get().max_layers; j++)
                                                    if(layers[j] != null) {
                                                        Global.get().bitmap = Bitmap.createScaledBitmap(layers[j], gif_width, gif_height, false);
                                                        Global.get().saveBitmap(Global.get().getTempFile("layer" + Global.get().fillZeros(i) + Global.get().fillZeros(j)), true, false);
                                                    }

                                                //FAST INIT FRAME
                                                Global.get().loaded_bitmap = Bitmap.createScaledBitmap(frames[i], gif_width, gif_height, false);
                                            }
                                            else Global.get().loaded_bitmap = d.getFrame(i - sel_anim);

                                            //GENERATE FRAME
                                            Global.get().bitmap = Global.get().loaded_bitmap;

                                            Global.get().saveBitmap(Global.get().getTempFile("bitmap" + Global.get().fillZeros(i)), true, false);
                                        }
                                    }
                                    fis.close();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                for (int i = 0; i < Global.get().max_anims; i++) {

                                    // The image path makes the same split, with image_width and
                                    // image_height as the target size, and cuts new frames as in
                                    // case 32.
                                    if(i < sel_anim) {

                                        //FAST INIT LAYERS
                                        Bitmap[] layers = Global.get().getLayers(i, true);
                                        for (int j = 0; j < Global.get().max_layers; j++)
                                            if(layers[j] != null) {
                                                Global.get().bitmap = Bitmap.createScaledBitmap(layers[j], Global.get().image_width, Global.get().image_height, false);
                                                Global.get().saveBitmap(Global.get().getTempFile("layer" + Global.get().fillZeros(i) + Global.get().fillZeros(j)), true, false);
                                            }

                                        //FAST INIT FRAME
                                        Global.get().loaded_bitmap = Bitmap.createScaledBitmap(frames[i], Global.get().image_width, Global.get().image_height, false);
                                    }
                                    else if(vertical_proper) {
                                        if(!vertical_index) {
                                            int cnt = 0;
                                            Paint paint = new Paint();
                                            Global.get().loaded_bitmap = Bitmap.createBitmap(Global.get().image_width, Global.get().image_height, Bitmap.Config.ARGB_8888);
                                            Canvas canvas = new Canvas(Global.get().loaded_bitmap);

                                            for (int j = 0; j < vertical; j++) {
                                                canvas.save();
                                                canvas.drawBitmap(Bitmap.createBitmap(Global.get().opened_bitmap, (i - sel_anim) * Global.get().image_width, (vertical - 1 - j) * Global.get().image_height, Global.get().image_width, Global.get().image_height), cnt, cnt, paint);
                                                canvas.restore();
                                            }
                                        }
                                        else Global.get().loaded_bitmap = Bitmap.createBitmap(Global.get().opened_bitmap, ((i - sel_anim) % horizontal) * Global.get().image_width, vertical * Global.get().image_height, Global.get().image_width, Global.get().image_height); //INDEXED V
                                    }
                                    else Global.get().loaded_bitmap = Bitmap.createBitmap(Global.get().opened_bitmap, ((i - sel_anim) % horizontal) * Global.get().image_width, ((i - sel_anim) / horizontal) * Global.get().image_height, Global.get().image_width, Global.get().image_height);

                                    //GENERATE FRAME
                                    Global.get().bitmap = Global.get().loaded_bitmap;

                                    Global.get().saveBitmap(Global.get().getTempFile("bitmap" + Global.get().fillZeros(i)), true, false);
                                }
                            }
                            // The last frame is selected and the edit view reloaded after all
                            // files are written.
                            Global.get().sel_anim = Global.get().max_anims -1;
                            ((EditAct)parent).edit_view.loadBitmap();
                            Global.get().resetZoom();

                            ((EditAct)parent).edit_view.easyScroll = false;
                            ((EditAct)parent).edit_view.normalizeScale(false);
                            ((EditAct)parent).edit_view.easyScroll = Global.get().conf_easy_scroll;
                            Global.get().refreshAll();
                            break;
                        // Like case 32, but each new frame is scaled to the edit view's
                        // image_width and image_height, and the project size is then taken from
                        // the result. Frames before sel_anim are not touched.
                        case 34:
                            //VARS
                            horizontal = Global.get().opened_bitmap.getWidth() / Global.get().image_width;
                            Global.get().resetZoom();

                            //PREPARE BITMAPS RELOAD
                            ((EditAct)parent).edit_view.bitmap = null;
                            sel_anim = Global.get().sel_anim;

                            vertical = Global.get().opened_bitmap.getHeight() / Global.get().image_height -1;
                            s_index = Global.get().hasIndex(Global.get().opened_file) && vertical > 0; //TEST INDEX
                            test_index = Global.get().checkSpriteIndex(Global.get().opened_file); //TEST SPRITE INDEX
                            vertical_index = (test_index != null && test_index[3] > 0);
                            vertical_proper = s_index && (test_index != null && test_index[4] > 1); //TEST INDEX CORRECT RESOLUTION

                            if(!vertical_index) vertical += 1;

                            type = (Global.get().opened_file).getName().substring((Global.get().opened_file).getName().length() - 4);
                            if (type.equalsIgnoreCase(Global.get().GIF)) {
                                try {
                                    FileInputStream fis = new FileInputStream((Global.get().opened_file));
                                    GifDecoder d = new GifDecoder();
                                    if (d.read(fis) == 0) {
                                        for (int i = sel_anim; i < Global.get().max_anims; i++) {
                                            Global.get().loaded_bitmap = d.getFrame(i - sel_anim);
                                            // Scaling is done with filtering off to the edit
                                            // view's size, so a 16x16 GIF frame placed into a
                                            // 32x32 view repeats each pixel in a 2x2 block.
                                            Global.get().bitmap = Bitmap.createScaledBitmap(Global.get().loaded_bitmap,((EditAct)parent).edit_view.image_width, ((EditAct)parent).edit_view.image_height, false);
                                            Global.get().saveBitmap(Global.get().getTempFile("bitmap" + Global.get().fillZeros(i)), true, false);
                                        }
                                    }
                                    fis.close();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                for (int i = sel_anim; i < Global.get().max_anims; i++) {
                                    if (vertical_proper) {
                                        if(!vertical_index) {
                                            int cnt = 0;
                                            Paint paint = new Paint();
                                            Global.get().loaded_bitmap = Bitmap.createBitmap(Global.get().image_width, Global.get().image_height, Bitmap.Config.ARGB_8888);
                                            Canvas canvas = new Canvas(Global.get().loaded_bitmap);

                                            for (int j = 0; j < vertical; j++) {
                                                canvas.save();
                                                canvas.drawBitmap(Bitmap.createBitmap(Global.get().opened_bitmap, (i - sel_anim) * Global.get().image_width, (vertical - 1 -j) * Global.get().image_height, Global.get().image_width, Global.get().image_height), cnt, cnt, paint);
                                                canvas.restore();
                                            }
                                        }
                                        else Global.get().loaded_bitmap = Bitmap.createBitmap(Global.get().opened_bitmap, ((i - sel_anim) % horizontal) * Global.get().image_width, vertical * Global.get().image_height, Global.get().image_width, Global.get().image_height); //INDEXED V
                                    }
                                    else Global.get().loaded_bitmap = Bitmap.createBitmap(Global.get().opened_bitmap, ((i - sel_anim) % horizontal) * Global.get().image_width, ((i - sel_anim) / horizontal) * Global.get().image_height, Global.get().image_width, Global.get().image_height);

                                    //GENERATE IAMGE
                                    Global.get().bitmap = Bitmap.createScaledBitmap(Global.get().loaded_bitmap,((EditAct)parent).edit_view.image_width, ((EditAct)parent).edit_view.image_height, false);
                                    Global.get().saveBitmap(Global.get().getTempFile("bitmap" + Global.get().fillZeros(i)), true, false);
                                }
                            }
                            // The project size is then read from Global.bitmap as the loops left
                            // it, normally the last frame written at the edit view's size.
                            // loaded_bitmap is pointed at that image before the view reloads.
                            Global.get().sel_anim = Global.get().max_anims -1;

                            //SET BROKEN BITMAP
                            Global.get().image_width = Global.get().bitmap.getWidth();
                            Global.get().image_height = Global.get().bitmap.getHeight();
                            Global.get().loaded_bitmap = Global.get().bitmap;
                            ((EditAct)parent).edit_view.loadBitmap();
                            Global.get().resetZoom();

                            ((EditAct)parent).edit_view.easyScroll = false;
                            ((EditAct)parent).edit_view.normalizeScale(false);
                            ((EditAct)parent).edit_view.easyScroll = Global.get().conf_easy_scroll;
                            Global.get().refreshAll();
                            break;

                        //CENTERED
                        case 35:
                            // Places frames at an offset instead of scaling them. The offset is
                            // pos_x / 2 times the free space, cast to int: a 32-pixel image on a
                            // 64-pixel canvas lands at x 16 with pos_x 1, at 0 with pos_x 0 and at
                            // 32 with pos_x 2. A larger image gets a negative offset, so 32 pixels
                            // on a 16-pixel canvas with pos_x 1 gives -8 and is cut on both sides.
                            Paint bitmapPaint = ((EditAct)parent).edit_view.bitmapPaint;

                            //VARS
                            horizontal = Global.get().opened_bitmap.getWidth() / Global.get().image_width;
                            Global.get().resetZoom();

                            vertical = Global.get().opened_bitmap.getHeight() / Global.get().image_height -1;
                            s_index = Global.get().hasIndex(Global.get().opened_file) && vertical > 0; //TEST INDEX
                            test_index = Global.get().checkSpriteIndex(Global.get().opened_file); //TEST SPRITE INDEX
                            vertical_index = (test_index != null && test_index[3] > 0);
                            vertical_proper = s_index && (test_index != null && test_index[4] > 1); //TEST INDEX CORRECT RESOLUTION

                            if(!vertical_index) vertical += 1;

                            //TEST IMAGE SIZE
                            if ((long) Global.get().image_width * Global.get().image_height > Global.get().MAX_PX) {
                                @SuppressLint("DefaultLocale") DecimalFormat decimal = new DecimalFormat("0.##");
                                String limit = decimal.format(Global.get().MAX_PX / 1048576d);
                                InfoBar.create(String.format(parent.getString(R.string.error_03), limit), 0);
                                Global.get().loadConf();
                                Global.get().opened_bitmap = null;
                                Global.get().opened_file = null;
                                break;
                            }

                            //CURRENT FRAMES
                            frames = Global.get().getFrames();  //RETURN FRAMES //MODIFY IMAGE
                            if(frames == null)
                                break;

                            //PREPARE BITMAPS RELOAD
                            ((EditAct)parent).edit_view.bitmap = null;
                            sel_anim = Global.get().sel_anim;

                            type = (Global.get().opened_file).getName().substring((Global.get().opened_file).getName().length() - 4);
                            if (type.equalsIgnoreCase(Global.get().GIF)) {
                                try {
                                    FileInputStream fis = new FileInputStream((Global.get().opened_file));
                                    GifDecoder d = new GifDecoder();
                                    if (d.read(fis) == 0) {
                                        int gif_width = d.width;
                                        int gif_height = d.height;
                                        for (int i = 0; i < Global.get().max_anims; i++) {

                                            // Frames and layers before sel_anim are redrawn onto
                                            // new GIF-sized images at that offset, while frames
                                            // from sel_anim onward are the decoded GIF frames,
                                            // unchanged.
                                            if(i < sel_anim) {

                                                //FAST INIT LAYERS
                                                Bitmap[] layers = Global.get().getLayers(i, true);
                                                for (int j = 0; j < Global.get().max_layers; j++)
                                                    if(layers[j] != null) {
                                                        Global.get().bitmap = Bitmap.createBitmap(gif_width, gif_height, Bitmap.Config.ARGB_8888);
                                                        Canvas canvas = new Canvas(Global.get().bitmap);
                                                        canvas.drawBitmap(layers[j], (int)(Global.get().pos_x /2f *(gif_width - layers[j].getWidth())),  (int)(Global.get().pos_y /2f *(gif_height - layers[j].getHeight())), bitmapPaint);

                                                        Global.get().saveBitmap(Global.get().getTempFile("layer" + Global.get().fillZeros(i) + Global.get().fillZeros(j)), true, false);
                                                    }

                                                //FAST INIT FRAME
                                                Global.get().loaded_bitmap = frames[i];
                                                Global.get().bitmap = Bitmap.createBitmap(gif_width, gif_height, Bitmap.Config.ARGB_8888);
                                                Canvas canvas = new Canvas(Global.get().bitmap);
                                                canvas.drawBitmap(Global.get().loaded_bitmap, (int)(Global.get().pos_x /2f *(gif_width - Global.get().loaded_bitmap.getWidth())),  (int)(Global.get().pos_y /2f *(gif_height - Global.get().loaded_bitmap.getHeight())), bitmapPaint);
                                            }
                                            else
                                            {
                                                Global.get().loaded_bitmap = d.getFrame(i - sel_anim);
                                                Global.get().bitmap = Global.get().loaded_bitmap;
                                            }

                                            //GENERATE FRAME
                                            Global.get().saveBitmap(Global.get().getTempFile("bitmap" + Global.get().fillZeros(i)), true, false);
                                        }
                                    }
                                    fis.close();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                // In the image path, earlier frames and layers are placed onto
                                // images of image_width by image_height, and new frames are cut as
                                // in case 32 without resizing.
                                for (int i = 0; i < Global.get().max_anims; i++) {

                                    if(i < sel_anim) {

                                        //FAST INIT LAYERS
                                        Bitmap[] layers = Global.get().getLayers(i, true);
                                        for (int j = 0; j < Global.get().max_layers; j++)
                                            if(layers[j] != null) {
                                                Global.get().bitmap = Bitmap.createBitmap(Global.get().image_width, Global.get().image_height, Bitmap.Config.ARGB_8888);
                                                Canvas canvas = new Canvas(Global.get().bitmap);
                                                canvas.drawBitmap(layers[j], (int)(Global.get().pos_x /2f *(Global.get().image_width - layers[j].getWidth())),  (int)(Global.get().pos_y /2f *(Global.get().image_height - layers[j].getHeight())), bitmapPaint);

                                                Global.get().saveBitmap(Global.get().getTempFile("layer" + Global.get().fillZeros(i) + Global.get().fillZeros(j)), true, false);
                                            }

                                        //FAST INIT FRAME
                                        Global.get().loaded_bitmap = frames[i];
                                        Global.get().bitmap = Bitmap.createBitmap(Global.get().image_width, Global.get().image_height, Bitmap.Config.ARGB_8888);
                                        Canvas canvas = new Canvas(Global.get().bitmap);
                                        canvas.drawBitmap(Global.get().loaded_bitmap, (int)(Global.get().pos_x /2f *(Global.get().image_width - Global.get().loaded_bitmap.getWidth())),  (int)(Global.get().pos_y /2f *(Global.get().image_height - Global.get().loaded_bitmap.getHeight())), bitmapPaint);
                                    }
                                    else {
                                        if (vertical_proper) {
                                            if(!vertical_index) {
                                                int cnt = 0;
                                                Paint paint = new Paint();
                                                Global.get().loaded_bitmap = Bitmap.createBitmap(Global.get().image_width, Global.get().image_height, Bitmap.Config.ARGB_8888);
                                                Canvas canvas = new Canvas(Global.get().loaded_bitmap);

                                                for (int j = 0; j < vertical; j++) {
                                                    canvas.save();
                                                    canvas.drawBitmap(Bitmap.createBitmap(Global.get().opened_bitmap, (i - sel_anim) * Global.get().image_width, (vertical - 1 -j) * Global.get().image_height, Global.get().image_width, Global.get().image_height), cnt, cnt, paint);
                                                    canvas.restore();
                                                }
                                            }
                                            else Global.get().loaded_bitmap = Bitmap.createBitmap(Global.get().opened_bitmap, ((i - sel_anim) % horizontal) * Global.get().image_width, vertical * Global.get().image_height, Global.get().image_width, Global.get().image_height); //INDEXED V
                                        }
                                        else Global.get().loaded_bitmap = Bitmap.createBitmap(Global.get().opened_bitmap, ((i - sel_anim) % horizontal) * Global.get().image_width, ((i - sel_anim) / horizontal) * Global.get().image_height, Global.get().image_width, Global.get().image_height);
                                        Global.get().bitmap = Global.get().loaded_bitmap;
                                    }

                                    //GENERATE IAMGE
                                    Global.get().saveBitmap(Global.get().getTempFile("bitmap" + Global.get().fillZeros(i)), true, false);
                                }
                            }
                            Global.get().sel_anim = Global.get().max_anims -1;
                            ((EditAct)parent).edit_view.loadBitmap();
                            Global.get().resetZoom();

                            ((EditAct)parent).edit_view.easyScroll = false;
                            ((EditAct)parent).edit_view.normalizeScale(false);
                            ((EditAct)parent).edit_view.easyScroll = Global.get().conf_easy_scroll;
                            Global.get().refreshAll();
                            break;

                        //CENTERED
                        case 36:
                            // Like case 34, but each new frame is placed rather than scaled: it is
                            // drawn at the pos_x and pos_y offset onto a new image of the edit
                            // view's size. The project size is then read back from the last
                            // result.
                            bitmapPaint = ((EditAct)parent).edit_view.bitmapPaint;

                            //VARS
                            horizontal = Global.get().opened_bitmap.getWidth() / Global.get().image_width;
                            Global.get().resetZoom();

                            //PREPARE BITMAPS RELOAD
                            ((EditAct)parent).edit_view.bitmap = null;
                            sel_anim = Global.get().sel_anim;

                            vertical = Global.get().opened_bitmap.getHeight() / Global.get().image_height -1;

                            s_index = Global.get().hasIndex(Global.get().opened_file) && vertical > 0; //TEST INDEX
                            test_index = Global.get().checkSpriteIndex(Global.get().opened_file); //TEST SPRITE INDEX
                            vertical_index = (test_index != null && test_index[3] > 0);
                            vertical_proper = s_index && (test_index != null && test_index[4] > 1); //TEST INDEX CORRECT RESOLUTION

                            if(!vertical_index) vertical += 1;

                            type = (Global.get().opened_file).getName().substring((Global.get().opened_file).getName().length() - 4);

                            if (type.equalsIgnoreCase(Global.get().GIF)) {
                                try {
                                    FileInputStream fis = new FileInputStream((Global.get().opened_file));
                                    GifDecoder d = new GifDecoder();
                                    if (d.read(fis) == 0) {
                                        int gif_width = d.width;
                                        int gif_height = d.height;
                                        for (int i = sel_anim; i < Global.get().max_anims; i++) {

                                            //FAST INIT FRAME
                                            Global.get().loaded_bitmap = d.getFrame(i - sel_anim);
                                            Global.get().bitmap = Bitmap.createBitmap(((EditAct)parent).edit_view.image_width, ((EditAct)parent).edit_view.image_height, Bitmap.Config.ARGB_8888);
                                            Canvas canvas = new Canvas(Global.get().bitmap);
                                            // In the GIF path the offset uses the GIF's declared
                                            // width and height, not the frame bitmap's own size.
                                            canvas.drawBitmap(Global.get().loaded_bitmap, (int)(Global.get().pos_x /2f *(Global.get().bitmap.getWidth() - gif_width)), (int)(Global.get().pos_y /2f *(Global.get().bitmap.getHeight() - gif_height)), bitmapPaint);

                                            //GENERATE FRAME
                                            Global.get().saveBitmap(Global.get().getTempFile("bitmap" + Global.get().fillZeros(i)), true, false);
                                        }
                                    }
                                    fis.close();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                for (int i = sel_anim; i < Global.get().max_anims; i++) {

                                    if (vertical_proper) {
                                        if(!vertical_index) {
                                            int cnt = 0;
                                            Paint paint = new Paint();
                                            Global.get().loaded_bitmap = Bitmap.createBitmap(Global.get().image_width, Global.get().image_height, Bitmap.Config.ARGB_8888);
                                            Canvas canvas = new Canvas(Global.get().loaded_bitmap);

                                            for (int j = 0; j < vertical; j++) {
                                                canvas.save();
                                                canvas.drawBitmap(Bitmap.createBitmap(Global.get().opened_bitmap, (i - sel_anim) * Global.get().image_width, (vertical - 1 -j) * Global.get().image_height, Global.get().image_width, Global.get().image_height), cnt, cnt, paint);
                                                canvas.restore();
                                            }
                                        }
                                        else Global.get().loaded_bitmap = Bitmap.createBitmap(Global.get().opened_bitmap, ((i - sel_anim) % horizontal) * Global.get().image_width, vertical * Global.get().image_height, Global.get().image_width, Global.get().image_height); //INDEXED V
                                    }
                                    else Global.get().loaded_bitmap = Bitmap.createBitmap(Global.get().opened_bitmap, ((i - sel_anim) % horizontal) * Global.get().image_width, ((i - sel_anim) / horizontal) * Global.get().image_height, Global.get().image_width, Global.get().image_height);
                                    Global.get().bitmap = Bitmap.createBitmap(((EditAct)parent).edit_view.image_width, ((EditAct)parent).edit_view.image_height, Bitmap.Config.ARGB_8888);
                                    Canvas canvas = new Canvas(Global.get().bitmap);
                                    // Here the free space is the edit view's size minus
                                    // image_width and image_height.
                                    canvas.drawBitmap(Global.get().loaded_bitmap, (int)(Global.get().pos_x /2f *(Global.get().bitmap.getWidth() - Global.get().image_width)), (int)(Global.get().pos_y /2f *(Global.get().bitmap.getHeight() - Global.get().image_height)), bitmapPaint);

                                    //GENERATE IAMGE
                                    Global.get().saveBitmap(Global.get().getTempFile("bitmap" + Global.get().fillZeros(i)), true, false);
                                }
                            }
                            Global.get().sel_anim = Global.get().max_anims -1;

                            //SET BROKEN BITMAP
                            Global.get().image_width = Global.get().bitmap.getWidth();
                            Global.get().image_height = Global.get().bitmap.getHeight();
                            Global.get().loaded_bitmap = Global.get().bitmap;

                            ((EditAct)parent).edit_view.loadBitmap();
                            Global.get().resetZoom();

                            ((EditAct)parent).edit_view.easyScroll = false;
                            ((EditAct)parent).edit_view.normalizeScale(false);
                            ((EditAct)parent).edit_view.easyScroll = Global.get().conf_easy_scroll;
                            Global.get().refreshAll();
                            break;

                        //SAVING FILE
                        case 37:

                            //VARS
                            Global.get().image_width = ((EditAct)parent).edit_view.image_width;
                            Global.get().image_height = ((EditAct)parent).edit_view.image_height;
                            // The project size is first copied from the edit view. The sheet is
                            // built with a layer count of 1, passed through modifyImage with 1 and
                            // saved in mode 1 to the default animation file. The project is then
                            // marked as saved and unmodified.
                            int max_anims = Global.get().max_anims;
                            int image_width = Global.get().image_width;
                            int image_height = Global.get().image_height;

                            //BITMAP SPRITE
                            Global.get().bitmap = Global.get().getProjectBitmap(max_anims, image_width, image_height, 1);

                            //SAVE BITMAP
                            Global.get().bitmap = Global.get().modifyImage(Global.get().bitmap, 1);
                            Global.get().saveBitmap(Global.get().getDefDirAnim(), false, true,1 , max_anims, image_width, image_height);

                            //SAVE FRAME AND INIT FILE
                            Global.get().anim_was_saved = true;
                            Global.get().not_modify_image = true;
                            break;
                        case 38:

                            //VARS
                            Global.get().image_width = ((EditAct)parent).edit_view.image_width;
                            Global.get().image_height = ((EditAct)parent).edit_view.image_height;
                            max_anims = Global.get().max_anims;
                            image_width = Global.get().image_width;
                            image_height = Global.get().image_height;

                            // Unlike case 37, the sheet keeps all layers and is not passed through
                            // modifyImage. It goes to project file 0 unless conf_def_dir_save
                            // selects the default directory.
                            int max_layers = Global.get().max_layers;
                            Global.get().bitmap = Global.get().getProjectBitmap(max_anims, image_width, image_height, max_layers);

                            //SAVE BITMAP
                            Global.get().saveBitmap((Global.get().conf_def_dir_save) ? Global.get().getDefDirAnim() : Global.get().getFile(0), true, false, (max_layers > 1) ? 2 : 1, max_anims, image_width, image_height);

                            //SAVE FRAME AND INIT FILE
                            Global.get().anim_was_saved = true;
                            Global.get().not_modify_image = true;
                            break;

                        //SAVING FRAMES
                        case 39:

                            // sel_anim is put aside and then used as a running frame counter from
                            // 0 while each frame is written, so anything that reads sel_anim
                            // during saveAllBitmap sees that frame's index. The old value is
                            // restored at the end.
                            sel_anim = Global.get().sel_anim;
                            ((EditAct)parent).saveCurrentFrame();
                            frames = Global.get().getFrames(); //RETURN FRAMES //MODIFY IMAGE
                            if(frames == null)
                                break;

                            Global.get().sel_anim = 0;
                            for (Bitmap frame : frames) {
                                Global.get().bitmap = frame;
                                Global.get().saveAllBitmap((Global.get().conf_def_dir_save) ? Global.get().getDefDirAllFrameFile() : Global.get().getAllFrameFile());
                                Global.get().sel_anim++;
                            }

                            //FILE MESSAGE
                            File saved_file = (Global.get().conf_def_dir_save) ? Global.get().getDefDirAnim() : Global.get().getFile(0);
                            InfoBar.create(String.format(Global.get().current.getString(R.string.file_saved), saved_file.toString().substring(0, saved_file.toString().length() - 4).concat("/*.png")), 0);
                            Global.get().sel_anim = sel_anim;
                            break;
                        // Saves Global.bitmap as it stands, in mode 1, to the default animation
                        // file without building a sheet, with both flags true. Case 61 does the
                        // same but picks the mode from the layer count, and case 60 builds the
                        // full sheet first and saves it with flags false,true.
                        case 40:

                            //SAVE BITMAP
                            Global.get().saveBitmap(Global.get().getDefDirAnim(), true, true,1 , Global.get().max_anims, Global.get().image_width, Global.get().image_height);

                            //SAVE FRAME AND INIT FILE
                            Global.get().anim_was_saved = true;
                            Global.get().not_modify_image = true;
                            break;
                        // Case 41 saves the current frame and then writes the GIF with flags
                        // false,true; case 42 skips the frame save and writes with true,false.
                        case 41:
                            ((EditAct)parent).saveCurrentFrame();
                            Global.get().saveGif((Global.get().conf_def_dir_save) ? Global.get().getDefDirGif() : Global.get().getGif(), false, true);
                            break;
                        case 42:
                            Global.get().saveGif((Global.get().conf_def_dir_save) ? Global.get().getDefDirGif() : Global.get().getGif(), true, false);
                            break;
                        case 43:
                            Global.get().loadGifSprite();
                            break;
                        case 44:
                            // Cases 44 and 45 differ only in the two flags passed to savePalFile.
                            Global.get().savePalFile(Global.get().getDefDirPALname(), false, true);
                            break;
                        case 45:
                            Global.get().savePalFile(Global.get().getDefDirPALname(), true, false);
                            break;
                        case 46:
                            Global.get().addFx(2);
                            break;
                        case 47:
                            Global.get().swapColor();
                            break;

                        //COLOR ACTIVITY
                        case 48:
                            // The palette from getNewPalette is loaded and the config saved. Slot
                            // 0 of the directory and name arrays is then pointed at that file, and
                            // the colours are cut down to one white entry, overriding whatever was
                            // loaded. buildColor runs 100 ms later on ColorAct's own handler.
                            File file_load = Global.get().getNewPalette();
                            Global.get().loadPalette(file_load, false); //LOAD
                            Global.get().saveConf();

                            //SET DIR, NAME
                            Global.get().color_dir[0] = (file_load).getAbsolutePath().substring(0, (file_load).getAbsolutePath().lastIndexOf(File.separator));
                            Global.get().color_name[0] = (file_load.getName()); //NAME
                            Global.get().color[0] = Color.WHITE; //COLOR
                            Global.get().max_colors = 1;

                            //DELAYED
                            ((ColorAct)parent).mHandler.postDelayed(((ColorAct)parent).buildColor, 100);
                            break;
                        case 49:
                            // The config is saved first, then slot 0 is pointed at COLOR_DIR and
                            // the first default name, and default palette 0 is loaded.
                            Global.get().saveConf();

                            //CHANGE ARRAYS
                            Global.get().color_dir[0] = Global.get().COLOR_DIR;
                            Global.get().color_name[0] = Global.get().COLOR_DEF[0];
                            Global.get().loadPalette(Global.get().getDefPalette(0), false); //LOAD
                            break;
                        case 50:
                            Global.get().saveConf();
                            // A null palette for palN shows error_01 and changes nothing.
                            // Otherwise slot 0 takes that file's directory and name, and the
                            // palette is then read through getPalette(0) rather than file_load.
                            file_load = Global.get().getPalette(Global.get().palN);

                            if (file_load == null)
                            {
                                InfoBar.create(R.string.error_01, 0);
                                break;
                            }

                            //SET DIR, NAME
                            Global.get().color_dir[0] = (file_load).getAbsolutePath().substring(0, (file_load).getAbsolutePath().lastIndexOf(File.separator));
                            Global.get().color_name[0] = (file_load).getName();
                            Global.get().loadPalette(Global.get().getPalette(0), false);
                            break;

                        //CASE TOOLS
                        case 51:
                            // With the fill action on and tool 5 selected, the selection is
                            // re-framed and its bitmap, passed through modifyImage, is saved.
                            // Otherwise the temporary clipboard file is used, and if that file
                            // does not exist error_41 is shown and nothing is saved.
                            if(((EditAct)parent).edit_view.fillAction && Global.get().tool == 5) {
                                ((EditAct)parent).edit_view.reframeSelection();
                                Global.get().bitmap = Global.get().modifyImage(((EditAct)parent).edit_view.selbitmap);
                            }
                            else { //EDIT BITMAP FRAME
                                if (!(Global.get().getTempFile("clipboard")).exists()) {
                                    InfoBar.create(R.string.error_41, 0);
                                    break;
                                }
                                Global.get().bitmap = Global.get().modifyImage(Global.get().getBuffer(Global.get().getTempFile("clipboard")));
                            }
                            Global.get().saveBitmap(Global.get().getDefDirSelectionFile(), true, true);
                            break;

                        //EDIT ACTIVITY
                        case 52:

                            //INIT FRAMES FILES
                            ((EditAct)parent).saveCurrentFrame();
                            ((EditAct)parent).selectBut(2, ((EditAct)parent).selLayer);

                            //READ FRAME
                            ((EditAct)parent).loadFrame();
                            break;
                        // Cases 53, 54, 55 and 57 hand the work straight to EditAct. Cases 53 to
                        // 55 have no label of their own.
                        case 53:
                            ((EditAct)parent).addLayer(true);
                            break;
                        case 54:
                            ((EditAct)parent).removeLayer();
                            break;
                        case 55:
                            ((EditAct)parent).copyLayerToAllFrames();                          break;
                        case 56:
                            // The layer named by argument is moved in every frame, or only in the
                            // current one when conf_all_frames is off. Afterwards the moved layer
                            // stays selected, as in MoveList, and the frame files are rebuilt.
                            Global.get().saveUndoProject();
                            // The project undo is taken once, before this loop moves the layer in
                            // each chosen frame.
                            for (int i = 0; i < Global.get().max_anims; i++) {
                                if (Global.get().conf_all_frames || i == Global.get().sel_anim)
                                    ((EditAct)parent).moveLayer(Global.get().argument, i);
                            }

                            //FRAME FILES ARE VALID
                            Global.get().sel_layer = Global.get().argument == 0 ? Global.get().max_layers - 1 : Global.get().argument == 1 ? Global.get().sel_layer + 1 : Global.get().argument == 2 ? Global.get().sel_layer - 1 : 0;
                            ((EditAct)parent).refreshFramesFiles();
                            // The selection set above follows argument: 0 selects the top layer, 1
                            // the layer above, 2 the layer below and anything else layer 0. With 4
                            // layers and sel_layer 1, arguments 0, 1, 2 and 3 give 3, 2, 0 and 0.
                            Global.get().refreshAll();
                            break;

                        case 57:
                            ((EditAct)parent).mergeLayers(Global.get().argument, !Global.get().conf_all_frames);
                            break;
                        case 60:

                            //VARS
                            max_anims = Global.get().max_anims;
                            image_width = Global.get().image_width;
                            image_height = Global.get().image_height;
                            max_layers = Global.get().max_layers;
                            Global.get().bitmap = Global.get().getProjectBitmap(max_anims, image_width, image_height, max_layers);

                            //SAVE BITMAP
                            Global.get().saveBitmap(Global.get().getDefDirAnim(), false, true, (max_layers > 1) ? 2 : 1, max_anims, image_width, image_height);

                            //SAVE FRAME AND INIT FILE
                            Global.get().anim_was_saved = true;
                            Global.get().not_modify_image = true;
                            break;

                        case 61:

                            //SAVE BITMAP
                            Global.get().saveBitmap(Global.get().getDefDirAnim(), true, true,(Global.get().max_layers > 1) ? 2 : 1 , Global.get().max_anims, Global.get().image_width, Global.get().image_height);

                            //SAVE FRAME AND INIT FILE
                            Global.get().anim_was_saved = true;
                            Global.get().not_modify_image = true;
                            break;

                        //OPEN TRACE FILE
                        case 62:
                            // The opened file is loaded as the reference image and the view
                            // refreshes it, after which both opened_bitmap and opened_file are
                            // cleared.
                            Global.get().loadReference(Global.get().opened_file);
                            ((EditAct)parent).edit_view.refreshRef(true);
                            Global.get().opened_bitmap = null;
                            Global.get().opened_file = null;
                            break;

                        case 63:
                            ((ColorAct)parent).mg_number = 0;
                            Global.get().loadPalette(Global.get().getTempFile("reference"), true);                    //READ FILE
                            break;
                        // Saves the current frame, rebuilds the frame files and refreshes every
                        // view, under the generic apply label.
                        case 64:
                            //INIT FRAMES FILES
                            ((EditAct)parent).saveCurrentFrame();
                            ((EditAct)parent).refreshFramesFiles();
                            Global.get().refreshAll();
                            break;
                        // Ids 58 and 59, and any other id without a case, do no work but still
                        // close the popup.
                        default:
                            break;
                    }
                    // The popup closes 200 ms after the work finishes.
                    mHandler.postDelayed(mDismiss, 200);
                }
            };

            // Sets the label before the job runs. Ids with no case here, such as 30 and 53 to 55,
            // keep the text from the layout.
            switch (id) {

                //SAVE IMAGE
                case 1: case 2: case 3: case 51:
                    view.setText(R.string.saving_image);
                    break;

                //SAVE PALETTE
                case 8: case 9: case 44: case 45:
                    view.setText(R.string.saving_palette);
                    break;

                //LOAD PALETTE
                case 0: case 10: case 11: case 20: case 48: case 49: case 50: case 63:
                    view.setText(R.string.loading_palette);
                    break;

                //SWAP COLOR
                case 5: case 47:
                    view.setText(R.string.swaping_color);
                    break;

                //FILL COLOR
                case 4:
                    view.setText(R.string.filling_region);
                    break;

                //LOAD IMAGE
                case 6: case 18: case 19: case 62:
                    view.setText(R.string.loading_image);
                    break;

                //LOAD FRAME
                case 21:
                case 52:
                case 22: case 25:
                    view.setText(R.string.loading_frame);
                    break;

                //NEW FRAME
                case 7:
                    view.setText(R.string.creating_canvas);
                    break;

                //FX
                case 12: case 13: case 46:
                    view.setText(R.string.apply_fx);
                    break;

                //RESIZE
                case 14: case 26: case 28:
                    view.setText(R.string.apply_stretch);
                    break;
                case 15: case 27: case 29:
                    view.setText(R.string.apply_crop);
                    break;

                //OTHER
                case 16: case 23:
                    view.setText(R.string.apply_rotate);
                    break;
                case 17: case 24:
                    view.setText(R.string.apply_mirror);
                    break;

                //OPEN IMAGE
                case 31: case 32: case 33: case 34: case 35: case 36: case 43:
                    view.setText(R.string.loading_sprite);
                    break;

                //SAVE SPRITE
                case 37: case 38: case 39: case 40: case 41: case 42:
                case 60: case 61:
                    view.setText(R.string.saving_sprite);
                    break;

                //MOVE LAYERS
                case 56: case 57: case 58: case 59:
                    view.setText(R.string.moving);
                    break;

                case 64:
                    view.setText(R.string.apply);
                    break;
            }

            // The job waits 200 ms so the popup can appear and draw before the job takes over this
            // thread. Together with the 200 ms before dismissal, the popup stays up for at least
            // 400 ms.
            mHandler.postDelayed(loadTask, 200);

        } catch (Exception e) { e.printStackTrace(); if (pw != null && pw.isShowing()) pw.dismiss(); pw = null; }

    }

}
