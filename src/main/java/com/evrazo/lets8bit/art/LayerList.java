/*
 * Shows a centered, dimmed popup with options for the selected layer of the current editing
 * activity, and turns taps in it into changes to the shared Global state: blend mode, an offset
 * toggled by the hide button, opacity and name. create() builds the whole window, gives every
 * button one click listener and the opacity bar a seek listener, and keeps the widgets in static
 * fields so refreshBM() can restyle the blend buttons later. The name and the changed flag are
 * only collected while the popup is open. The dismiss listener writes the name back and, if
 * anything changed, saves the frame or hands the save to a LoadBar step. With one layer or fewer,
 * the per-layer controls are greyed out or answer with an error.
 */
package com.evrazo.lets8bit.art;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout.LayoutParams;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Static-only holder: every field below belongs to the most recently built popup, so only one
 * layer list can be live at a time and a new create() overwrites the widgets that refreshBM()
 * works on.
 */
public class LayerList {

    /**
     * The live popup window; create() reuses it, doing nothing, while it is still showing inside
     * the current activity.
     */
    public static PopupWindow pw;
    /**
     * Pending layer name typed by the user. It stays null until the text changes and is copied
     * into layer_name only in the dismiss listener.
     */
    private static String name;
    private static Button but_hide;
    private static TextView bm_overlay;
    private static TextView bm_lighten;
    private static TextView bm_darken;
    private static TextView bm_multiply;
    private static TextView bm_add;
    /**
     * wide carries layout weight 1, so the selected blend button stretches across the free row
     * space; norm keeps the plain square button size. Both come from Global's button_width and
     * button_margins.
     */
    private static LayoutParams wide;
    private static LayoutParams norm;
    private static EditText edit_name;
    /**
     * Set by a blend tap, a hide toggle or the end of an opacity drag; tells the dismiss listener
     * that the frame must be saved.
     */
    private static boolean changed;

