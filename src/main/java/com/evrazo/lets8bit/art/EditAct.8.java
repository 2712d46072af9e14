package com.evrazo.lets8bit.art;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;

public class EditAct extends Activity {
    private boolean manage = false;
    public boolean play_state = false;
    public static Resources resources;
    public View selView;
    private float sc0;
    private TextView text_scale;
    public LinearLayout lay_layers;
    public LinearLayout lay_sv_anims;
    private LinearLayout lay_anims;
    private LinearLayout lay_main;
    private LinearLayout lay_tools;
    private LinearLayout lay_colors;
    public LinearLayout lay_sv_colors;
    private LinearLayout lay_top;
    private LinearLayout lay_selection;
    private LinearLayout.LayoutParams layoutParams;
    public Button[] but_color;
    public Button[] but_anim;
    private Button but_play2;
    private Button but_layers;
    private Button but_mode;
    private Button but_undo;
    private Button but_redo;
    public EditView edit_view;
    private Bitmap drw_alpha;
    private int tool_id = -1;
    private int prev_tool_id = -1;
    private int[] tool_name = {R.string.tool_brush, R.string.tool_line, R.string.tool_fill, R.string.tool_swap,
            R.string.tool_drop, R.string.tool_select, R.string.tool_square, R.string.tool_circle, R.string.tool_spray,
            R.string.tool_magicwand};
    private int oldstate = -1;
    public boolean frameSave = false;

    Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Message 1000 asks for a full refresh on the UI thread.
                case 1000:
                    Global.get().refreshAll();
                    break;
            }
        }
    };


    /**
     * anim true applies the visibility changes without playing the slide animations. The top panel
     * is updated at the end for each mode.
     */
    private void changeMode(boolean anim) {
        switch (Global.get().mode_edit) {
            case 0:
                but_mode.setCompoundDrawablesWithIntrinsicBounds(null, Global.get().getIconTheme(resources.getDrawable(R.drawable.ic_mode2)), null, null);
                lay_anims.setVisibility(LinearLayout.GONE);
                lay_main.setVisibility(LinearLayout.GONE);
                if (!play_state) {
                    lay_selection.setVisibility(LinearLayout.GONE);
                    if (Global.get().tool == 5) {
                        if (!anim) {lay_selection.startAnimation(Global.get().outside);}
                    } else {
                        lay_selection.clearAnimation();
                        if (!anim) {lay_main.startAnimation(Global.get().outside);}
                    }
                    lay_tools.setVisibility(LinearLayout.GONE);
                    if (!anim) {lay_tools.startAnimation(Global.get().outside);}
                } else {
                    lay_main.setVisibility(LinearLayout.GONE);
                    lay_main.startAnimation(Global.get().outside);
                }
                but_play2.setVisibility(View.VISIBLE);
                if (!anim) {
                    but_play2.startAnimation(Global.get().inside);
                }
                if (!anim && lay_layers.getVisibility() == View.VISIBLE) {
                    if (Global.get().max_layers > 1) {Global.get().setButTheme(but_layers, true);}
                    lay_layers.setVisibility(LinearLayout.GONE);
                    lay_layers.startAnimation(Global.get().outside);
                }
                break;
            case 1:
                but_mode.setCompoundDrawablesWithIntrinsicBounds(null, Global.get().getIconTheme(resources.getDrawable(R.drawable.ic_mode3)), null, null);
                if (!play_state) {
                    lay_tools.setVisibility(LinearLayout.VISIBLE);
                    if (!anim) {lay_tools.startAnimation(Global.get().inside);}
                    lay_colors.setVisibility(LinearLayout.VISIBLE);
                }
                lay_anims.setVisibility(LinearLayout.GONE);
                if (Global.get().tool == 5) {
                    if (!play_state) {
                        lay_selection.setVisibility(LinearLayout.VISIBLE);
                        if (!anim) {lay_selection.startAnimation(Global.get().inside);}
                    }
                    lay_main.setVisibility(LinearLayout.GONE);
                } else if (Global.get().tool != 9 && !play_state) {
                    lay_main.setVisibility(LinearLayout.VISIBLE);
                    if (!anim) {lay_main.startAnimation(Global.get().inside);}
                }
                but_play2.setVisibility(View.VISIBLE);
                if (!anim && lay_layers.getVisibility() == View.GONE && Global.get().show_layers && !play_state) {
                    lay_layers.setVisibility(LinearLayout.VISIBLE);
                    lay_layers.startAnimation(Global.get().inside);
                }
                break;
            case 2:
                but_mode.setCompoundDrawablesWithIntrinsicBounds(null, Global.get().getIconTheme(resources.getDrawable(R.drawable.ic_mode)), null, null);
                lay_anims.setVisibility(LinearLayout.VISIBLE);
                lay_main.setVisibility(LinearLayout.VISIBLE);
                if (play_state) {
                    lay_colors.setVisibility(LinearLayout.GONE);
                }
                if (!anim) {lay_main.startAnimation(Global.get().inside);}
                if (Global.get().tool == 5) {
                    if (!play_state) {lay_selection.setVisibility(LinearLayout.VISIBLE);}
                    if (!anim) {lay_main.startAnimation(Global.get().inside);}
                } else {
                    if (!anim) {lay_anims.startAnimation(Global.get().inside);}
                }
                but_play2.setVisibility(View.GONE);
                if (!anim && lay_layers.getVisibility() == View.GONE && Global.get().show_layers && !play_state) {
                    lay_layers.setVisibility(LinearLayout.VISIBLE);
                    lay_layers.startAnimation(Global.get().inside);
                }
                break;
        }
        changeTopPanel();
    }

    public void showTopPanel() {
        if (lay_top.getVisibility() != View.VISIBLE) {
            lay_top.startAnimation(Global.get().inside);
            lay_top.setVisibility(View.VISIBLE);
            text_scale.startAnimation(Global.get().inside);
            text_scale.setVisibility(View.VISIBLE);
        }
        changeTopPanel();
    }

    public void changeTopPanel() {
        // The top bar hides itself 2 seconds after being shown only while playing in mode 0. In
        // every other case it stays visible and any pending hide is cancelled.
        if (Global.get().mode_edit == 0 && play_state) {
            if (lay_top.getVisibility() == View.VISIBLE) {
                mHandler.removeCallbacks(hideTopBar);
                mHandler.postDelayed(hideTopBar, 2000);
            }
        } else {
            if (lay_top.getVisibility() != View.VISIBLE) {
                lay_top.startAnimation(Global.get().inside);
                lay_top.setVisibility(View.VISIBLE);
                text_scale.startAnimation(Global.get().inside);
                text_scale.setVisibility(View.VISIBLE);
            }
            mHandler.removeCallbacks(hideTopBar);
        }
    }

    public void changeTool(int id) {
        // A tap while managing or playing only cancels that mode, and the tool is not switched.
        if (manage) {cancelManage(); return;}
        if (play_state) {
            play_state = false;
            refreshPlayState();
            return;
        }
        // Choosing the tool that is already active opens its brush settings instead of switching.
        if (id == Global.get().tool) {
            BrushBar.create();
            return;
        }
        prev_tool_id = Global.get().tool;
        tool_id = id;
        // Leaving the selection tool (5) makes the edit view check the pending selection before
        // the tool id changes.
        if (Global.get().tool == 5 && tool_id != 5) {
            edit_view.checkSelection();
        }
        Global.get().tool = tool_id;
        if (tool_id >= 0) {
            String mode = "";
            if (Global.get().mode_brush == 1) {
                // The eraser suffix is skipped for tools 4, 5 and 9, so those tools never show as
                // erasers.
                if (tool_id != 4 && tool_id != 5 && tool_id != 9) {
                    mode = " (" + getString(R.string.tool_eraser) + ")";
                }
            }
            text_scale.setText(getString(tool_name[tool_id]) + mode);
            text_scale.startAnimation(Global.get().inside);
        }
        setTool();
    }

    private void showLayers() {
        if (Global.get().show_layers) {
            if (lay_layers.getVisibility() != View.VISIBLE && Global.get().mode_edit > 0 && !manage) {
                lay_layers.setVisibility(LinearLayout.VISIBLE);
            }
        } else {
            if (lay_layers.getVisibility() != View.GONE) {
                lay_layers.setVisibility(LinearLayout.GONE);
            }
            // With more than one layer the layers button keeps the selectable background.
            // Otherwise it gets the theme background.
            int mode = (Global.get().max_layers > 1) ? R.drawable.but_select_back : Global.get().getTheme(2);
            but_layers.setBackgroundResource(mode);
            Global.get().setPadding(but_layers);
        }
    }

    public void showLayers(boolean show) {
        // Returns early when show already matches show_layers, so the scale is saved and
        // renormalized only on a real toggle.
        if (show && !Global.get().show_layers) {
            Global.get().show_layers = true;
            if (lay_layers.getVisibility() != View.VISIBLE && Global.get().mode_edit > 0) {
                lay_layers.setVisibility(LinearLayout.VISIBLE);
                lay_layers.startAnimation(Global.get().inside);
                mHandler.postDelayed(startConf, 200);
                if (Global.get().max_layers > 1) {Global.get().setButTheme(new Button[]{but_layers});}
            }
        } else if (!show && Global.get().show_layers) {
            Global.get().show_layers = false;
            if (lay_layers.getVisibility() != View.GONE) {
                lay_layers.setVisibility(LinearLayout.GONE);
                lay_layers.startAnimation(Global.get().outside);
            }
            if (Global.get().max_layers > 1) {Global.get().setButTheme(but_layers, true);}
        } else {
            return;
        }
        saveScale();
        // Resets the stored scale when the view sat at its normal scale, so it is normalized
        // afresh for the new layout width.
        if (edit_view.targetScale == edit_view.normalScale) {Global.get().scale = 0;}
        edit_view.normalizeScale(false);
        edit_view.loadPhantom();
    }

    public void closeApp() {
        Global.get().close = true;
        // finishAfterTransition does not exist on older platforms, and there a plain finish is
        // used instead.
        try {finishAfterTransition();}
        catch (NoSuchMethodError e) {finish();}
    }

    private void loadColorsFromFile(File file) {
        if (file == null) {
            InfoBar.create(R.string.error_01, 0);
            return;
        }
        // Stores the parent directory by cutting the path at its last separator, and the file name
        // on its own.
        Global.get().color_dir[0] = file.getAbsolutePath().substring(0, file.getAbsolutePath().lastIndexOf(File.separator));
        Global.get().color_name[0] = file.getName();
        Global.get().lastColors(false);
        // A palette that fails to load stops here, before the selection and the undo state are
        // touched.
        if (!Global.get().loadPalette(Global.get().getPalette(0), false)) {
            InfoBar.create(R.string.error_25, 0);
            return;
        }
        // Selects the last color of the loaded palette.
        Global.get().sel_color = Global.get().max_colors - 1;
        edit_view.checkSelection();
        // Number -1 means no undo step exists, so there is nothing to resave.
        if (Global.get().number >= 0) {
            Global.get().resaveUndo(edit_view);
        }
        startActivity(new Intent().setClass(this, ColorAct.class));
    }

    public void setUndoBut() {
        int state = 0;
        // Undo is available either from the in-memory counter or from an undo file on disk. Redo
        // likewise counts maxNumber or a redo file.
        boolean un = (Global.get().number >= 0 || Global.get().getTempFile(Global.get().file_name[0] + ".undo").exists());
        boolean re = (Global.get().number < Global.get().maxNumber || Global.get().getTempFile(Global.get().file_name[0] + ".redo").exists());
        // state 0 means no undo or redo, 1 undo only, 2 both, 3 redo only.
        if (un && re) {state = 2;}
        else if (un) {state = 1;}
        else if (re) {state = 3;}
        // Icons and visibility are rebuilt only when the state changes, which avoids replaying the
        // show animations.
        if (oldstate == state) {return;}
        switch (state) {
            case 0:
                but_undo.setCompoundDrawablesWithIntrinsicBounds(null, Global.get().getIconMarkTheme(resources.getDrawable(R.drawable.ic_undo)), null, null);
                but_redo.setCompoundDrawablesWithIntrinsicBounds(null, Global.get().getIconMarkTheme(resources.getDrawable(R.drawable.ic_redo)), null, null);
                if (but_undo.getVisibility() != View.GONE) {but_undo.setVisibility(View.GONE);}
                if (but_redo.getVisibility() != View.GONE) {but_redo.setVisibility(View.GONE);}
                break;
            case 1:
                but_undo.setCompoundDrawablesWithIntrinsicBounds(null, (Global.get().conf_color_theme > 0) ? Global.get().getIconTheme(resources.getDrawable(R.drawable.ic_undo)) : resources.getDrawable(R.drawable.ic_undo), null, null);
                but_redo.setCompoundDrawablesWithIntrinsicBounds(null, Global.get().getIconMarkTheme(resources.getDrawable(R.drawable.ic_redo)), null, null);
                if (but_undo.getVisibility() == View.GONE) {
                    but_undo.setVisibility(View.VISIBLE);
                    but_undo.startAnimation(Global.get().inside);
                }
                if (but_redo.getVisibility() == View.GONE) {
                    but_redo.setVisibility(View.VISIBLE);
                    but_redo.startAnimation(Global.get().inside);
                }
                break;
            case 2:
                but_undo.setCompoundDrawablesWithIntrinsicBounds(null, (Global.get().conf_color_theme > 0) ? Global.get().getIconTheme(resources.getDrawable(R.drawable.ic_undo)) : resources.getDrawable(R.drawable.ic_undo), null, null);
                but_redo.setCompoundDrawablesWithIntrinsicBounds(null, (Global.get().conf_color_theme > 0) ? Global.get().getIconTheme(resources.getDrawable(R.drawable.ic_redo)) : resources.getDrawable(R.drawable.ic_redo), null, null);
                if (but_undo.getVisibility() == View.GONE) {
                    but_undo.setVisibility(View.VISIBLE);
                    but_undo.startAnimation(Global.get().inside);
                }
                if (but_redo.getVisibility() == View.GONE) {
                    but_redo.setVisibility(View.VISIBLE);
                    but_redo.startAnimation(Global.get().inside);
                }
                break;
            case 3:
                but_undo.setCompoundDrawablesWithIntrinsicBounds(null, Global.get().getIconMarkTheme(resources.getDrawable(R.drawable.ic_undo)), null, null);
                but_redo.setCompoundDrawablesWithIntrinsicBounds(null, (Global.get().conf_color_theme > 0) ? Global.get().getIconTheme(resources.getDrawable(R.drawable.ic_redo)) : resources.getDrawable(R.drawable.ic_redo), null, null);
                if (but_undo.getVisibility() == View.GONE) {
                    but_undo.setVisibility(View.VISIBLE);
                    but_undo.startAnimation(Global.get().inside);
                }
                if (but_redo.getVisibility() == View.GONE) {
                    but_redo.setVisibility(View.VISIBLE);
                    but_redo.startAnimation(Global.get().inside);
                }
                break;
        }
        Global.get().setPadding(but_undo, but_redo);
        oldstate = state;
    }

    public void pickColor(int color) {
        edit_view.setBrushColor(color);
        if (Global.get().mode_brush == 1) {Global.get().mode_brush = 0;}
        // Pads the hex string to 8 digits so ARGB colors with a zero top byte still show all four
        // channels, for example 0xFF00 shown as #0000FF00.
        String hex = Integer.toHexString(Global.get().color[Global.get().sel_color]).toUpperCase();
        while (hex.length() < 8) {hex = "0" + hex;}
        text_scale.setText("#" + hex);
        if (Global.get().conf_dropper_add) {
            // When a dropper color was already appended, the last slot is that same color, so the
            // scan stops before it. This keeps it from matching itself.
            for (int j = 0; j < Global.get().max_colors && !(edit_view.already_add_color && j == Global.get().max_colors - 1); j++) {
                if (Global.get().getColor(j) == color) {
                    // A matching palette color already exists, so the previously appended dropper
                    // slot is removed again, both from the count and from the last child view.
                    if (edit_view.already_add_color) {
                        edit_view.already_add_color = false;
                        Global.get().max_colors--;
                        lay_sv_colors.removeViewAt(lay_sv_colors.getChildCount() - 1);
                        lay_sv_colors.invalidate();
                    }
                    Global.get().sel_color = j;
                    Global.get().mode_brush = 0;
                    selectBut(0, but_color[Global.get().sel_color]);
                    mHandler.post(startConf);
                    return;
                }
            }
            // Appends at most one new palette slot per dropper session, with a cap of 10000
            // colors. A further pick then overwrites that slot through the code below.
            if (!edit_view.already_add_color && Global.get().max_colors < 10000) {
                Global.get().max_colors++;
                int newColor = Global.get().getColor(-1);
                Button colorButton = getColorButton();
                lay_sv_colors.addView(colorButton, layoutParams);
                int index = lay_sv_colors.indexOfChild(colorButton);
                // The view id is an offset plus the child index, so each color button gets a
                // distinct id as long as index stays unique.
                colorButton.setId(-859045888 + index);
                Global.get().sel_color = index;
                Global.get().setColor(newColor);
                but_color[index] = colorButton;
                but_color[index].setCompoundDrawablesWithIntrinsicBounds(null, null, null, Global.get().getDrawableColor(drw_alpha, Global.get().getColor(index)));
                selectBut(0, but_color[Global.get().sel_color]);
                lay_sv_colors.invalidate();
                edit_view.already_add_color = true;
                mHandler.post(startConf);
                return;
            }
        }
        Global.get().setColor(color);
        but_color[Global.get().sel_color].setCompoundDrawablesWithIntrinsicBounds(null, null, null, Global.get().getDrawableColor(drw_alpha, color));
        lay_sv_colors.invalidate();
    }

    public void setPreviousTool() {
        // Returns to the previous tool only when this option flag is set and a different, valid
        // previous tool exists.
        if (Global.get().fill_shape[4]) {
            if (tool_id != prev_tool_id && prev_tool_id >= 0) {
                changeTool(prev_tool_id);
            }
        }
    }

    public int getPreviousTool() {
        return prev_tool_id;
    }

    public void refreshColorIcon(int color) {
        try {
            Global.get().setColor(color);
            Global.get().not_modify_palette = false;
            edit_view.setBrushColor(color);
            but_color[Global.get().sel_color].setCompoundDrawablesWithIntrinsicBounds(null, null, null, Global.get().getDrawableColor(drw_alpha, color));
            lay_colors.invalidate();
            String c = Integer.toHexString(Global.get().color[Global.get().sel_color]).toUpperCase();
            while (c.length() < 8) {c = "0" + c;}
            setInfo("#" + c);
        } catch (NullPointerException e) {e.printStackTrace();}
    }

    private void chooseNextFrame() {
        // Skips frame stepping when there is only one frame, since there is nothing to move to.
        if (lay_sv_anims.getChildCount() > 1) {
            int id = Global.get().sel_anim + 1;
            // Wraps from the last frame back to frame 0, so with max_anims 4 the frames run 3 then
            // 0.
            if (id >= Global.get().max_anims) {id = 0;}
            if (!frameSave) {
                // Saves the current frame right away when confirmation is off, or when the undo
                // counters are both -1 so there is no undo history to lose. Otherwise the user is
                // asked first and selView remembers the target frame for the answer.
                if (!Global.get().conf_ask_before_resize || (Global.get().number == Global.get().maxNumber && Global.get().number == -1)) {
                    // Runs only when some undo history exists, so the temporary project is cleared
                    // before the frame change and not when both counters are already -1.
                    if (Global.get().number != Global.get().maxNumber || Global.get().number != -1) {Global.get().clearTempProject();}
                    frameSave = true;
                    saveCurrentFrame();
                } else {
                    selView = but_anim[id];
                    InfoBar.create(R.string.clear_undos, 17);
                }
            }
            // Without the && grouping the condition reads (number == maxNumber && number == -1) ||
            // !conf_ask_before_resize || frameSave. The switch is skipped only while the
            // confirmation question is still open.
            if (Global.get().number == Global.get().maxNumber && Global.get().number == -1 || !Global.get().conf_ask_before_resize || frameSave) {
                selectBut(1, but_anim[id]);
                mHandler.postDelayed(startConf, 50);
                edit_view.loadPhantom();
            }
        }
    }

    private void choosePrevFrame() {
        if (lay_sv_anims.getChildCount() > 1) {
            int id = Global.get().sel_anim - 1;
            // Wraps from frame 0 to the last frame, so with max_anims 4 the frames run 0 then 3.
            if (id < 0) {id = Global.get().max_anims - 1;}
            if (!frameSave) {
                if (!Global.get().conf_ask_before_resize || (Global.get().number == Global.get().maxNumber && Global.get().number == -1)) {
                    if (Global.get().number != Global.get().maxNumber || Global.get().number != -1) {Global.get().clearTempProject();}
                    frameSave = true;
                    saveCurrentFrame();
                } else {
                    selView = but_anim[id];
                    InfoBar.create(R.string.clear_undos, 17);
                }
            }
            if (Global.get().number == Global.get().maxNumber && Global.get().number == -1 || !Global.get().conf_ask_before_resize || frameSave) {
                selectBut(1, but_anim[id]);
                mHandler.postDelayed(startConf, 50);
                edit_view.loadPhantom();
            }
        }
    }

    private void speedUp() {
        // Steps by 1 below 10 and by 10 from 10 upward, capped at MAX_FPS*10. For example 9 goes
        // to 10, then 20.
        if (Global.get().animation_speed < (Global.get().MAX_FPS * 10)) {
            if (Global.get().animation_speed >= 10) {
                Global.get().animation_speed = Global.get().animation_speed + 10;
            } else {
                Global.get().animation_speed++;
            }
        }
        setInfo(true);
        // Restarts the playback step right away so the new speed applies without waiting for the
        // pending tick.
        mHandler.removeCallbacks(mStep);
        mHandler.post(mStep);
    }

    private void speedDown() {
        // Mirror of speedUp with a floor of 1. For example 20 goes to 10, then 9.
        if (Global.get().animation_speed > 1) {
            if (Global.get().animation_speed > 10) {
                Global.get().animation_speed = Global.get().animation_speed - 10;
            } else {
                Global.get().animation_speed--;
            }
        }
        setInfo(true);
        mHandler.removeCallbacks(mStep);
        mHandler.post(mStep);
    }

    private void changeScale() {
        if (manage) {cancelManage(); return;}
        // The label shows whole-number zoom, so sc0 = 4 gives "4:1" and sc0 = 0.25 gives "1:4".
        text_scale.setText((sc0 >= 1) ? String.valueOf((int)sc0) + ":1" : "1:" + String.valueOf((int)(1/sc0)));
        // Toggles between scale 1, which is saved first and then centred, and the normalized
        // scale.
        if (edit_view.targetScale != 1) {
            saveScale();
            edit_view.targetScale = 1;
            edit_view.centrScroll();
        } else {edit_view.normalizeScale(false);}
    }
}
