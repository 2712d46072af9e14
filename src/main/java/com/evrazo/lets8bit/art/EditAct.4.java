package com.evrazo.lets8bit.art;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;

public class EditAct extends Activity {
    
    public EditView edit_view;
    public LinearLayout lay_sv_colors, lay_sv_layers;
    public View selLayer, selView;
    public Button[] but_anim, but_color, but_layer;
    private Button but_alpha, but_scroll, but_copy, but_cut;
    private TextView text_clear, text_move, text_copy, text_remove;
    private LinearLayout.LayoutParams layoutParams;
    public ImageView cursor, touch;
    private RelativeLayout frame;
    public Drawable[] btm_layer;
    private boolean manage = false, move = false;
    private int[] mg_pos;
    private int mg_number = 0;
    public int MAX_ANIMS = 0;
    private Bitmap drw_alpha;
    public Bitmap[] frames;
    private AsyncTask loading;
    public static Resources resources;
    Handler mHandler = new Handler() {
        
        @Override
        public void handleMessage(final Message msg) {
            
            if (msg.what == 1000) Global.get().refreshAll();
        }
    };
    
    public void selectBut(int num, View secView, boolean no_load) {
        
        // Button ids are offset by a per-group base: colors 0xCCCC0000, anims 0xFFFF0000, layers 0xAAAA0000
        switch (num) {
            case 0:
                if (secView != null) {
                    but_alpha.setBackgroundResource(Global.get().getTheme(2));
                    Global.get().setPadding(but_alpha);
                    for(Button but : but_color){
                        if (but != null) {
                            but.setBackgroundResource(Global.get().getTheme(2));
                            Global.get().setPadding(but);
                        }
                    }
                    secView.setBackgroundResource(R.drawable.but_select_back);
                    Global.get().setPadding(secView);
                    // The id is only taken as a color index when it falls inside the color range;
                    // any other id leaves sel_color unchanged and only the clamp below applies.
                    if (secView.getId() - 0xCCCC0000 != Global.get().sel_color && secView.getId() >= 0xCCCC0000 && secView.getId() < (0xCCCC0000 + 10000))
                        Global.get().sel_color = secView.getId() - 0xCCCC0000;
                    // Clamps the selection after colors were removed, so getColor(-1) never reads
                    // past max_colors.
                    if (Global.get().sel_color >= Global.get().max_colors)
                        Global.get().sel_color = Global.get().max_colors - 1;
                    edit_view.setBrushColor(Global.get().getColor(-1));
                    // A new brush color ends any pending replace or add-color prompt in the view.
                    edit_view.ask_replace_color = false;
                    edit_view.already_add_color = false;
                }
                break;
            case 1:
                if (!manage) {
                    for(Button but : but_anim){
                        if (but != null) {
                            but.setBackgroundResource(Global.get().getTheme(2));
                            setPadding(but);
                        }
                    }
                    secView.setBackgroundResource(R.drawable.but_select_back);
                    setPadding(secView);
                    // Anim ids run from 0xFFFF0000 up to MAX_ANIMS; ids outside that range keep
                    // the current sel_anim.
                    if (secView.getId() - 0xffff0000 != Global.get().sel_anim && secView.getId() >= 0xffff0000 && secView.getId() < (0xffff0000 + MAX_ANIMS))
                        Global.get().sel_anim = secView.getId() - 0xffff0000;
                    if (Global.get().sel_anim >= Global.get().max_anims)
                        Global.get().sel_anim = Global.get().max_anims - 1;
                    setInfo(Global.get().sel_anim);
                    // A new sample load starts only when checkLoad found a running one and
                    // cancelled it; if none was running, nothing is reloaded here.
                    if (!no_load && checkLoad()) loading = new loadSamples().execute();
                } else {
                    // In manage mode a tap toggles the button in the multi-selection instead of
                    // switching frames, and any pending move is dropped.
                    move = false;
                    if (secView != null) {
                        togglePos(secView);
                        if (secView.getId() - 0xffff0000 != Global.get().sel_anim)
                            Global.get().sel_anim = secView.getId() - 0xffff0000;
                    } else {
                        if (Global.get().sel_anim >= Global.get().max_anims) {
                            Global.get().sel_anim = Global.get().max_anims - 1;
                        }
                    }
                    // Repaints every anim button: with no tapped view and nothing marked all are
                    // plain, otherwise buttons listed in mg_pos get the selected background.
                    for (int i = 0; i < Global.get().max_anims; i++) {
                        if (secView == null && mg_number <= 0) {
                            // Buttons may not be built yet, so a null entry is skipped by catching
                            // the NullPointerException.
                            try {
                                but_anim[i].setBackgroundResource(Global.get().getTheme(2));
                                setPadding(but_anim[i]);
                            } catch (NullPointerException e) {
                            }
                        } else {
                            boolean isChanged = false;
                            for (int j = 0; j < mg_number; j++)
                                if (mg_pos[j] == i) isChanged = true;
                            try {
                                if (isChanged) {
                                    but_anim[i].setBackgroundResource(R.drawable.but_select_back);
                                } else {
                                    but_anim[i].setBackgroundResource(Global.get().getTheme(2));
                                }
                                setPadding(but_anim[i]);
                            } catch (NullPointerException e) {
                            }
                        }
                    }
                    // Clear and copy need at least one marked frame; move and remove are also
                    // disabled when every frame is marked, so at least one frame always stays
                    // unmarked.
                    boolean isNull = mg_number == 0;
                    boolean isAll = mg_number == Global.get().max_anims;
                    Drawable d = getResources().getDrawable(R.drawable.ic_clear);
                    text_clear.setTextColor(isNull ? getResources().getColor(R.color.mark_color) : getResources().getColor(Global.get().getTheme(4)));
                    text_clear.setCompoundDrawablesRelativeWithIntrinsicBounds(isNull ? Global.get().getIconMarkTheme(d) : Global.get().getIconTheme(d), null, null, null);
                    d = getResources().getDrawable(R.drawable.ic_move);
                    text_move.setTextColor(isNull || isAll ? getResources().getColor(R.color.mark_color) : getResources().getColor(Global.get().getTheme(4)));
                    text_move.setCompoundDrawablesRelativeWithIntrinsicBounds(isNull || isAll ? Global.get().getIconMarkTheme(d) : Global.get().getIconTheme(d), null, null, null);
                    d = getResources().getDrawable(R.drawable.ic_copy);
                    text_copy.setTextColor(isNull ? getResources().getColor(R.color.mark_color) : getResources().getColor(Global.get().getTheme(4)));
                    text_copy.setCompoundDrawablesRelativeWithIntrinsicBounds(isNull ? Global.get().getIconMarkTheme(d) : Global.get().getIconTheme(d), null, null, null);
                    d = getResources().getDrawable(R.drawable.ic_delete);
                    text_remove.setTextColor(isNull || isAll ? getResources().getColor(R.color.mark_color) : getResources().getColor(Global.get().getTheme(4)));
                    text_remove.setCompoundDrawablesRelativeWithIntrinsicBounds(isNull || isAll ? Global.get().getIconMarkTheme(d) : Global.get().getIconTheme(d), null, null, null);
                }
                // selView is assigned in both modes, so it can become null when manage mode
                // repaints without a tapped view.
                selView = secView;
                break;
            case 2:
                for(Button but : but_layer){
                    if (but != null) {
                        but.setBackgroundResource(Global.get().getTheme(2));
                        setPadding(but);
                    }
                }
                secView.setBackgroundResource(R.drawable.but_select_back);
                setPadding(secView);
                // Layer ids are bounded by MAX_ANIMS, the same size used for the but_layer array.
                if (secView.getId() - 0xAAAA0000 != Global.get().sel_layer && secView.getId() >= 0xAAAA0000 && secView.getId() < (0xAAAA0000 + MAX_ANIMS))
                    Global.get().sel_layer = secView.getId() - 0xAAAA0000;
                if (Global.get().sel_layer >= Global.get().max_layers)
                    Global.get().sel_layer = Global.get().max_layers - 1;
                // Unnamed layers show a zero-filled index, e.g. layer 3 formatted through
                // fillZeros.
                String name = Global.get().layer_name[Global.get().sel_layer];
                if (name == null) {
                    setInfo(String.format(getString(R.string.layer), Global.get().fillZeros(Global.get().sel_layer)));
                } else {
                    setInfo(name);
                }
                selLayer = secView;
                break;
        }
    }
    