    /**
     * Builds and shows the popup unless one is already showing for the current activity. The
     * listeners cast the activity to EditAct, so this must be called while an EditAct is Global's
     * current activity.
     */
    public static void create() {
        // The popup is rebuilt when there is none yet, when it has been dismissed, or when its
        // content belongs to an activity other than the current one.
        if (pw == null || !pw.isShowing() || !pw.getContentView().getContext().equals(Global.get().current)) {
            Activity parent = Global.get().current;
            LayoutInflater inflater = (LayoutInflater) parent.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View popupView = inflater.inflate(R.layout.layer_list, null, false);

            pw = new PopupWindow(popupView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);

            View container = pw.getContentView();

            pw.setFocusable(true);
            pw.setBackgroundDrawable(parent.getResources().getDrawable(Global.get().getTheme(1)));
            pw.setAnimationStyle(R.style.AnimationPopup);
            // The popup is shown before its window flags are changed below, because only a shown
            // popup has a root view with window layout params to update.
            pw.showAtLocation(container, Gravity.CENTER, 0, 0);
            pw.update(0,0, pw.getWidth(), pw.getHeight());

            View popupWindowView = pw.getContentView().getRootView();
            if (popupWindowView != null) {
                WindowManager wm = (WindowManager) parent.getSystemService(Context.WINDOW_SERVICE);
                WindowManager.LayoutParams p = (WindowManager.LayoutParams)popupWindowView.getLayoutParams();
                // Adds dim-behind to the window flags so the activity is darkened at 0.7
                // while the popup is open. This must run after showAtLocation, because the root
                // view has window layout params only once it is shown.
                p.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
                p.dimAmount = Global.get().DIM;
                if (wm != null) {
                    wm.updateViewLayout(popupWindowView, p);
                }
            }

            ((TextView)container.findViewById(R.id.text_title)).setTypeface(Global.get().font);
            TextView text_alpha, text_bm;
            SeekBar seek_alpha;

            // These are reset because they are static: a leftover name or changed flag from an
            // earlier popup would otherwise be written on the next dismiss.
            name = null;
            changed = false;
            wide = new LayoutParams((int)Global.get().button_width, (int)Global.get().button_width, 1f);
            norm = new LayoutParams((int)Global.get().button_width, (int)Global.get().button_width);

            wide.setMargins((int)Global.get().button_margins, (int)Global.get().button_margins, (int)Global.get().button_margins, (int)Global.get().button_margins);
            norm.setMargins((int)Global.get().button_margins, (int)Global.get().button_margins, (int)Global.get().button_margins, (int)Global.get().button_margins);

            text_alpha = (TextView) container.findViewById(R.id.text_alpha);
            text_alpha.setTypeface(Global.get().font);
            seek_alpha = (SeekBar) container.findViewById(R.id.seek_alpha);
            // Opacity is kept as a percentage from 0 to 100, so the byte cast in the seek listener
            // never overflows (a byte holds up to 127).
            seek_alpha.setMax(100);
            seek_alpha.setProgress(Global.get().layer_alpha[Global.get().sel_layer]);
            seek_alpha.setProgressDrawable(Global.get().current.getResources().getDrawable(Global.get().getTheme(3)));
            text_alpha.setText(parent.getString(R.string.layer_alpha) + " " + String.valueOf(Global.get().layer_alpha[Global.get().sel_layer]) + "%");

            text_bm = (TextView) container.findViewById(R.id.text_bm);
            text_bm.setTypeface(Global.get().font);
            bm_overlay = (TextView) container.findViewById(R.id.bm_overlay);
            bm_lighten = (TextView) container.findViewById(R.id.bm_lighten);
            bm_darken = (TextView) container.findViewById(R.id.bm_darken);
            bm_multiply = (TextView) container.findViewById(R.id.bm_multiply);
            bm_add = (TextView) container.findViewById(R.id.bm_add);
            bm_overlay.setTypeface(Global.get().font);
            bm_lighten.setTypeface(Global.get().font);
            bm_darken.setTypeface(Global.get().font);
            bm_multiply.setTypeface(Global.get().font);
            bm_add.setTypeface(Global.get().font);
            // With one layer or fewer the blend buttons are made unclickable here; the click
            // handler also checks the count again and shows error_43 instead of changing the mode.
            if (Global.get().max_layers <= 1) {
                bm_overlay.setClickable(false);
                bm_lighten.setClickable(false);
                bm_darken.setClickable(false);
                bm_multiply.setClickable(false);
                bm_add.setClickable(false);
            }

            // One listener serves every button and tells them apart by view id. Most branches end
            // with dismiss(), so the dismiss listener runs right after the action has been handed
            // off.
            final View.OnClickListener OCL = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (v.getId()) {
                        case R.id.text_blank:
                            ((EditAct) parent).showLayers(true);
                            ((EditAct) parent).MAX_ANIMS = Global.get().getMaxAnims();
                            // The limit is read fresh on each tap, and a layer is added only while
                            // the layer count is below it. With a limit of 8 and 8 layers,
                            // error_26 is shown with 8 filled in and nothing is added.
                            if (Global.get().max_layers < ((EditAct) parent).MAX_ANIMS) {
                                ((EditAct) parent).addLayer(false);
                            } else {
                                InfoBar.create(String.format(parent.getString(R.string.error_26), String.valueOf(((EditAct) parent).MAX_ANIMS)), 0);
                            }
                            pw.dismiss();
                            break;
                        case R.id.text_clear:
                            // Clearing is not done here; it is passed to an InfoBar with code 13
                            // and the popup closes.
                            InfoBar.create(R.string.clear_canvas, 13);
                            pw.dismiss();
                            break;
                        case R.id.text_canvas_copy:
                            // Copies the editor's current bitmap into Global's buffer. Paste is
                            // handed to LoadBar with code 30.
                            Global.get().setBuffer(((EditAct) parent).edit_view.bitmap);
                            pw.dismiss();
                            break;
                        case R.id.text_canvas_paste:
                            LoadBar.create(30);
                            pw.dismiss();
                            break;
                        case R.id.text_copy:
                            ((EditAct) parent).showLayers(true);
                            ((EditAct) parent).MAX_ANIMS = Global.get().getMaxAnims();
                            if (Global.get().max_layers < ((EditAct) parent).MAX_ANIMS) {
                                // Same layer limit as the blank-layer branch, but the copy itself
                                // is carried out by LoadBar with code 53.
                                LoadBar.create(53);
                            } else {
                                InfoBar.create(String.format(parent.getString(R.string.error_26), String.valueOf(((EditAct) parent).MAX_ANIMS)), 0);
                            }
                            pw.dismiss();
                            break;
                        case R.id.text_manage:
                            // In this branch and the next two, with one layer the popup stays open
                            // and only error_43 shows; otherwise the matching list or the remove
                            // prompt opens and this popup closes.
                            if (Global.get().max_layers <= 1) {
                                InfoBar.create(R.string.error_43, 0);
                            } else {
                                MoveList.create();
                                pw.dismiss();
                            }
                            break;
                        case R.id.text_remove:
                            if (Global.get().max_layers <= 1) {
                                InfoBar.create(R.string.error_43, 0);
                            } else {
                                InfoBar.create(R.string.remove_layer, 46);
                                pw.dismiss();
                            }
                            break;
                        case R.id.text_merge:
                            if (Global.get().max_layers <= 1) {
                                InfoBar.create(R.string.error_43, 0);
                            } else {
                                MergeList.create();
                                pw.dismiss();
                            }
                            break;
                        case R.id.text_copy_to_frames:
                            // This branch checks the frame count, not the layer count: with one
                            // frame, error_46 is shown and the popup stays open.
                            if (Global.get().max_anims <= 1) {
                                InfoBar.create(R.string.error_46, 0);
                            } else {
                                LoadBar.create(55);
                                pw.dismiss();
                            }
                            break;
                        case R.id.bm_overlay:
                            if (Global.get().max_layers <= 1) {
                                InfoBar.create(R.string.error_43, 0);
                            } else {
                                // Modes 0 to 4 are the blend choice, and 5 to 9 are the same
                                // choice plus the offset set by but_hide. Each blend button keeps
                                // that offset, so mode 7 tapped on lighten becomes 6 while mode 2
                                // becomes 1; refreshBM reads mode % 5.
                                Global.get().layer_mode[Global.get().sel_layer] = (byte) (Global.get().layer_mode[Global.get().sel_layer] >= 5 ? 0 + 5 : 0);
                                refreshBM();
                                changed = true;
                            }
                            break;
                        case R.id.bm_lighten:
                            if (Global.get().max_layers <= 1) {
                                InfoBar.create(R.string.error_43, 0);
                            } else {
                                Global.get().layer_mode[Global.get().sel_layer] = (byte) (Global.get().layer_mode[Global.get().sel_layer] >= 5 ? 1 + 5 : 1);
                                refreshBM();
                                changed = true;
                            }
                            break;
                        case R.id.bm_darken:
                            if (Global.get().max_layers <= 1) {
                                InfoBar.create(R.string.error_43, 0);
                            } else {
                                Global.get().layer_mode[Global.get().sel_layer] = (byte) (Global.get().layer_mode[Global.get().sel_layer] >= 5 ? 2 + 5 : 2);
                                refreshBM();
                                changed = true;
                            }
                            break;
                        case R.id.bm_multiply:
                            if (Global.get().max_layers <= 1) {
                                InfoBar.create(R.string.error_43, 0);
                            } else {
                                Global.get().layer_mode[Global.get().sel_layer] = (byte) (Global.get().layer_mode[Global.get().sel_layer] >= 5 ? 3 + 5 : 3);
                                refreshBM();
                                changed = true;
                            }
                            break;
                        case R.id.bm_add:
                            if (Global.get().max_layers <= 1) {
                                InfoBar.create(R.string.error_43, 0);
                            } else {
                                Global.get().layer_mode[Global.get().sel_layer] = (byte) (Global.get().layer_mode[Global.get().sel_layer] >= 5 ? 4 + 5 : 4);
                                refreshBM();
                                changed = true;
                            }
                            break;
                        case R.id.but_hide:
                            if (Global.get().max_layers <= 1) {
                                InfoBar.create(R.string.error_43, 0);
                            } else {
                                // Toggles the offset of 5 and leaves the blend choice alone: 2
                                // becomes 7 and 7 becomes 2. The button shows the select
                                // background while the offset is set.
                                Global.get().layer_mode[Global.get().sel_layer] = (byte) (Global.get().layer_mode[Global.get().sel_layer] >= 5 ? Global.get().layer_mode[Global.get().sel_layer] - 5 : Global.get().layer_mode[Global.get().sel_layer] + 5);
                                but_hide.setBackgroundResource(Global.get().layer_mode[Global.get().sel_layer] >= 5 ? R.drawable.but_select_back : Global.get().getTheme(2));
                                // Padding is applied again because setting a background resource
                                // can replace the view's padding.
                                Global.get().setPadding(but_hide);
                                changed = true;
                            }
                            break;
                    }
                }
            };

