/*
 * Builds and shows a dimmed popup file menu over the activity held in Global.get().current. It
 * acts for either the image editor (EditAct, parent_type 0) or the palette editor (ColorAct,
 * parent_type 1). create lists the existing recent files from Global's name and directory slots as
 * clickable rows. One shared click listener routes browse, new, default, save, save as, save all
 * and recent-file clicks by view id. After the rows exist, a loadSamples task loads a thumbnail
 * for each row in the background and swaps it in on the UI thread. Dismissing the popup cancels
 * that task, and the static arrays tie create to the task.
 */
package com.evrazo.lets8bit.art;

import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;

/**
 * All state is static, so only one popup and one thumbnail task exist at a time, and each call to
 * create rebuilds them.
 */
public class FileBar {
    /**
     * While true, the background loop pauses between rows in 50 ms steps; dismissing resets it to
     * false.
     */
    private static boolean scroll;
    /**
     * Holds the running thumbnail task so dismissal can cancel it; cleared when the task finishes
     * or is cancelled.
     */
    private static AsyncTask<Void, Integer, Void> loading;
    /**
     * Recent files in row order, filled only up to last_files_num; the row index here matches
     * text_name and btm.
     */
    public static File[] last_files;
    public static int last_files_num;
    /**
     * 0 when the popup belongs to EditAct, 1 for ColorAct; the click listener and the row builder
     * branch on it.
     */
    public static int parent_type;
    /**
     * Thumbnails by row index, written by the background task and read in onProgressUpdate; set to
     * null on dismissal.
     */
    private static Bitmap[] btm;
    public static TextView text_name[];
    public static PopupWindow pw;

