/*
 * Shows a popup for one of four image edits, chosen by the action code passed to create: image
 * size (0), canvas size (1), rotation (2) or mirroring (3). create inflates the layout, dims the
 * screen behind it, fills the fields from the shared Global state, hides the rows the chosen
 * action doesn't use, and wires one click listener to every toggle and anchor cell. Toggles and
 * the 3x3 anchor grid write straight into Global and redraw their yes/no icons. ok parses the edit
 * fields and checks the request against RAM() and MAX_PX. On success it records an undo step where
 * required, updates Global, starts LoadBar with an action code and dismisses the popup; on failure
 * it shows an InfoBar and leaves the popup open. All state is static, so create must run before
 * ok, rewriteAspect or redrawPos touch the views.
 */
package com.evrazo.lets8bit.art;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.DecimalFormat;

/**
 * Has no instance members; everything is static, so one popup at a time is held here and its views
 * stay reachable from the listeners and from ok after create returns.
 */
public class ResizeBar {

    /**
     * Working copies of size and angle. create loads them from Global, ok overwrites them with the
     * parsed field text, and they are copied back to Global only once the checks pass.
     */
    private static int image_width;
    private static int image_height;
    private static int image_angle;
    /**
     * The current popup. create replaces it on each call unless one is already showing for the
     * same activity, and ok dismisses it on success.
     */
    public static PopupWindow pw = null;
    /**
     * Mode set by create: 0 image size, 1 canvas size, 2 rotation, 3 mirror. Values below 3 mean
     * the popup sits at the top with the keyboard open; ok switches on it to pick the work to do.
     */
    public static int action;
    /**
     * The nine anchor cells, named pos_<row><column>: the first digit becomes pos_y and the second
     * pos_x, so tapping pos_01 sets x=1, y=0.
     */
    private static TextView pos_00,pos_01,pos_02,pos_10,pos_11,pos_12,pos_20,pos_21,pos_22;
    /**
     * Public so ok can read the typed values; edit_width and edit_height are also the source and
     * target of rewriteAspect.
     */
    public static EditText edit_width;
    public static EditText edit_height;
    public static EditText edit_angle;
    /**
     * Builds and shows the popup for mode act, in this order: show the window, dim behind it, fill
     * the fields from Global, hide unused rows, then attach listeners.
     */
    public static void create(int act) {
        // Returns early when a popup is already visible in the current activity, so a repeated
        // call does not stack popups; a popup still held from another activity is replaced.
        if(pw!= null && pw.isShowing() && pw.getContentView().getContext().equals(Global.get().current)) return;
        ResizeBar.action = act;
        final Activity activity = Global.get().current;
        LayoutInflater inf = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The final true makes the window focusable from the start so the edit fields can take
        // keyboard input.
        pw = new PopupWindow(inf.inflate(R.layout.resize_bar, null, false),
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT, true);
        final View popView = pw.getContentView();
        pw.setFocusable(true);
        pw.setBackgroundDrawable(activity.getResources().getDrawable(Global.get().getTheme(1)));
        pw.setAnimationStyle(R.style.AnimationPopup);
        // Modes 0-2 anchor at the top centre and open the keyboard below; mode 3 has no text entry
        // and is centred.
        pw.showAtLocation(popView, (action<3)?Gravity.TOP|Gravity.CENTER_HORIZONTAL:Gravity.CENTER, 0, 0);
        pw.update(0, 0, pw.getWidth(), pw.getHeight());
        // The root view's layout params are the popup window's own params; changing their flags
        // and calling updateViewLayout applies the dim to the already shown window.
        final View container = pw.getContentView().getRootView();
        if(container!=null) {
            WindowManager wm = (WindowManager)activity.getSystemService(Context.WINDOW_SERVICE);
            WindowManager.LayoutParams p = (WindowManager.LayoutParams)container.getLayoutParams();
            // Dimming is added to the popup window's flags. The background
            // behind it is darkened to 70%.
            p.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            p.dimAmount = Global.get().DIM;
            if(wm!=null) wm.updateViewLayout(container, p);
        }
        final InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Only the text-entry modes open the keyboard; the same action<3 test gates hiding it in
        // the click listener.
        if(action<3) imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT,0);