    public void saveScale() {
        
        Global.get().scrollX = edit_view.targetX;
        Global.get().scrollY = edit_view.targetY;
        Global.get().scale = edit_view.checkScale(edit_view.targetScale, false);
    }
    
    public void loadFrame() {
        loadFrame(false);
    }
    
    /**
     * With reload true the layer strip is not rebuilt; only the anim and layer indices are clamped
     * to the current counts.
     */
    public void loadFrame(boolean reload) {
        
        if (!reload) loadLayers();
        else {
            if (Global.get().sel_anim >= Global.get().max_anims)
                Global.get().sel_anim = Global.get().max_anims - 1;
            if (Global.get().sel_layer >= Global.get().max_layers)
                Global.get().sel_layer = Global.get().max_layers - 1;
        }
        showLayers();
        // In manage mode only the layer strip is refreshed; the bitmap, scroll state and undo
        // buttons are left as they are.
        if (!manage) {
            // With several layers each one has its own temp file named by anim and layer; a single
            // layer uses the frame's "bitmap" file directly.
            if (Global.get().max_layers > 1)
                Global.get().loaded_bitmap = Global.get().loadBitmap(Global.get().getTempFile("layer" + Global.get().fillZeros(Global.get().sel_anim) + Global.get().fillZeros(Global.get().sel_layer)), true);
            else
                Global.get().loaded_bitmap = Global.get().loadBitmap(Global.get().getTempFile("bitmap" + Global.get().fillZeros(Global.get().sel_anim)), true);
            refreshScrollButton();
            edit_view.loadBitmap();
            edit_view.loadPhantom();
            setUndoBut();
        }
    }
    