    public static void create(){

        // Returns early when the popup is already showing for the current activity, so a repeated
        // tap does not stack a second menu.
        if (pw != null && pw.isShowing() && pw.getContentView().getContext().equals(Global.get().current)) return;

        final Activity parent = Global.get().current;
        LayoutInflater layoutInflater = (LayoutInflater) parent.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The popup is focusable, and with a background drawable set, a tap outside it or the back
        // key closes it.
        pw = new PopupWindow(layoutInflater.inflate(R.layout.file_bar, null, false), WRAP_CONTENT, WRAP_CONTENT, true);
        View layout = pw.getContentView();
        pw.setFocusable(true);
        pw.setBackgroundDrawable(parent.getResources().getDrawable(Global.get().getTheme(1)));
        pw.setAnimationStyle(R.style.AnimationPopup);
        // Both x and y use panel_offset plus button_margins, so the menu sits that far in from the
        // top-left corner.
        pw.showAtLocation(layout, Gravity.LEFT | Gravity.TOP, (int)(Global.get().panel_offset + Global.get().button_margins), (int)(Global.get().panel_offset + Global.get().button_margins));
        // Keeps the offset passed to showAtLocation, at the popup's measured size.
        pw.update(pw.getWidth(), pw.getHeight());

        // The popup's root view holds the window layout params, so dimming is applied there after
        // showing. The dim flag is added to the flags the popup window has.
        View container = pw.getContentView().getRootView();
        if (container != null) {
            WindowManager wm = (WindowManager) parent.getSystemService(Context.WINDOW_SERVICE);
            WindowManager.LayoutParams p = (WindowManager.LayoutParams) container.getLayoutParams();
            p.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            p.dimAmount = Global.get().DIM;
            if (wm != null) wm.updateViewLayout(container, p);
        }

        // Both arrays are reallocated on each create with LAST_FILES slots, so rows from an
        // earlier popup are dropped.
        text_name = new TextView[Global.get().LAST_FILES];
        last_files = new File[Global.get().LAST_FILES];

        // recent file entries use view ids counted up from -243400704
        final View.OnClickListener click_file = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The close button dismisses here and then runs through both switches, where its
                // id matches no case.
                if (v.getId() == R.id.but) pw.dismiss();
                if (parent_type == 0)
                switch (v.getId()) {
                    // Sets the explorer's start folder to ANIM_DIR, then opens either the built-in
                    // explorer or the system content picker, as conf_browser selects.
                    case R.id.text_browse:
                        Global.get().HOME_DIR = Global.get().ANIM_DIR;
                        Intent data;
                        // When no installed app handles the get-content request, the built-in
                        // explorer opens instead.
                        try {
                            if (Global.get().conf_browser) data = new Intent().setClass(parent, ExplorerAct.class);
                            else data = new Intent(Intent.ACTION_GET_CONTENT);
                            data.setType("*/*");
                            data.addCategory(Intent.CATEGORY_OPENABLE);
                            // The picked file comes back to the parent activity's onActivityResult
                            // with request code 1.
                            parent.startActivityForResult(data, 0x01);
                        } catch (ActivityNotFoundException e) {
                            data = new Intent().setClass(parent, ExplorerAct.class);
                            data.setType("*/*");
                            data.addCategory(Intent.CATEGORY_OPENABLE);
                            parent.startActivityForResult(data, 0x01);
                        }
                        pw.dismiss();
                        break;
                    case R.id.text_def: {
                        // With no reference loaded, an error message appears and the popup stays
                        // open; otherwise the reference and its temp file are removed.
                        if (parent_type == 0 && Global.get().reference == null) {
                            InfoBar.create(R.string.error_45, 0);
                        }
                        else {
                            Global.get().reference = null;
                            Global.get().getTempFile(Global.get().TEMP_REFERENCE).delete();
                            pw.dismiss();
                        }
                        break;
                    }
                    case R.id.text_new:
                        // Opens the size dialog at once when the image is unmodified; otherwise a
                        // confirmation dialog appears first.
                        if (Global.get().not_modify_image) SizeBar.create();
                        else InfoBar.create(R.string.confirm_open_image, 30);
                        pw.dismiss();
                        break;
                    case R.id.text_save:
                        // Saved work goes straight to LoadBar with code 38. Otherwise
                        // conf_def_dir_save asks for a name. When conf_ask_def_dir_save is set, a
                        // confirmation appears only if the current file exists outside FILE_DIR
                        // and ANIM_DIR; in every other case the naming dialog opens.
                        if (Global.get().anim_was_saved) LoadBar.create(38);
                        else if (Global.get().conf_def_dir_save) NameBar.create();
                        else if (Global.get().conf_ask_def_dir_save) if(!Global.get().file_dir[0].equals(Global.get().FILE_DIR) && !Global.get().file_dir[0].equals(Global.get().ANIM_DIR) && Global.get().getFile(0).exists()) InfoBar.create(R.string.confirm_save, 28); else NameBar.create();
                        else LoadBar.create(38);
                        pw.dismiss();
                        break;
                    case R.id.text_save_as:
                        NameBar.create(true);
                        pw.dismiss();
                        break;
                    case R.id.text_save_all:
                        GifSaveBar.create();
                        pw.dismiss();
                        break;
                    default:
                        // Accepts only ids from base+1 to base+LAST_FILES. Subtracting the base
                        // gives back the Global slot index: id base+3 gives getFile(3).
                        if (v.getId() > -243400704 && v.getId() <= -243400704 + Global.get().LAST_FILES) {
                            File f = Global.get().getFile(v.getId() - (-243400704));
                            Global.get().opened_file = f;
                            Global.get().opened_bitmap = Global.get().loadBitmap(f, false);
                            Global.get().opened_show = true;
                            // The opened image is shown only when the bitmap loaded. EditAct's
                            // splash runs after 200 ms on its handler.
                            if (Global.get().opened_bitmap != null && Global.get().opened_file != null) {
                                ((EditAct) parent).mHandler.postDelayed(((EditAct) parent).splashOpenBar, 200L);
                            }
                            pw.dismiss();
                        }
                }
                if (parent_type == 1)
                    switch (v.getId()) {
                        case R.id.text_browse:
                            Global.get().HOME_DIR = Global.get().COLOR_DIR;
                            Intent data;
                            try {
                                if (Global.get().conf_browser) data = new Intent().setClass(parent, ExplorerAct.class);
                                else data = new Intent(Intent.ACTION_GET_CONTENT);
                                data.setType("*/*");
                                data.addCategory(Intent.CATEGORY_OPENABLE);
                                parent.startActivityForResult(data, 0x01);
                            } catch (ActivityNotFoundException e) {
                                data = new Intent().setClass(parent, ExplorerAct.class);
                                data.setType("*/*");
                                data.addCategory(Intent.CATEGORY_OPENABLE);
                                parent.startActivityForResult(data, 0x01);
                            }
                            pw.dismiss();
                            break;
                        // The default palette always opens the built-in explorer at DEF_COLOR_DIR,
                        // without trying the system picker.
                        case R.id.text_def:
                            Global.get().HOME_DIR = Global.get().DEF_COLOR_DIR;
                            data = new Intent().setClass(parent, ExplorerAct.class);
                            data.setType("*/*");
                            data.addCategory(Intent.CATEGORY_OPENABLE);
                            parent.startActivityForResult(data, 0x01);
                            pw.dismiss();
                            break;
                        case R.id.text_new:
                            // Starts a fresh palette only when the current one is unmodified.
                            // Config and recent colors are saved first, then slot 0 takes the new
                            // file's folder and name. For "/x/y/z" the folder is "/x/y". The
                            // palette holds a single white color and is marked unsaved, and
                            // ColorAct rebuilds it after 100 ms.
                            if (Global.get().not_modify_palette) {
                                File f = Global.get().getNewPalette();
                                Global.get().loadPalette(f, false);
                                Global.get().saveConf();
                                Global.get().lastColors(false);
                                Global.get().color_dir[0] = f.getAbsolutePath().substring(0, f.getAbsolutePath().lastIndexOf(File.separator));
                                Global.get().color_name[0] = f.getName();
                                Global.get().color[0] = Color.WHITE;
                                Global.get().max_colors = 1;
                                Global.get().color_was_saved = false;
                                ((ColorAct) parent).mHandler.postDelayed(((ColorAct) parent).buildColor, 100L);
                                pw.dismiss();
                            } else InfoBar.create(R.string.confirm_open_palette, 39);
                            pw.dismiss();
                            break;
                        case R.id.text_save:
                            // A saved palette goes to LoadBar with code 8. An unsaved one outside
                            // COLOR_DIR asks for confirmation with code 9; otherwise it asks for a
                            // name.
                            if (Global.get().color_was_saved) LoadBar.create(8);
                            else if (!Global.get().color_dir[0].equals(Global.get().COLOR_DIR))
                                InfoBar.create(R.string.confirm_save, 9);
                            else NameBar.create();
                            pw.dismiss();
                            break;
                        case R.id.text_save_as:
                            NameBar.create();
                            pw.dismiss();
                            break;
                        case R.id.text_save_all:
                            InfoBar.create(R.string.pal_alpha, 35);
                            pw.dismiss();
                            break;
                        default:
                            if (v.getId() > -243400704 && v.getId() <= -243400704 + Global.get().LAST_FILES) {
                                // With no unsaved changes, slot 0 takes the chosen palette and
                                // LoadBar code 10 loads it. Otherwise palN keeps the slot index so
                                // the confirmation dialog, code 41, can open it later.
                                if (Global.get().not_modify_palette) {
                                    Global.get().saveConf();
                                    File f = Global.get().getPalette(v.getId() - (-243400704));
                                    Global.get().opened_file = f;
                                    Global.get().color_dir[0] = f.getAbsolutePath().substring(0, f.getAbsolutePath().lastIndexOf(File.separator));
                                    Global.get().color_name[0] = f.getName();
                                    Global.get().lastColors(false);
                                    LoadBar.create(10);
                                } else {
                                    Global.get().palN = v.getId() - (-243400704);
                                    InfoBar.create(R.string.confirm_open_palette, 41);
                                }
                                pw.dismiss();
                            }
                    }
            }
        };

        LinearLayout lay = layout.findViewById(R.id.lay_files);
        ScrollView sv_files = layout.findViewById(R.id.sv_files);

        TextView title = layout.findViewById(R.id.text_title);
        title.setTypeface(Global.get().font);

        TextView resend = layout.findViewById(R.id.text_resend);
        resend.setTypeface(Global.get().font);

        TextView new_btn, default_btn;

        new_btn = layout.findViewById(R.id.text_new);
        new_btn.setTypeface(Global.get().font);

        default_btn = layout.findViewById(R.id.text_def);
        default_btn.setTypeface(Global.get().font);

        // One params object is shared by every recent-file row, giving each a button_margins
        // margin on all sides.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins((int) Global.get().button_margins, (int) Global.get().button_margins, (int) Global.get().button_margins, (int) Global.get().button_margins);

        btm = new Bitmap[Global.get().LAST_FILES];
        last_files_num = 0;
        // getLocalClassName gives the class name relative to the app package, so these plain names
        // match the two editor activities.
        if (parent.getLocalClassName().equals("EditAct")) {
            parent_type = 0;
            // The title drops the last four characters of the current name, so "frog.png" shows as
            // "frog". Names must be at least four characters long.
            title.setText(Global.get().file_name[0].substring(0, Global.get().file_name[0].length() - 4));
            new_btn.setOnClickListener(click_file);
            default_btn.setText(R.string.remove_reference);
            default_btn.setCompoundDrawablesWithIntrinsicBounds(parent.getResources().getDrawable(R.drawable.ic_new), null, null, null);
        }

        if (parent.getLocalClassName().equals("ColorAct")) {
            parent_type = 1;
            title.setText(Global.get().color_name[0].substring(0, Global.get().color_name[0].length() - 4));
            new_btn.setOnClickListener(click_file);
            new_btn.setText(R.string.new_palette);
            default_btn.setText(R.string.def_palette);
        }

        // Slot 0 holds the open file, so recent entries are read from slots 1 to LAST_FILES. The
        // name and directory arrays must have at least LAST_FILES + 1 entries.
        for (int i = 1; i <= Global.get().LAST_FILES; i++) {
            File f = null;

            if (parent_type == 0) {
                if (Global.get().file_name[i] != null && Global.get().file_dir[i] != null) {
                    f = new File(Global.get().file_dir[i], Global.get().file_name[i]);
                }
            }
            if (parent_type == 1) {
                if (Global.get().color_name[i] != null && Global.get().color_dir[i] != null) {
                    f = new File(Global.get().color_dir[i], Global.get().color_name[i]);
                }
            }

            // Null or missing entries are skipped, so rows are packed: with slots 1 and 3 present,
            // rows 0 and 1 hold them.
            if (f != null && f.exists()) {
                TextView text_file = new TextView(parent);

                text_file.setMaxWidth((int) Global.get().max_last_file_width);
                text_file.setHeight((int) Global.get().button_size);
                text_file.setGravity(Gravity.START | Gravity.CENTER);
                text_file.setClickable(true);
                text_file.setSingleLine(true);
                text_file.setEllipsize(TextUtils.TruncateAt.END);
                text_file.setTypeface(Global.get().font);

                if (parent_type == 0) {
                    text_file.setText(Global.get().file_name[i].substring(0, Global.get().file_name[i].length() - 4));
                    last_files[last_files_num] = Global.get().getFile(i);
                }
                if (parent_type == 1) {
                    text_file.setText(Global.get().color_name[i].substring(0, Global.get().color_name[i].length() - 4));
                    last_files[last_files_num] = Global.get().getPalette(i);
                }
                text_file.setPadding((int) Global.get().button_padding, 0, (int) Global.get().button_padding, 0);

                // A themed file icon shows until the background task replaces it with a thumbnail.
                text_file.setCompoundDrawablesWithIntrinsicBounds(Global.get().getIconTheme(Global.get().current.getResources().getDrawable(R.drawable.ic_file)), null, null, null);
                text_file.setCompoundDrawablePadding((int) Global.get().button_padding + (int) Global.get().button_margins);

                text_name[last_files_num] = text_file;
                // The id keeps the Global slot index i, not the packed row index, because the
                // click handler reads the file back by slot.
                text_file.setId(-243400704 + i);
                text_file.setOnClickListener(click_file);

                lay.addView(text_file, layoutParams);
                last_files_num++;
            }
        }

        // The list and its header show only when at least one recent file exists. The header shows
        // the count in parentheses, such as "(2)".
        if (last_files_num > 0) {
            sv_files.setVisibility(View.VISIBLE);
            resend.setVisibility(View.VISIBLE);
            resend.setText(Global.get().current.getString(R.string.resend) + " (" + String.valueOf(last_files_num) + ")");
            // Only the filled part of text_name is themed, since later slots stay null.
            Global.get().setTextTheme(Arrays.copyOf(text_name, last_files_num));
        }

        Button button = layout.findViewById(R.id.but);
        button.setOnClickListener(click_file);
        Global.get().setButTheme(button, false);

        TextView browse;
        TextView save, save_as, save_all;

        browse = layout.findViewById(R.id.text_browse);
        browse.setTypeface(Global.get().font);
        browse.setOnClickListener(click_file);

        save = layout.findViewById(R.id.text_save);
        save.setTypeface(Global.get().font);
        save.setOnClickListener(click_file);

        save_as = layout.findViewById(R.id.text_save_as);
        save_as.setTypeface(Global.get().font);
        save_as.setOnClickListener(click_file);

        save_all = layout.findViewById(R.id.text_save_all);
        save_all.setTypeface(Global.get().font);
        save_all.setOnClickListener(click_file);
        if (parent_type == 1) save_all.setText(R.string.export_pal);

        // Without a loaded reference, the remove-reference button is marked not clickable; its
        // click handler still shows an error if it is reached.
        if (parent_type == 0 && Global.get().reference == null) default_btn.setClickable(false);
        Global.get().setTextTheme(new TextView[]{browse, new_btn, default_btn, save, save_as, save_all});
        default_btn.setOnClickListener(click_file);
        // The task starts last, because it reads last_files_num, last_files, text_name and btm,
        // which the lines above fill.
        loading = new loadSamples().execute();

        pw.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                FileBar.scroll = false;
                // Cancels only a task still running; a finished task has already cleared loading
                // itself.
                if (FileBar.loading != null && FileBar.loading.getStatus() == AsyncTask.Status.RUNNING) {
                    FileBar.loading.cancel(true);
                    FileBar.loading = null;
                    FileBar.btm = null;
                    System.gc();
                }
            }
        });
    }

    private static class loadSamples extends AsyncTask<Void, Integer, Void> {
        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);

            if(btm != null && btm[values[0]] != null){
                // Centers a thumbnail in a slot color_width wide. With button_padding 8,
                // color_width 48 and a bitmap 32 wide, padding is 8 + 16/2 = 16. That value goes
                // to the drawable gap and, plus button_margins, to the left padding.
                int padding = (int)Global.get().button_padding + ((int)Global.get().color_width - btm[values[0]].getWidth()) / 2;
                text_name[values[0]].setPadding((int)Global.get().button_margins + padding, 0, (int)Global.get().button_padding, 0);

                // setCompoundDrawables uses the drawable's own bounds, so the bounds are set to
                // the bitmap size first.
                Drawable draw = new BitmapDrawable(btm[values[0]]);
                draw.setBounds(0, 0, btm[values[0]].getWidth(), btm[values[0]].getHeight());
                text_name[values[0]].setCompoundDrawables(draw, null, null, null);
                text_name[values[0]].setCompoundDrawablePadding(padding);
                // Height is set again after the drawable change, so each row stays button_size
                // tall.
                text_name[values[0]].setHeight((int) Global.get().button_size);
            }
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(null);
            // A cancelled task does not reach onPostExecute, so this line only clears a task that
            // finished; dismissal clears a cancelled one.
            loading = null;
            System.gc();
        }

        private void sleep(long millis){
            try {
                Thread.sleep(millis);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Waits 200 ms after the popup is shown before loading the first thumbnail.
            sleep(200);

            for(int i = 0; i < last_files_num; i++) {
               while (!isCancelled()&&scroll) sleep(50);

               // checkFile reads the file's info once, and getSample uses it to decode the
               // thumbnail.
               int[] info = Global.get().checkFile(last_files[i]);
               // Read once per row: dismissal can null btm while the slow load below runs.
               Bitmap[] btm = FileBar.btm;
               if(btm != null) {
                   btm[i] = Global.get().getSample(last_files[i], info);
                   if (btm[i] != null) btm[i].prepareToDraw();
               }
               // After cancellation the loop stops before publishing, so no row is updated from a
               // dismissed popup.
               if (isCancelled()) break;
               publishProgress(i);
               // Pauses 1 ms between rows before loading the next thumbnail.
               sleep(1);
            }

            return null;
        }
    }
}