        // Starting from the live Global values makes the fields show the current size and angle.
        image_width = Global.get().image_width;
        image_height = Global.get().image_height;
        image_angle = Global.get().image_angle;
        edit_width = (EditText) popView.findViewById(R.id.edit_width);
        edit_width.setTypeface(Global.get().font);
        edit_width.setText(String.valueOf(image_width));
        edit_width.setNextFocusDownId(R.id.edit_height);
        if(action<3) edit_width.requestFocus();
        edit_height = (EditText) popView.findViewById(R.id.edit_height);
        edit_height.setTypeface(Global.get().font);
        edit_height.setText(String.valueOf(image_height));
        edit_height.setNextFocusDownId(R.id.edit_height);
        edit_width.setLongClickable(false);
        edit_height.setLongClickable(false);
        edit_angle = (EditText) popView.findViewById(R.id.edit_angle);
        edit_angle.setTypeface(Global.get().font);
        edit_angle.setText(String.valueOf(image_angle));
        edit_angle.setNextFocusDownId(R.id.edit_angle);

        LinearLayout lay_size = (LinearLayout) popView.findViewById(R.id.lay_size);
        LinearLayout lay_pos = (LinearLayout) popView.findViewById(R.id.lay_pos);
        LinearLayout lay_rotate = (LinearLayout) popView.findViewById(R.id.lay_rotate);
        LinearLayout lay_mirror = (LinearLayout) popView.findViewById(R.id.lay_mirror);
        ScrollView lay_scroll_pos = (ScrollView) popView.findViewById(R.id.scroll_pos);
        TextView text_title = (TextView) popView.findViewById(R.id.text_title);
        text_title.setTypeface(Global.get().font);
        TextView text_pos = (TextView) popView.findViewById(R.id.text_pos);
        text_pos.setTypeface(Global.get().font);
        TextView text_x = (TextView) popView.findViewById(R.id.text_x);
        text_x.setTypeface(Global.get().font);
        TextView text_deg = (TextView) popView.findViewById(R.id.text_deg);
        text_deg.setTypeface(Global.get().font);
        // These views are final so the click listener below can capture them and redraw their
        // icons.
        final TextView text_ok = (TextView) popView.findViewById(R.id.text_ok);
        final TextView text_clockwise = (TextView) popView.findViewById(R.id.text_clockwise);
        final TextView text_hor = (TextView) popView.findViewById(R.id.text_hor);
        final TextView text_ver = (TextView) popView.findViewById(R.id.text_ver);
        pos_00 = (TextView) popView.findViewById(R.id.pos_00);
        pos_01 = (TextView) popView.findViewById(R.id.pos_01);
        pos_02 = (TextView) popView.findViewById(R.id.pos_02);
        pos_10 = (TextView) popView.findViewById(R.id.pos_10);
        pos_11 = (TextView) popView.findViewById(R.id.pos_11);
        pos_12 = (TextView) popView.findViewById(R.id.pos_12);
        pos_20 = (TextView) popView.findViewById(R.id.pos_20);
        pos_21 = (TextView) popView.findViewById(R.id.pos_21);
        pos_22 = (TextView) popView.findViewById(R.id.pos_22);
        text_ok.setTypeface(Global.get().font);
        text_clockwise.setTypeface(Global.get().font);
        text_hor.setTypeface(Global.get().font);
        text_ver.setTypeface(Global.get().font);
        pos_00.setTypeface(Global.get().font);
        pos_01.setTypeface(Global.get().font);
        pos_02.setTypeface(Global.get().font);
        pos_10.setTypeface(Global.get().font);
        pos_11.setTypeface(Global.get().font);
        pos_12.setTypeface(Global.get().font);
        pos_20.setTypeface(Global.get().font);
        pos_21.setTypeface(Global.get().font);
        pos_22.setTypeface(Global.get().font);