    public void loadLayers() {
        
        // The strip is rebuilt only when the layer count changed; otherwise existing buttons are
        // reused and only refreshed.
        if (lay_sv_layers.getChildCount() != Global.get().max_layers)
            lay_sv_layers.removeAllViews();
        if (lay_sv_layers.getChildCount() == 0) {
            if (but_layer == null) {
                // but_layer is sized once to MAX_ANIMS, so max_layers must not exceed that value
                // or the index below fails.
                if (MAX_ANIMS == 0) MAX_ANIMS = Global.get().getMaxAnims();
                but_layer = new Button[MAX_ANIMS];
            }
            for (int i = 0; i < Global.get().max_layers; i++) {
                Button btn = getAnimButton();
                // Each button is inserted at position 0, so the strip shows layers in reverse; the
                // child for layer i is at max_layers - 1 - i.
                lay_sv_layers.addView(btn, 0, this.layoutParams);
                btn.setId(0xAAAA0000 + i);
                but_layer[i] = btn;
                if (i == Global.get().sel_layer) {
                    selLayer = btn;
                    btn.setBackgroundResource(R.drawable.but_select_back);
                    Global.get().setPadding(btn);
                }
            }
        }
        // Ensures layer 0 exists before thumbnails are read, so a frame saved with one layer shows
        // its image in the first layer.
        createFirstLayer(Global.get().sel_anim);
        for (int i = 0; i < Global.get().max_layers; i++) {
            Drawable ic_lay = null;
            // Blend mode icons override the alpha icon; modes 5 to 8 all show the hidden-layer
            // icon.
            if (Global.get().layer_alpha[i] < 100) ic_lay = resources.getDrawable(R.drawable.ic_lay_alpha);
            switch (Global.get().layer_mode[i]) {
                case 1:
                    ic_lay = resources.getDrawable(R.drawable.ic_bm_lighten_lay);
                    break;
                case 2:
                    ic_lay = resources.getDrawable(R.drawable.ic_bm_darken_lay);
                    break;
                case 3:
                    ic_lay = resources.getDrawable(R.drawable.ic_bm_multiply_lay);
                    break;
                case 4:
                    ic_lay = resources.getDrawable(R.drawable.ic_bm_add_lay);
                    break;
                case 5:
                case 6:
                case 7:
                case 8:
                    ic_lay = resources.getDrawable(R.drawable.ic_hide_lay);
                    break;
            }
            if (i == Global.get().sel_layer) {
                selLayer = but_layer[i];
                selLayer.setBackgroundResource(R.drawable.but_select_back);
                setPadding(selLayer);
    
            } else {
                but_layer[i].setBackgroundResource(Global.get().getTheme(2));
                setPadding(but_layer[i]);
            }
            
            // A thumbnail that fails to load is skipped without an error so the remaining layers
            // still refresh.
            try {
                File f;
                if (Global.get().max_layers > 1)
                    f = Global.get().getTempFile("layer" + Global.get().fillZeros(Global.get().sel_anim) + Global.get().fillZeros(i));
                else f = Global.get().getTempFile("bitmap" + Global.get().fillZeros(Global.get().sel_anim));
    
                if (f.exists()) {
                    btm_layer[i] = Global.get().getFrameSample(f);
                } else {
                    btm_layer[i] = null;
                }
                Button btn = (Button) lay_sv_layers.getChildAt(Global.get().max_layers - 1 - i);
                btn.setCompoundDrawablesWithIntrinsicBounds(null, btm_layer[i], null, ic_lay);
            } catch (Exception e) {
            }
        }
    }
    
