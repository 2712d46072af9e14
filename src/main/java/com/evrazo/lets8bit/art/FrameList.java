/*
 * Shows a centred, dimmed popup menu over the current activity that sets the timing of the
 * selected animation frame and starts frame and canvas actions. create() inflates the layout and
 * keeps the popup in the static pw and the speed label in text_speed. It maps the frame's stored
 * rate onto a 0–24 seek bar and attaches one shared click listener plus a seek bar listener.
 * Moving the bar writes a new rate into Global's anim_rate array and calls setInfo(), which
 * rebuilds the label from that rate, so setInfo() relies on create() having set text_speed first.
 */
package com.evrazo.lets8bit.art;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import java.text.DecimalFormat;

public class FrameList {

    /**
     * Static so the click handlers can dismiss the popup, and so the next create() call can tell
     * whether it is already open.
     */
    public static PopupWindow pw = null;

    /**
     * Written by create() and read by setInfo().
     */
    private static TextView text_speed;

    public static void create() {

        // Returns early when the popup is already showing for the same activity, so repeated calls
        // do not stack popups; a popup left over from another activity is replaced.
        if(pw != null && pw.isShowing() && pw.getContentView().getContext().equals(Global.get().current)) return;

        final Activity parent = Global.get().current;
        LayoutInflater inflater = (LayoutInflater) parent.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        pw = new PopupWindow(inflater.inflate(R.layout.frame_list, null, false), WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, true);
        View container = pw.getContentView();
        pw.setFocusable(true);
        pw.setBackgroundDrawable(parent.getResources().getDrawable(Global.get().getTheme(1)));
        pw.setAnimationStyle(R.style.AnimationPopup);

        // The window must be shown before its root view is attached and its layout params can be
        // changed to dim the screen behind it.
        pw.showAtLocation(container, Gravity.CENTER, 0, 0);
        pw.update(0, 0, pw.getWidth(), pw.getHeight());
        View dialog = pw.getContentView().getRootView();
        if (null != dialog) {
            WindowManager wManager = (WindowManager) parent.getSystemService(Context.WINDOW_SERVICE);
            // The popup's root view carries WindowManager params; adding FLAG_DIM_BEHIND and
            // dimAmount, then calling updateViewLayout, dims the activity behind the menu.
            WindowManager.LayoutParams p = (WindowManager.LayoutParams) dialog.getLayoutParams();
            p.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            p.dimAmount = Global.get().DIM;
            if (null != wManager) {
                wManager.updateViewLayout(dialog, p);
            }
        }

        ((TextView)container.findViewById(R.id.text_title)).setTypeface(Global.get().font);

        text_speed = (TextView)container.findViewById(R.id.text_speed);
        text_speed.setTypeface(Global.get().font);

        final SeekBar seek_speed = (SeekBar)container.findViewById(R.id.seek_speed);
        seek_speed.setMax(24);
        // Maps the rate to bar progress: 10 and above gives rate/5+4 (10→6, 100→24), 6 to 9 gives
        // rate/2+2 (7→5), and 5 or less gives rate-1 (5→4, 1→0).
        seek_speed.setProgress(Global.get().anim_rate[Global.get().sel_anim] >= 10 ? Global.get().anim_rate[Global.get().sel_anim]/5+4 :
                (Global.get().anim_rate[Global.get().sel_anim] > 5 ? Global.get().anim_rate[Global.get().sel_anim]/2+2 : Global.get().anim_rate[Global.get().sel_anim]-1));
        // With one frame or fewer the speed bar gets the disabled look, and its listener below
        // snaps it back.
        if (Global.get().max_anims <= 1) {
            text_speed.setTextColor(Global.get().current.getResources().getColor(R.color.mark_color));
            seek_speed.setProgressDrawable(Global.get().current.getResources().getDrawable(R.drawable.seek_off));
            seek_speed.setThumb(Global.get().current.getResources().getDrawable(R.drawable.thumb_off));
        } else seek_speed.setProgressDrawable(Global.get().current.getResources().getDrawable(Global.get().getTheme(3)));
        // Called after text_speed is assigned, because setInfo() writes to it.
        setInfo();

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Acts only when the host activity is EditAct, which makes the EditAct casts below
                // valid.
                if(parent.getLocalClassName().equals("EditAct")) {
                    switch (view.getId()) {
                        case R.id.text_blank:
                            // New frames are allowed only below the activity's MAX_ANIMS limit,
                            // and the undo state is saved before the load starts; at the limit an
                            // error naming the limit is shown and the popup stays open.
                            if (Global.get().max_anims < ((EditAct) parent).MAX_ANIMS) {
                                Global.get().saveUndoProject();
                                LoadBar.create(25);
                                pw.dismiss();
                            } else
                                InfoBar.create(String.format(parent.getString(R.string.error_26), String.valueOf(((EditAct) parent).MAX_ANIMS)), 0);
                            break;
                        case R.id.text_copy:
                            if (Global.get().max_anims < ((EditAct) parent).MAX_ANIMS) {
                                Global.get().saveUndoProject();
                                LoadBar.create(21);
                                pw.dismiss();
                            } else
                                InfoBar.create(String.format(parent.getString(R.string.error_26), String.valueOf(((EditAct) parent).MAX_ANIMS)), 0);
                            break;
                        case R.id.text_manage:
                            ((EditAct) parent).startManage();
                            ((EditAct) parent).selectBut(1, ((EditAct) parent).selView);
                            pw.dismiss();
                            break;
                        case R.id.text_remove:
                            // Removal is offered only while more than one frame exists.
                            if (Global.get().max_anims > 1) {
                                InfoBar.create(R.string.remove_frames, 25);
                                pw.dismiss();
                            } else
                                InfoBar.create(R.string.error_29, 0);
                            break;
                        case R.id.text_clear:
                            InfoBar.create(R.string.clear_canvas, 13);
                            pw.dismiss();
                            break;
                        case R.id.text_canvas_copy:
                            // Puts the edit view's current bitmap into Global's buffer, which the
                            // paste entry later loads.
                            Global.get().setBuffer(((EditAct) parent).edit_view.bitmap);
                            pw.dismiss();
                            break;
                        case R.id.text_canvas_paste:
                            LoadBar.create(30);
                            pw.dismiss();
                            break;
                    }
                }
            }
        };

        seek_speed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if(seekBar.getId() == R.id.seek_speed) {

                    // With a single frame any drag is undone by resetting progress from the stored
                    // rate, so the rate never changes.
                    if (Global.get().max_anims <= 1) {
                        seek_speed.setProgress(Global.get().anim_rate[Global.get().sel_anim] >= 10 ? Global.get().anim_rate[Global.get().sel_anim]/5+4 :
                                (Global.get().anim_rate[Global.get().sel_anim] > 5 ? Global.get().anim_rate[Global.get().sel_anim]/2+2 : Global.get().anim_rate[Global.get().sel_anim]-1));
                        return;
                    }

                    // Reverses the mapping used when the bar was set up: progress 0–4 gives 1–5,
                    // progress 5 gives 7, and 6–24 gives progress*5-20 (6→10, 24→100), so each
                    // value round-trips; 100 still fits in a byte.
                    Global.get().anim_rate[Global.get().sel_anim] = (byte) (seekBar.getProgress() < 5 ? seekBar.getProgress()+1 : (seekBar.getProgress() < 6 ?
                            seekBar.getProgress()*2-3 : seekBar.getProgress()*5-20));
                    setInfo();

                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The error is shown only when the drag ends, not on every step.
                if (Global.get().max_anims <= 1) {
                    InfoBar.create(R.string.error_46, 0);
                    return;
                }

                // A rate above 10 puts the down icon under the frame's button, below 10 the up
                // icon, and exactly 10 leaves draw null, which clears that icon.
                Drawable draw = null;
                if (Global.get().anim_rate[Global.get().sel_anim] > 10)
                    draw = parent.getResources().getDrawable(R.drawable.ic_time_down);
                else if (Global.get().anim_rate[Global.get().sel_anim] < 10)
                    draw = parent.getResources().getDrawable(R.drawable.ic_time_up);
                ((EditAct)parent).but_anim[Global.get().sel_anim].setCompoundDrawablesWithIntrinsicBounds(null,((EditAct)parent).btm_anim[Global.get().sel_anim],null,draw);
            }
        });

        TextView text_blank = (TextView)container.findViewById(R.id.text_blank);
        text_blank.setTypeface(Global.get().font);
        text_blank.setOnClickListener(listener);

        TextView text_copy = (TextView)container.findViewById(R.id.text_copy);
        text_copy.setTypeface(Global.get().font);
        text_copy.setOnClickListener(listener);

        TextView text_manage = (TextView)container.findViewById(R.id.text_manage);
        text_manage.setTypeface(Global.get().font);
        text_manage.setOnClickListener(listener);

        TextView text_remove = (TextView)container.findViewById(R.id.text_remove);
        text_remove.setTypeface(Global.get().font);

        TextView text_clear = (TextView)container.findViewById(R.id.text_clear);
        text_clear.setTypeface(Global.get().font);
        text_clear.setOnClickListener(listener);

        TextView text_canvas_copy = (TextView)container.findViewById(R.id.text_canvas_copy);
        text_canvas_copy.setTypeface(Global.get().font);
        text_canvas_copy.setOnClickListener(listener);

        TextView text_canvas_paste = (TextView)container.findViewById(R.id.text_canvas_paste);
        text_canvas_paste.setTypeface(Global.get().font);
        text_canvas_paste.setOnClickListener(listener);

        if(Global.get().max_anims <= 1) text_remove.setClickable(false);
        Global.get().setTextTheme(new TextView[]{text_clear, text_blank, text_copy, text_manage, text_remove, text_canvas_copy, text_canvas_paste});
        text_remove.setOnClickListener(listener);

    }

    /**
     * Builds the label from the selected frame's rate, where 10 stands for 1x.
     */
    private static void setInfo() {
        Activity parent = Global.get().current;
        // Rate/10 with at most one decimal, e.g. 25 gives "2.5x".
        String res_speed = new DecimalFormat("0.#").format((float)Global.get().anim_rate[Global.get().sel_anim]/10)+"x";
        // The time offset relative to rate 10, scaled by Global's animation_speed; it is zero at
        // rate 10 and negative below it.
        double res_time = (Global.get().anim_rate[Global.get().sel_anim]-10.0F)/Global.get().animation_speed;
        String pattern;
        // Smaller values keep more decimals; any negative value falls in this first case.
        if (res_time < 0.1) pattern = "0.###";
        else if (res_time < 1) pattern = "0.##";
        else if (res_time < 10) pattern = "0.#";
        else pattern = "0";
        // The parenthetical is left out when the offset is zero; positive values get an explicit
        // "+", while DecimalFormat supplies the "-" for negative ones.
        text_speed.setText(parent.getString(R.string.frame_timing)+" "+res_speed+(res_time != 0 ? " ("+(res_time > 0 ? "+" : "")+
                new DecimalFormat(pattern).format(res_time)+" "+parent.getResources().getString(R.string.sec)+")" : ""));
    }

}