        // Each toggle shows ic_yes or ic_no at its right edge to reflect the Global flag it
        // controls; the click handler redraws the icon after flipping the flag.
        text_clockwise.setCompoundDrawablesWithIntrinsicBounds(null, null, Global.get().clockwise?activity.getResources().getDrawable(R.drawable.ic_yes):activity.getResources().getDrawable(R.drawable.ic_no), null);
        text_hor.setCompoundDrawablesWithIntrinsicBounds(null, null, Global.get().mirror_hor?activity.getResources().getDrawable(R.drawable.ic_yes):activity.getResources().getDrawable(R.drawable.ic_no), null);
        text_ver.setCompoundDrawablesWithIntrinsicBounds(null, null, Global.get().mirror_ver?activity.getResources().getDrawable(R.drawable.ic_yes):activity.getResources().getDrawable(R.drawable.ic_no), null);
        // Marks the anchor cell that matches the stored pos_x and pos_y before any tap.
        redrawPos();

        final TextView text_aspect = (TextView) popView.findViewById(R.id.text_aspect);
        text_aspect.setTypeface(Global.get().font);
        text_aspect.setCompoundDrawablesWithIntrinsicBounds(null, null, Global.get().conf_aspect?activity.getResources().getDrawable(R.drawable.ic_yes):activity.getResources().getDrawable(R.drawable.ic_no), null);

        final TextView text_all = (TextView) popView.findViewById(R.id.text_all);
        text_all.setTypeface(Global.get().font);
        final TextView text_reframe = (TextView) popView.findViewById(R.id.text_reframe);
        text_reframe.setTypeface(Global.get().font);
        text_reframe.setCompoundDrawablesWithIntrinsicBounds(null, null, Global.get().conf_reframe?activity.getResources().getDrawable(R.drawable.ic_yes):activity.getResources().getDrawable(R.drawable.ic_no), null);

        // Mode 0 keeps only the size row; mode 1 also keeps the anchor grid; mode 2 keeps only
        // rotation; mode 3 keeps only the mirror toggles. Modes 2 and 3 hide the aspect toggle and
        // show the current all-frames state.
        switch(action) {
            case 0:
                text_title.setText(R.string.set_image_size);
                lay_pos.setVisibility(View.GONE);
                lay_scroll_pos.setVisibility(View.GONE);
                lay_rotate.setVisibility(View.GONE);
                lay_mirror.setVisibility(View.GONE);
                text_all.setClickable(false);
                break;
            case 1:
                text_title.setText(R.string.set_canvas_size);
                lay_rotate.setVisibility(View.GONE);
                lay_mirror.setVisibility(View.GONE);
                text_all.setClickable(false);
                break;
            case 2:
                text_title.setText(R.string.set_image_rotation);
                lay_size.setVisibility(View.GONE);
                lay_pos.setVisibility(View.GONE);
                lay_scroll_pos.setVisibility(View.GONE);
                lay_mirror.setVisibility(View.GONE);
                text_aspect.setVisibility(View.GONE);
                text_all.setCompoundDrawablesWithIntrinsicBounds(null, null, Global.get().getIconTheme(Global.get().conf_all_frames?activity.getResources().getDrawable(R.drawable.ic_yes):activity.getResources().getDrawable(R.drawable.ic_no)), null);
                break;
            case 3:
                text_title.setText(R.string.set_image_mirror);
                lay_size.setVisibility(View.GONE);
                lay_pos.setVisibility(View.GONE);
                lay_scroll_pos.setVisibility(View.GONE);
                lay_rotate.setVisibility(View.GONE);
                text_aspect.setVisibility(View.GONE);
                text_all.setCompoundDrawablesWithIntrinsicBounds(null, null, Global.get().getIconTheme(Global.get().conf_all_frames?activity.getResources().getDrawable(R.drawable.ic_yes):activity.getResources().getDrawable(R.drawable.ic_no)), null);
                break;
        }

        Global.get().setTextTheme(new TextView[]{text_clockwise,text_hor,text_ver,text_aspect,text_all,text_reframe});
        // Overrides the setClickable(false) of modes 0 and 1, so text_all answers taps in every
        // mode; in those two modes the handler replies with error_40 instead of flipping
        // conf_all_frames.
        text_all.setClickable(true);

        // Serves both size fields. Whichever field changed, it calls rewriteAspect, which decides
        // from focus which field to rewrite.
        class CustomTextWatcher implements TextWatcher
        {
            CustomTextWatcher(EditText e)
            {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                // setText in rewriteAspect fires the other field's watcher once more; that second
                // pass computes the same value and stops at the equality check, so the echo ends
                // there.
                rewriteAspect();
            }
        }