    public void createFirstLayer(int curAnim) {
        
        // Runs only for multi-layer frames and only when no layer file exists yet; then the single
        // "bitmap" file is copied to layer 0, and a copy failure is reported on the info bar.
        if (Global.get().max_layers > 1) {
            int i, c = 0;
            for (i = 0; i < Global.get().max_layers; i++)
                if (Global.get().getTempFile("layer" + Global.get().fillZeros(curAnim) + Global.get().fillZeros(i)).exists()) c++;
            if (c == 0) {
                File f0 = Global.get().getTempFile("bitmap" + Global.get().fillZeros(curAnim));
                File f1 = Global.get().getTempFile("layer" + Global.get().fillZeros(curAnim) + Global.get().fillZeros(0));
                try {
                    Global.get().fileCopy(f0, f1);
                } catch (IOException e) {
                    InfoBar.create(R.string.error_28, 0);
                }
            }
        }
    }
    
    public void refreshBackgroundColor() {
        
        Drawable d;
        switch (Global.get().conf_back_color) {
            default:
                d = resources.getDrawable(R.drawable.color_alpha);
                frame.setBackgroundResource(R.drawable.back_alpha);
                break;
            case 1:
                d = resources.getDrawable(R.drawable.color_alpha_2);
                frame.setBackgroundResource(R.drawable.back_alpha_2);
                break;
            case 2:
                d = resources.getDrawable(R.drawable.color_alpha_3);
                frame.setBackgroundResource(R.drawable.back_alpha_3);
                break;
        }
        // The checkerboard bitmap is stored before the color strip is cleared, because the delayed
        // buildColor run draws the swatches again.
        drw_alpha = Global.get().drawableToBitmap(d);
        lay_sv_colors.removeAllViews();
        // The rebuild is posted with a short delay so it runs after the current layout pass.
        mHandler.postDelayed(buildColor, 10);
    }
    
    private void setPadding(View view) {
        
        // Horizontal padding centres the thumbnail in the button, e.g. button 80 and anim 60 give
        // 10 on each side.
        int dp = (int) ((Global.get().button_width - Global.get().anim_width) / 2f);
        float density = (float) Global.get().image_height / (float) Global.get().image_width;
        // Extra top padding centres wide images vertically
        int dp_top = 0;
        if (Global.get().image_height < Global.get().image_width) {
            // For a 2:1 wide image density is 0.5, so with anim_width 60 the top padding grows by
            // 60 * 0.5 / 2 = 15.
            dp_top = (int) (Global.get().anim_width * (1 - density) / 2f);
        }
        view.setPadding(dp, dp + dp_top, dp, 0);
    }
    
    /**
     * Returns true only when a running load was cancelled; callers use that to decide whether to
     * start a new load.
     */
    public boolean checkLoad() {
        
        if (loading != null && loading.getStatus() == AsyncTask.Status.RUNNING) {
            loading.cancel(true);
            return true;
        } else return false;
    }
    
    public void makeFrames() {
        
        if (frames == null) frames = Global.get().getFrames();
        if (frames != null) {
            for (int i = 0; i < Global.get().max_anims; i++) {
                if (frames[i] != null) {
                    frames[i].prepareToDraw();
                }
            }
        }
    }
    
    public void refreshScrollButton() {
        
        but_scroll
                .setBackgroundResource(edit_view.easyScroll ? R.drawable.but_select_back : Global.get().getTheme(2));
        Global.get().setPadding(but_scroll);
        if (edit_view.easyScroll && Global.get().conf_scroll_mode > 0) {
            cursor.setVisibility(View.VISIBLE);
            touch.setVisibility(View.VISIBLE);
            touch.setImageDrawable(resources.getDrawable(R.drawable.touch));
        } else {
            cursor.setVisibility(View.GONE);
            touch.setVisibility(View.GONE);
        }
        // Changing scroll mode clears the active tool and moves the last brush point to -1000 so
        // the next stroke does not join the old one.
        edit_view.clearTool(true);
        edit_view.brashXold = -1000;
        edit_view.brashYold = -1000;
    }
    
    public void refreshSelectionButtons(boolean no) {
        
        Drawable d = getResources().getDrawable(R.drawable.ic_cut);
        // When no is false the cut and copy icons are drawn with the mark theme.
        but_cut.setCompoundDrawablesRelativeWithIntrinsicBounds(null, !no ? Global.get().getIconMarkTheme(d) : Global.get().getIconTheme(d), null, null);
        d = getResources().getDrawable(R.drawable.ic_copy);
        but_copy.setCompoundDrawablesRelativeWithIntrinsicBounds(null, !no ? Global.get().getIconMarkTheme(d) : Global.get().getIconTheme(d), null, null);
    }
}