            SeekBar.OnSeekBarChangeListener sliderListener = new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    switch (seekBar.getId()) {
                        case R.id.seek_alpha:
                            if (Global.get().max_layers <= 1) {
                                // With one layer the bar jumps back to the stored value, so
                                // dragging has no effect.
                                seekBar.setProgress(Global.get().layer_alpha[Global.get().sel_layer]);
                            } else {
                                // The stored opacity follows every move of the bar, but changed is
                                // only set when the touch ends, so the save happens once, on
                                // dismiss.
                                Global.get().layer_alpha[Global.get().sel_layer] = (byte)seekBar.getProgress();
                                text_alpha.setText(parent.getString(R.string.layer_alpha) + " " + String.valueOf(Global.get().layer_alpha[Global.get().sel_layer]) + "%");
                            }
                            break;
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // In single-layer mode the error appears when a drag ends; otherwise the
                    // finished drag marks the layer as changed.
                    if (Global.get().max_layers <= 1) {
                        InfoBar.create(R.string.error_43, 0);
                    } else {
                        changed = true;
                    }
                }
            };

            edit_name = (EditText)container.findViewById(R.id.edit_name);
            edit_name.setTypeface(Global.get().font);
            // An unnamed layer (null) shows the layer format string filled with the zero-padded
            // layer index. The name is stored only if the user edits the text.
            edit_name.setText(Global.get().layer_name[Global.get().sel_layer] == null ? String.format(parent.getString(R.string.layer), Global.get().fillZeros(Global.get().sel_layer)) : Global.get().layer_name[Global.get().sel_layer]);
            edit_name.setLongClickable(false);
            class onAct implements TextView.OnEditorActionListener {
                public boolean onEditorAction(TextView textview, int keycode, KeyEvent event){
                    // Done on the keyboard closes the popup, and the dismiss listener then stores
                    // the typed name.
                    if (keycode == EditorInfo.IME_ACTION_DONE) {
                        pw.dismiss();
                        return true;
                    }
                    return false;
                }
            }
            edit_name.setOnEditorActionListener(new onAct());
            class CustomTextWatcher implements TextWatcher {
                /**
                 * The constructor ignores its argument; afterTextChanged reads edit_name directly.
                 */
                public CustomTextWatcher (EditText e) {
                }
                public void beforeTextChanged(CharSequence ch, int s, int count, int after) { }
                public void onTextChanged(CharSequence ch, int s, int before, int count) { }
                public void afterTextChanged(Editable ed) {
                    // Every '|' and '?' is turned into a space on each edit, so "a|b?" is kept as
                    // "a b ".
                    name = edit_name.getText().toString().replaceAll("[|?]", " ");
                }
            }

            edit_name.addTextChangedListener(new CustomTextWatcher(edit_name));
            // Puts the cursor after the last character of the name.
            edit_name.setSelection(edit_name.getText().length());
            but_hide = (Button) container.findViewById(R.id.but_hide);
            but_hide.setOnClickListener(OCL);
            Global.get().setButTheme(new Button[] {but_hide});

            // The initial background follows the same rule as the toggle: the select drawable when
            // the mode is 5 or more.
            but_hide.setBackgroundResource(Global.get().layer_mode[Global.get().sel_layer] >= 5 ? R.drawable.but_select_back : Global.get().getTheme(2));
            // Icon choice: the mark-themed icon with one layer or fewer, a theme-tinted icon when
            // conf_color_theme is above 0, otherwise the plain drawable.
            but_hide.setCompoundDrawablesWithIntrinsicBounds(null, Global.get().max_layers <= 1 ? Global.get().getIconMarkTheme(parent.getResources().getDrawable(R.drawable.ic_hide)) :  Global.get().conf_color_theme > 0 ? Global.get().getIconTheme(parent.getResources().getDrawable(R.drawable.ic_hide)) : parent.getResources().getDrawable(R.drawable.ic_hide), null, null);
            TextView text_clear = (TextView) container.findViewById(R.id.text_clear);
            text_clear.setTypeface(Global.get().font);
            text_clear.setOnClickListener(OCL);
            TextView text_blank = (TextView) container.findViewById(R.id.text_blank);
            text_blank.setTypeface(Global.get().font);
            text_blank.setOnClickListener(OCL);
            TextView text_copy = (TextView) container.findViewById(R.id.text_copy);
            text_copy.setTypeface(Global.get().font);
            text_copy.setOnClickListener(OCL);
            TextView text_manage = (TextView) container.findViewById(R.id.text_manage);
            text_manage.setTypeface(Global.get().font);
            TextView text_remove = (TextView) container.findViewById(R.id.text_remove);
            text_remove.setTypeface(Global.get().font);
            TextView text_canvas_copy = (TextView) container.findViewById(R.id.text_canvas_copy);
            text_canvas_copy.setTypeface(Global.get().font);
            text_canvas_copy.setOnClickListener(OCL);
            TextView text_canvas_paste = (TextView) container.findViewById(R.id.text_canvas_paste);
            text_canvas_paste.setTypeface(Global.get().font);
            text_canvas_paste.setOnClickListener(OCL);
            TextView text_merge = (TextView) container.findViewById(R.id.text_merge);
            text_merge.setTypeface(Global.get().font);
            TextView text_copy_to_frames = (TextView) container.findViewById(R.id.text_copy_to_frames);
            text_copy_to_frames.setTypeface(Global.get().font);

            // Single-layer look: manage, remove, merge and the name field cannot be clicked or
            // focused, and the opacity and blend labels and the bar use the off colours and
            // drawables.
            if (Global.get().max_layers <= 1) {
                text_manage.setClickable(false);
                text_remove.setClickable(false);
                text_merge.setClickable(false);
                edit_name.setClickable(false);
                edit_name.setFocusable(false);
                edit_name.setSelected(false);
                edit_name.setBackgroundResource(Global.get().getTheme(9));
                text_alpha.setTextColor(Global.get().current.getResources().getColor(R.color.mark_color));
                text_bm.setTextColor(Global.get().current.getResources().getColor(R.color.mark_color));
                seek_alpha.setProgressDrawable(Global.get().current.getResources().getDrawable(R.drawable.seek_off));
                seek_alpha.setThumb(Global.get().current.getResources().getDrawable(R.drawable.thumb_off));
            }
            if (Global.get().max_anims <= 1) {
                text_copy_to_frames.setClickable(false);
            }

            Global.get().setTextTheme(new TextView[] {
                    edit_name, bm_overlay, bm_lighten, bm_darken, bm_multiply, bm_add,
                    text_clear, text_blank, text_copy, text_manage, text_remove, text_merge,
                    text_copy_to_frames, text_canvas_copy, text_canvas_paste
            });
            // Must run after the blend buttons have been looked up and wide and norm built, since
            // it reads all of them.
            refreshBM();

            // The seek listener is attached only after setProgress above, so setting the bar's
            // initial value does not write back or update the label.
            seek_alpha.setOnSeekBarChangeListener(sliderListener);

            bm_overlay.setOnClickListener(OCL);
            bm_lighten.setOnClickListener(OCL);
            bm_darken.setOnClickListener(OCL);
            bm_multiply.setOnClickListener(OCL);
            bm_add.setOnClickListener(OCL);
            text_manage.setOnClickListener(OCL);
            text_remove.setOnClickListener(OCL);
            text_merge.setOnClickListener(OCL);
            text_copy_to_frames.setOnClickListener(OCL);

            // On close, state is written only when there is more than one layer, matching the
            // locked controls in single-layer mode.
            pw.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    if (Global.get().max_layers > 1) {
                        if (name != null) {
                            // An empty name is stored as null, so the layer falls back to its
                            // default numbered name the next time it is shown.
                            Global.get().layer_name[Global.get().sel_layer] = name.equals("") ? null : name;
                        }
                        if (changed) {
                            // When isNotHardOperation() is true, the frame is saved, the frame
                            // files are refreshed and the views are redrawn straight away;
                            // otherwise the save is handed to LoadBar with code 64.
                            if (((EditAct) parent).isNotHardOperation()) {
                                ((EditAct) parent).saveCurrentFrame();
                                ((EditAct) parent).refreshFramesFiles();
                                Global.get().refreshAll();
                            } else {
                                LoadBar.create(64);
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Restyles the five blend buttons from the selected layer's mode % 5. The matching button gets
     * wide params and the select background, and the others get norm params and the theme
     * background. For example, mode 8 gives 3, so multiply is highlighted while the offset stays
     * set.
     */
    private static void refreshBM() {
        bm_overlay.setLayoutParams(Global.get().layer_mode[Global.get().sel_layer] % 5 == 0 ? wide : norm);
        bm_lighten.setLayoutParams(Global.get().layer_mode[Global.get().sel_layer] % 5 == 1 ? wide : norm);
        bm_darken.setLayoutParams(Global.get().layer_mode[Global.get().sel_layer] % 5 == 2 ? wide : norm);
        bm_multiply.setLayoutParams(Global.get().layer_mode[Global.get().sel_layer] % 5 == 3 ? wide : norm);
        bm_add.setLayoutParams(Global.get().layer_mode[Global.get().sel_layer] % 5 == 4 ? wide : norm);

        // Only the overlay button checks the layer count and switches to the mark background when
        // there is one layer or fewer; the other four use the mode alone.
        bm_overlay.setBackgroundResource(Global.get().max_layers <= 1 ? R.drawable.but_mark_back : Global.get().layer_mode[Global.get().sel_layer] % 5 == 0 ? R.drawable.but_select_back : Global.get().getTheme(2));
        bm_lighten.setBackgroundResource(Global.get().layer_mode[Global.get().sel_layer] % 5 == 1 ? R.drawable.but_select_back : Global.get().getTheme(2));
        bm_darken.setBackgroundResource(Global.get().layer_mode[Global.get().sel_layer] % 5 == 2 ? R.drawable.but_select_back : Global.get().getTheme(2));
        bm_multiply.setBackgroundResource(Global.get().layer_mode[Global.get().sel_layer] % 5 == 3 ? R.drawable.but_select_back : Global.get().getTheme(2));
        bm_add.setBackgroundResource(Global.get().layer_mode[Global.get().sel_layer] % 5 == 4 ? R.drawable.but_select_back : Global.get().getTheme(2));

        Global.get().setPadding(new View[] {bm_overlay, bm_lighten, bm_darken, bm_multiply, bm_add});
    }
}