        edit_width.addTextChangedListener(new CustomTextWatcher(edit_width));
        edit_height.addTextChangedListener(new CustomTextWatcher(edit_height));

        // One listener serves every tappable view and dispatches on the view id.
        View.OnClickListener clickListener = new View.OnClickListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onClick(View v) {
                // In text-entry modes any tap closes the keyboard first.
                if(action<3) imm.hideSoftInputFromWindow(popView.getWindowToken(),0);
                switch(v.getId()) {
                    // saveConf runs before ok, whatever ok then decides.
                    case R.id.text_ok: { Global.get().saveConf(); ok(activity); }break;
                    case R.id.text_clockwise: {
                        Global.get().clockwise = !Global.get().clockwise;
                        text_clockwise.setCompoundDrawablesWithIntrinsicBounds(null, null, Global.get().getIconTheme(Global.get().clockwise?activity.getResources().getDrawable(R.drawable.ic_yes):activity.getResources().getDrawable(R.drawable.ic_no)), null);
                    }break;
                    case R.id.text_hor: {
                        Global.get().mirror_hor = !Global.get().mirror_hor;
                        text_hor.setCompoundDrawablesWithIntrinsicBounds(null, null, Global.get().getIconTheme(Global.get().mirror_hor?activity.getResources().getDrawable(R.drawable.ic_yes):activity.getResources().getDrawable(R.drawable.ic_no)), null);
                    }break;
                    case R.id.text_ver: {
                        Global.get().mirror_ver = !Global.get().mirror_ver;
                        text_ver.setCompoundDrawablesWithIntrinsicBounds(null, null, Global.get().getIconTheme(Global.get().mirror_ver?activity.getResources().getDrawable(R.drawable.ic_yes):activity.getResources().getDrawable(R.drawable.ic_no)), null);
                    }break;
                    // Each anchor tap sets pos_x to the cell's column and pos_y to its row, then
                    // redraws so exactly one cell shows ic_yes.
                    case R.id.pos_00: {
                        Global.get().pos_x = 0;
                        Global.get().pos_y = 0;
                        redrawPos();
                    }break;
                    case R.id.pos_01: {
                        Global.get().pos_x = 1;
                        Global.get().pos_y = 0;
                        redrawPos();
                    }break;
                    case R.id.pos_02: {
                        Global.get().pos_x = 2;
                        Global.get().pos_y = 0;
                        redrawPos();
                    }break;
                    case R.id.pos_10: {
                        Global.get().pos_x = 0;
                        Global.get().pos_y = 1;
                        redrawPos();
                    }break;
                    case R.id.pos_11: {
                        Global.get().pos_x = 1;
                        Global.get().pos_y = 1;
                        redrawPos();
                    }break;
                    case R.id.pos_12: {
                        Global.get().pos_x = 2;
                        Global.get().pos_y = 1;
                        redrawPos();
                    }break;
                    case R.id.pos_20: {
                        Global.get().pos_x = 0;
                        Global.get().pos_y = 2;
                        redrawPos();
                    }break;
                    case R.id.pos_21: {
                        Global.get().pos_x = 1;
                        Global.get().pos_y = 2;
                        redrawPos();
                    }break;
                    case R.id.pos_22: {
                        Global.get().pos_x = 2;
                        Global.get().pos_y = 2;
                        redrawPos();
                    }break;
                    // Turning aspect on immediately rewrites the unfocused field to match; turning
                    // it off makes rewriteAspect do nothing.
                    case R.id.text_aspect: {
                        Global.get().conf_aspect = !Global.get().conf_aspect;
                        text_aspect.setCompoundDrawablesWithIntrinsicBounds(null, null, Global.get().getIconTheme(Global.get().conf_aspect ?activity.getResources().getDrawable(R.drawable.ic_yes):activity.getResources().getDrawable(R.drawable.ic_no)), null);
                        rewriteAspect();
                    }break;
                    // Size modes (0 and 1) reject the toggle with error_40; only rotation and
                    // mirror can apply to all frames.
                    case R.id.text_all: {
                        if(action<2) {
                            InfoBar.create(R.string.error_40, 0);
                            break;
                        }
                        Global.get().conf_all_frames = !Global.get().conf_all_frames;
                        text_all.setCompoundDrawablesWithIntrinsicBounds(null, null, Global.get().getIconTheme(Global.get().conf_all_frames ?activity.getResources().getDrawable(R.drawable.ic_yes):activity.getResources().getDrawable(R.drawable.ic_no)), null);
                        // Only rotation offers reframing, and only while all-frames is on. The row
                        // slides in with the inside animation when turned on and is removed when
                        // turned off.
                        if(action == 2)
                        if(Global.get().conf_all_frames) { text_reframe.setVisibility(View.VISIBLE); text_reframe.startAnimation(Global.get().inside); }
                        else text_reframe.setVisibility(View.GONE);
                    }break;
                    case R.id.text_reframe: {
                        Global.get().conf_reframe = !Global.get().conf_reframe;
                        text_reframe.setCompoundDrawablesWithIntrinsicBounds(null, null, Global.get().getIconTheme(Global.get().conf_reframe ?activity.getResources().getDrawable(R.drawable.ic_yes):activity.getResources().getDrawable(R.drawable.ic_no)), null);
                    }break;
                }
            }
        };
        text_ok.setOnClickListener(clickListener);
        text_clockwise.setOnClickListener(clickListener);
        text_hor.setOnClickListener(clickListener);
        text_ver.setOnClickListener(clickListener);
        pos_00.setOnClickListener(clickListener);
        pos_01.setOnClickListener(clickListener);
        pos_02.setOnClickListener(clickListener);
        pos_10.setOnClickListener(clickListener);
        pos_11.setOnClickListener(clickListener);
        pos_12.setOnClickListener(clickListener);
        pos_20.setOnClickListener(clickListener);
        pos_21.setOnClickListener(clickListener);
        pos_22.setOnClickListener(clickListener);

        Global.get().setTextTheme(new TextView[]{text_ok,edit_width,edit_height,edit_angle});
        Global.get().setTextTheme(new TextView[]{pos_00,pos_01,pos_02,pos_10,pos_11,pos_12,pos_20,pos_21,pos_22});

        // The aspect toggle gets a listener only in the size modes; rotation and mirror hide it.
        if(action<2) text_aspect.setOnClickListener(clickListener);
        text_all.setOnClickListener(clickListener);
        // Reframe starts visible only in rotation mode with all-frames already on; the other modes
        // never show it.
        if(action == 2) {
            text_reframe.setOnClickListener(clickListener);
            text_reframe.setVisibility(Global.get().conf_all_frames ?View.VISIBLE:View.GONE);
        }
        else text_reframe.setVisibility(View.GONE);

        // Pressing Done runs ok directly; returning true consumes the action so the keyboard does
        // not handle Done itself.
        TextView.OnEditorActionListener editorListener = new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if(actionId == EditorInfo.IME_ACTION_DONE) {
                    ok(activity);
                    return true;
                }
                return false;
            }
        };
        // Attached only to the height field; Done in the width or angle field gets the default
        // handling.
        edit_height.setOnEditorActionListener(editorListener);
    }
    /**
     * Validates and applies the values for the current action. Every failure shows an InfoBar and
     * returns with the popup still open; success starts LoadBar where there is work and dismisses
     * pw.
     */
    public static void ok(Activity activity) {
        DecimalFormat format; int max;
        switch(action) {
            case 0:
            // Modes 0 and 1 share the same checks and differ only in the LoadBar code started (14
            // or 15) and the decimal pattern used in the RAM message.
            Log.v("new size", edit_width.getText().toString() + "x" + edit_height.getText().toString());
            try {
                // Empty or non-numeric text, or a number beyond int range, throws
                // NumberFormatException and lands in the catch below with error_11.
                image_width = Integer.parseInt(edit_width.getText().toString());
                image_height = Integer.parseInt(edit_height.getText().toString());
                long ram = Global.get().RAM();
                // Rejects zero or negative sizes, and sizes whose pixel count times the larger of
                // max_anims and max_layers times 4 exceeds ram. The long casts keep the product
                // from overflowing int. Example: 1000x1000 with max_anims 8 and max_layers 3 gives
                // 1,000,000*8*4 = 32,000,000, compared with ram.
                if (image_width <= 0 || image_height <= 0 || ((long) image_width * (long) image_height) * (long) Math.max(Global.get().max_anims, Global.get().max_layers) * 4L > ram) {
                    Log.e("image create", "Image size must be greater than 0 px and less " + String.valueOf(ram / 4L) + " px");
                    DecimalFormat df = new DecimalFormat("0.###");
                    double gb;
                    // The limit in the message is ram/(1024*1024*4), further divided by max_anims
                    // when that is above 1. Example: ram 67,108,864 gives 16, and with max_anims 4
                    // the message shows 4.
                    if(Global.get().max_anims > 1)
                    {
                        gb = ram / (1024 * 1024 * 4D);
                        gb /= Global.get().max_anims;
                        String mbs = df.format(gb);
                        InfoBar.create(String.format(activity.getString(R.string.error_34), mbs, Global.get().max_anims), 0);
                    }
                    else
                    {
                        gb = ram / (1024 * 1024 * 4D);
                        String mbs = df.format(gb);
                        InfoBar.create(String.format(activity.getString(R.string.error_03), mbs), 0);
                    }
                    Global.get().loadConf();
                    return;
                }
                // A second ceiling, MAX_PX, bounds the pixel count apart from RAM. Its message
                // shows max/(1024*1024) with up to two decimals, so 5,242,880 shows 5.
                if (image_width * image_height > (max=Global.get().MAX_PX))
                {
                    format = new DecimalFormat("0.##");
                    double gb = max;
                    gb /= (1024 * 1024D);
                    String mbs = format.format(gb);
                    InfoBar.create(String.format(activity.getString(R.string.error_03), mbs), 0);
                    return;
                }
                // Only a real change takes an undo snapshot, before Global is overwritten, and
                // starts LoadBar; an unchanged size just closes the popup.
                if (image_width != Global.get().image_width || image_height != Global.get().image_height) {
                    Global.get().saveUndoProject();
                    Global.get().image_width = image_width;
                    Global.get().image_height = image_height;
                    LoadBar.create(14);
                }
                pw.dismiss();
                return;
            } catch (NumberFormatException error) {
                Log.e("image create", "Invalid values!");
                InfoBar.create(R.string.error_11, 0);
            }
            // Reached only from the catch; break leaves the popup open for another try.
            Global.get().loadConf();
            break;
            case 1:
            Log.v("new size", edit_width.getText().toString() + "x" + edit_height.getText().toString());
            try {
                image_width = Integer.parseInt(edit_width.getText().toString());
                image_height = Integer.parseInt(edit_height.getText().toString());
                long ram = Global.get().RAM();
                if (image_width <= 0 || image_height <= 0 || ((long) image_width * (long) image_height) * (long) Math.max(Global.get().max_anims, Global.get().max_layers) * 4L > ram) {
                    Log.e("image create", "Image size must be greater than 0 px and less " + String.valueOf(ram / 4L) + " px");
                    DecimalFormat df = new DecimalFormat("0.##");
                    double gb;
                    if(Global.get().max_anims > 1)
                    {
                        gb = ram / (1024 * 1024 * 4D);
                        gb /= Global.get().max_anims;
                        String mbs = df.format(gb);
                        InfoBar.create(String.format(activity.getString(R.string.error_34), mbs, Global.get().max_anims), 0);
                    }
                    else
                    {
                        gb = ram / (1024 * 1024 * 4D);
                        String mbs = df.format(gb);
                        InfoBar.create(String.format(activity.getString(R.string.error_03), mbs), 0);
                    }
                    Global.get().loadConf();
                    return;
                }
                if (image_width * image_height > (max=Global.get().MAX_PX))
                {
                    format = new DecimalFormat("0.##");
                    double gb = max;
                    gb /= (1024 * 1024D);
                    String mbs = format.format(gb);
                    InfoBar.create(String.format(activity.getString(R.string.error_03), mbs), 0);
                    return;
                }
                if (image_width != Global.get().image_width || image_height != Global.get().image_height) {
                    Global.get().saveUndoProject();
                    Global.get().image_width = image_width;
                    Global.get().image_height = image_height;
                    // Same flow as mode 0, with LoadBar code 15 in place of 14.
                    LoadBar.create(15);
                }
                pw.dismiss();
                return;
            } catch (NumberFormatException error) {
                Log.e("image create", "Invalid values!");
                InfoBar.create(R.string.error_11, 0);
            }
            Global.get().loadConf();
            break;
            case 2:
            Log.v("new angle", edit_angle.getText().toString() + " deg");
            try {
                // Angles are whole degrees; empty or non-numeric text goes to the catch.
                image_angle = Integer.parseInt(edit_angle.getText().toString());
                long ram = Global.get().RAM();
                // Accepts 0 through 360 inclusive; anything outside gives error_20.
                if (image_angle < 0 || image_angle > 360) {
                    Log.e("image create", "Image angle must be from 0 to 360 deg");
                    InfoBar.create(R.string.error_20, 0);
                    Global.get().loadConf();
                    return;
                }
                // 0 and 360 mean no rotation, so the popup closes without touching Global or
                // starting LoadBar.
                if (image_angle==0 || image_angle==360) { pw.dismiss(); return; }
                Global.get().image_angle = image_angle;
                // Without all-frames, LoadBar 16 runs and no undo snapshot is taken here; with
                // all-frames but no reframe, LoadBar 23 runs, also without one.
                if(!Global.get().conf_all_frames) { LoadBar.create(16); pw.dismiss(); return; }
                if(!Global.get().conf_reframe) { LoadBar.create(23); pw.dismiss(); return; }
                // The reframe path takes an undo snapshot first, then reframeForRotate changes
                // Global's image_width and image_height; the old sizes are kept to measure the
                // growth.
                Global.get().saveUndoProject();
                int old_width = Global.get().image_width;
                int old_height = Global.get().image_height;
                Global.get().reframeForRotate(Global.get().image_angle);
                // Rejects a non-positive new size, or one whose growth in width times growth in
                // height, times max(max_anims, max_layers) times 4, exceeds ram. Example: 100x100
                // growing to 142x142 checks 42*42*max*4. On failure loadConf and clearTempProject
                // run before returning.
                if (Global.get().image_width <= 0 || Global.get().image_height <= 0 || ((long) (Global.get().image_width - old_width)) * ((long) (Global.get().image_height - old_height)) * (long) Math.max(Global.get().max_anims, Global.get().max_layers) * 4L > ram) {
                    InfoBar.create(R.string.error_38, 0);
                    Global.get().loadConf();
                    Global.get().clearTempProject();
                    return;
                }
                // The new size must also fit MAX_PX; failure runs the same loadConf and
                // clearTempProject calls as above.
                if (Global.get().image_width * Global.get().image_height > (max=Global.get().MAX_PX))
                {
                    format = new DecimalFormat("0.##");
                    double gb = max;
                    gb /= (1024 * 1024D);
                    String mbs = format.format(gb);
                    InfoBar.create(String.format(activity.getString(R.string.error_03), mbs), 0);
                    Global.get().loadConf();
                    Global.get().clearTempProject();
                    return;
                }
                // Both all-frames paths end in LoadBar 23; only this reframe path took an undo
                // snapshot and resized.
                LoadBar.create(23);
                pw.dismiss();
                return;
            } catch (NumberFormatException error) {
                Log.e("image create", "Invalid values!");
                InfoBar.create(R.string.error_11, 0);
            }
            Global.get().loadConf();
            break;
            case 3:
                // Nothing runs when neither flip is set. With all-frames an undo snapshot is taken
                // and LoadBar 24 runs; otherwise LoadBar 17 runs. The popup closes in every case.
                if (Global.get().mirror_hor || Global.get().mirror_ver) {
                    if(!Global.get().conf_all_frames) { LoadBar.create(17); }
                    else { Global.get().saveUndoProject(); LoadBar.create(24); }
                }
                pw.dismiss();
            break;
        }
    }
    /**
     * When conf_aspect is on, keeps the two size fields in the proportions of Global's current
     * image. The focused field is the source: if height has focus, width is recomputed from it;
     * otherwise height is recomputed from width. Results are truncated to int and capped at 9999.
     * Example for a 100x50 image: typing width 200 gives height 50*(200/100) = 100, and typing
     * height 80 gives width 100*(80/50) = 160.
     */
    private static void rewriteAspect() {
        if (Global.get().conf_aspect) {
            try {
                int width_now = 0, height_now = 0;
                width_now = Integer.parseInt(edit_width.getText().toString());
                height_now = Integer.parseInt(edit_height.getText().toString());
                // Skipping setText when the value already matches is what ends the watcher echo.
                if(edit_height.isFocused()) { int wi = (int)Math.min(Global.get().image_width*((float)height_now/(float) Global.get().image_height), 9999F);
                    if(width_now!=wi) edit_width.setText(String.valueOf(wi)); }
                else { int he = (int)Math.min(Global.get().image_height*((float)width_now/(float) Global.get().image_width), 9999F);
                    if(height_now!=he) edit_height.setText(String.valueOf(he)); }
            } catch (Exception e) { e.printStackTrace(); }
        }
    }
    /**
     * Sets ic_yes on the one cell whose column equals pos_x and whose row equals pos_y, and ic_no
     * on the rest; if either value lies outside 0-2, every cell shows ic_no. It uses the views
     * saved by create, so it must not run before create.
     */
    private static void redrawPos() {
        final Activity activity = Global.get().current;
        pos_00.setCompoundDrawablesWithIntrinsicBounds(
                Global.get().getIconTheme(Global.get().pos_x == 0 && Global.get().pos_y == 0 ?
                        activity.getResources().getDrawable(R.drawable.ic_yes) :
                        activity.getResources().getDrawable(R.drawable.ic_no)), null, null, null);
        pos_01.setCompoundDrawablesWithIntrinsicBounds(
                Global.get().getIconTheme(Global.get().pos_x == 1 && Global.get().pos_y == 0 ?
                        activity.getResources().getDrawable(R.drawable.ic_yes) :
                        activity.getResources().getDrawable(R.drawable.ic_no)), null, null, null);
        pos_02.setCompoundDrawablesWithIntrinsicBounds(
                Global.get().getIconTheme(Global.get().pos_x == 2 && Global.get().pos_y == 0 ?
                        activity.getResources().getDrawable(R.drawable.ic_yes) :
                        activity.getResources().getDrawable(R.drawable.ic_no)), null, null, null);
        pos_10.setCompoundDrawablesWithIntrinsicBounds(
                Global.get().getIconTheme(Global.get().pos_x == 0 && Global.get().pos_y == 1 ?
                        activity.getResources().getDrawable(R.drawable.ic_yes) :
                        activity.getResources().getDrawable(R.drawable.ic_no)), null, null, null);
        pos_11.setCompoundDrawablesWithIntrinsicBounds(
                Global.get().getIconTheme(Global.get().pos_x == 1 && Global.get().pos_y == 1 ?
                        activity.getResources().getDrawable(R.drawable.ic_yes) :
                        activity.getResources().getDrawable(R.drawable.ic_no)), null, null, null);
        pos_12.setCompoundDrawablesWithIntrinsicBounds(
                Global.get().getIconTheme(Global.get().pos_x == 2 && Global.get().pos_y == 1 ?
                        activity.getResources().getDrawable(R.drawable.ic_yes) :
                        activity.getResources().getDrawable(R.drawable.ic_no)), null, null, null);
        pos_20.setCompoundDrawablesWithIntrinsicBounds(
                Global.get().getIconTheme(Global.get().pos_x == 0 && Global.get().pos_y == 2 ?
                        activity.getResources().getDrawable(R.drawable.ic_yes) :
                        activity.getResources().getDrawable(R.drawable.ic_no)), null, null, null);
        pos_21.setCompoundDrawablesWithIntrinsicBounds(
                Global.get().getIconTheme(Global.get().pos_x == 1 && Global.get().pos_y == 2 ?
                        activity.getResources().getDrawable(R.drawable.ic_yes) :
                        activity.getResources().getDrawable(R.drawable.ic_no)), null, null, null);
        pos_22.setCompoundDrawablesWithIntrinsicBounds(
                Global.get().getIconTheme(Global.get().pos_x == 2 && Global.get().pos_y == 2 ?
                        activity.getResources().getDrawable(R.drawable.ic_yes) :
                        activity.getResources().getDrawable(R.drawable.ic_no)), null, null, null);
    }
}
