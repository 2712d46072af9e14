/*
 * Shows a popup color editor whose fields hold one ARGB color in three forms: an eight-digit hex
 * string, decimal alpha, red, green and blue values, and hue, saturation and value, each decimal
 * field paired with a seek bar. create builds the popup over the current activity and wires the
 * listeners; typing and seek bar drags both lead to rewriteColor, which treats the focused field
 * as the source, recomputes the other forms, moves the seek bars and calls refreshColor to update
 * the preview. All state sits in static fields shared by every method, so each call acts on the
 * popup most recently built by create. ok stores the hex value in oldcolor before dismissing, and
 * the dismiss listener previews oldcolor, so closing without ok previews the color the popup
 * opened with.
 */
package com.evrazo.lets8bit.art;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

public class ColorBar {
    /**
     * The one popup instance; create checks it so a second popup is not built while one is already
     * showing in the same activity.
     */
    public static PopupWindow pw;

    /**
     * Rebound to the new popup's views each time create builds one, then read by rewriteColor,
     * refreshColor and ok.
     */
    private static EditText edit_color,edit_a,edit_r,edit_g,edit_b,edit_h,edit_s,edit_v;
    private static SeekBar seek_a,seek_r,seek_g,seek_b,seek_h,seek_s,seek_v;
    private static Bitmap drw_alpha;
    private static Paint paint;
    /**
     * Color passed to refreshColor when the popup closes: set to the starting color in create,
     * replaced by the accepted hex value in ok.
     */
    private static int oldcolor;

    // false while the fields are being rewritten by code, so the text watchers ignore those changes
    private static boolean user=true;

    /**
     * Does nothing when pw is showing inside the current activity; otherwise a new popup replaces
     * pw.
     */
    public static void create() {
        if (!(pw!=null && pw.isShowing() && pw.getContentView().getContext().equals(Global.get().current))) {
            final Activity act = Global.get().current;
            LayoutInflater inflater = (LayoutInflater) act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            pw = new PopupWindow(inflater.inflate(R.layout.color_bar, null, false), ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            final View PopView = pw.getContentView();

            pw.setFocusable(true);
            pw.setBackgroundDrawable(act.getResources().getDrawable(Global.get().getTheme(1)));
            pw.setAnimationStyle(R.style.AnimationPopup);
            pw.showAtLocation(PopView, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, (int) Global.get().panel_width);
            // Keeps the y offset passed to showAtLocation just above, with the popup's own size.
            pw.update(pw.getWidth(), pw.getHeight());

            // The dim flag must be set on the popup's root window view, because that view carries
            // the WindowManager.LayoutParams. The flag is added to the ones the popup window has.
            View container = pw.getContentView().getRootView();
            if (container != null) {
                WindowManager wm = (WindowManager) act.getSystemService(Context.WINDOW_SERVICE);
                WindowManager.LayoutParams p = (WindowManager.LayoutParams) container.getLayoutParams();
                p.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
                p.dimAmount = Global.get().DIM;
                if (wm != null) wm.updateViewLayout(container, p);
            }

            final InputMethodManager imm = (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);

            TextView text_title=(TextView)PopView.findViewById(R.id.text_title);
            text_title.setTypeface(Global.get().font);
            TextView text_diez=(TextView)PopView.findViewById(R.id.text_diez);
            text_diez.setTypeface(Global.get().font);

            TextView text_a=(TextView)PopView.findViewById(R.id.text_a);
            TextView text_r=(TextView)PopView.findViewById(R.id.text_r);
            TextView text_g=(TextView)PopView.findViewById(R.id.text_g);
            TextView text_b=(TextView)PopView.findViewById(R.id.text_b);
            TextView text_h=(TextView)PopView.findViewById(R.id.text_h);
            TextView text_s=(TextView)PopView.findViewById(R.id.text_s);
            TextView text_v=(TextView)PopView.findViewById(R.id.text_v);

            edit_a=(EditText)PopView.findViewById(R.id.edit_a);
            edit_r=(EditText)PopView.findViewById(R.id.edit_r);
            edit_g=(EditText)PopView.findViewById(R.id.edit_g);
            edit_b=(EditText)PopView.findViewById(R.id.edit_b);
            edit_h=(EditText)PopView.findViewById(R.id.edit_h);
            edit_s=(EditText)PopView.findViewById(R.id.edit_s);
            edit_v=(EditText)PopView.findViewById(R.id.edit_v);
            // Focus-down moves to the next field of the RGB or HSV group; edit_b and edit_v point
            // at themselves, so focus stays on the last field of each group.
            edit_a.setNextFocusDownId(R.id.edit_r);
            edit_r.setNextFocusDownId(R.id.edit_g);
            edit_g.setNextFocusDownId(R.id.edit_b);
            edit_b.setNextFocusDownId(R.id.edit_b);
            edit_h.setNextFocusDownId(R.id.edit_s);
            edit_s.setNextFocusDownId(R.id.edit_v);
            edit_v.setNextFocusDownId(R.id.edit_v);

            TextView[] text_views = {text_a,text_r,text_g,text_b,text_h,text_s,text_v};
            EditText[] edit_texts = {edit_a,edit_r,edit_g,edit_b,edit_h,edit_s,edit_v};

            for (int i=0;i<7;i++) {
                text_views[i].setTypeface(Global.get().font);
                edit_texts[i].setTypeface(Global.get().font);
            }

            edit_color =(EditText)PopView.findViewById(R.id.edit_color);
            edit_color.setTypeface(Global.get().font);
            // From ColorAct the hex text is copied from its text_color with the first character
            // dropped.
            if (act.getLocalClassName().equals("ColorAct")) edit_color.setText(((ColorAct)act).text_color.getText().toString().substring(1));
            else {
                // Otherwise the selected palette entry is shown as eight hex digits: 0xFF00FF
                // gives "FF00FF", padded to "00FF00FF".
                String number = Integer.toHexString(Global.get().color[Global.get().sel_color]).toUpperCase();
                while (number.length()<8) number = "0" + number;
                edit_color.setText(number);
            }
            edit_color.setNextFocusDownId(R.id.edit_color);
            // With edit_color focused, the delayed rewriteColor at the end of create is expected
            // to take its hex branch and rebuild the other fields from this text.
            edit_color.requestFocus();

            // The decimal and HSV fields start from this color, which comes from a different call
            // than the hex text above; oldcolor keeps it for the dismiss preview.
            final int color = Global.get().getColor(-1);
            oldcolor = color;
            float[] hsv = new float[3];
            Color.colorToHSV(color, hsv);

            edit_a.setText(String.valueOf(Color.alpha(color)));
            edit_r.setText(String.valueOf(Color.red(color)));
            edit_g.setText(String.valueOf(Color.green(color)));
            edit_b.setText(String.valueOf(Color.blue(color)));
            edit_h.setText(String.valueOf((int)hsv[0]));
            // Saturation and value are shown as whole percentages, truncated: 0.5 gives 50, 0.996
            // gives 99.
            edit_s.setText(String.valueOf((int)(hsv[1]*100)));
            edit_v.setText(String.valueOf((int)(hsv[2]*100)));

            seek_a=(SeekBar)PopView.findViewById(R.id.seek_a);
            seek_r=(SeekBar)PopView.findViewById(R.id.seek_r);
            seek_g=(SeekBar)PopView.findViewById(R.id.seek_g);
            seek_b=(SeekBar)PopView.findViewById(R.id.seek_b);
            seek_h=(SeekBar)PopView.findViewById(R.id.seek_h);
            seek_s=(SeekBar)PopView.findViewById(R.id.seek_s);
            seek_v=(SeekBar)PopView.findViewById(R.id.seek_v);

            seek_a.setProgressDrawable(Global.get().current.getResources().getDrawable(Global.get().getTheme(3)));
            seek_r.setProgressDrawable(Global.get().current.getResources().getDrawable(Global.get().getTheme(3)));
            seek_g.setProgressDrawable(Global.get().current.getResources().getDrawable(Global.get().getTheme(3)));
            seek_b.setProgressDrawable(Global.get().current.getResources().getDrawable(Global.get().getTheme(3)));
            seek_h.setProgressDrawable(Global.get().current.getResources().getDrawable(Global.get().getTheme(3)));
            seek_s.setProgressDrawable(Global.get().current.getResources().getDrawable(Global.get().getTheme(3)));
            seek_v.setProgressDrawable(Global.get().current.getResources().getDrawable(Global.get().getTheme(3)));

            // Ranges match the clamps in rewriteColor: 0 to 255 per ARGB channel, 0 to 360 degrees
            // of hue, 0 to 100 percent for saturation and value.
            seek_a.setMax(255);
            seek_r.setMax(255);
            seek_g.setMax(255);
            seek_b.setMax(255);
            seek_h.setMax(360);
            seek_s.setMax(100);
            seek_v.setMax(100);

            seek_a.setProgress(Color.alpha(color));
            seek_r.setProgress(Color.red(color));
            seek_g.setProgress(Color.green(color));
            seek_b.setProgress(Color.blue(color));
            seek_h.setProgress((int)hsv[0]);
            seek_s.setProgress((int)(hsv[1]*100));
            seek_v.setProgress((int)(hsv[2]*100));

            View.OnClickListener onClick = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (v.getId()) {

                        // The keyboard is hidden first; ok may still leave the popup open when it
                        // only pads a short hex string.
                        case R.id.text_ok:
                            imm.hideSoftInputFromWindow(PopView.getWindowToken(), 0);
                            ok();
                            break;

                    }
                }
            };

            SeekBar.OnSeekBarChangeListener seek_change = new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int changed, boolean fromUser) {
                    // rewriteColor moves the bars with setProgress, which reports fromUser as
                    // false, so this return keeps those updates from writing text back and
                    // looping.
                    if (!fromUser) return;
                    switch (seekBar.getId()) {
                        case R.id.seek_a:
                            edit_a.setText(String.valueOf(changed));
                            break;
                        case R.id.seek_r:
                            edit_r.setText(String.valueOf(changed));
                            break;
                        case R.id.seek_g:
                            edit_g.setText(String.valueOf(changed));
                            break;
                        case R.id.seek_b:
                            edit_b.setText(String.valueOf(changed));
                            break;
                        case R.id.seek_h:
                            edit_h.setText(String.valueOf(changed));
                            break;
                        case R.id.seek_s:
                            edit_s.setText(String.valueOf(changed));
                            break;
                        case R.id.seek_v:
                            edit_v.setText(String.valueOf(changed));
                            break;
                    }
                    // The setText above already fires a text watcher that runs rewriteColor while
                    // user is true; this call runs it once more with the bar's field focused.
                    rewriteColor();
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    // Focusing the matching field makes the focus test in rewriteColor pick the
                    // branch for the dragged bar; alpha has no branch of its own and falls to the
                    // last one.
                    switch (seekBar.getId()) {
                        case R.id.seek_a:
                            edit_a.requestFocus();
                            break;
                        case R.id.seek_r:
                            edit_r.requestFocus();
                            break;
                        case R.id.seek_g:
                            edit_g.requestFocus();
                            break;
                        case R.id.seek_b:
                            edit_b.requestFocus();
                            break;
                        case R.id.seek_h:
                            edit_h.requestFocus();
                            break;
                        case R.id.seek_s:
                            edit_s.requestFocus();
                            break;
                        case R.id.seek_v:
                            edit_v.requestFocus();
                            break;
                    }
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            };

            seek_a.setOnSeekBarChangeListener(seek_change);
            seek_r.setOnSeekBarChangeListener(seek_change);
            seek_g.setOnSeekBarChangeListener(seek_change);
            seek_b.setOnSeekBarChangeListener(seek_change);
            seek_h.setOnSeekBarChangeListener(seek_change);
            seek_s.setOnSeekBarChangeListener(seek_change);
            seek_v.setOnSeekBarChangeListener(seek_change);

            pw.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    // After ok this previews the accepted color, after any other close the color
                    // the popup started with.
                    refreshColor(oldcolor);
                }
            });

            TextView text_ok = (TextView) PopView.findViewById(R.id.text_ok);
            text_ok.setTypeface(Global.get().font);
            text_ok.setOnClickListener(onClick);

            Global.get().setTextTheme(new TextView[]{text_ok, edit_color, edit_a, edit_r, edit_g, edit_b, edit_h, edit_s, edit_v});

            class CustomTextWatcher implements TextWatcher {
                public CustomTextWatcher(EditText e) {
                }

                public void afterTextChanged(Editable s) {
                    // Skipped while rewriteColor is rewriting fields itself, so its own setText
                    // calls do not re-enter it.
                    if (user) rewriteColor();
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }
            }

            // Watchers are attached only after the starting values were written, so those writes
            // run no rewriteColor before drw_alpha exists.
            edit_color.addTextChangedListener(new CustomTextWatcher(edit_color));
            edit_a.addTextChangedListener(new CustomTextWatcher(edit_a));
            edit_r.addTextChangedListener(new CustomTextWatcher(edit_r));
            edit_g.addTextChangedListener(new CustomTextWatcher(edit_g));
            edit_b.addTextChangedListener(new CustomTextWatcher(edit_b));
            edit_h.addTextChangedListener(new CustomTextWatcher(edit_h));
            edit_s.addTextChangedListener(new CustomTextWatcher(edit_s));
            edit_v.addTextChangedListener(new CustomTextWatcher(edit_v));

            class onAct implements TextView.OnEditorActionListener {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // The IME "done" action accepts the color the same way the OK button does.
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        ok();
                        return true;
                    }
                    return false;
                }
            }
            // Only the hex, alpha, blue and value fields accept the IME done action.
            edit_color.setOnEditorActionListener(new onAct());
            edit_a.setOnEditorActionListener(new onAct());
            edit_b.setOnEditorActionListener(new onAct());
            edit_v.setOnEditorActionListener(new onAct());

            Drawable drw_alpha_tmp;
            // conf_back_color picks the checkered backdrop for the preview swatch: 1 and 2 select
            // the other two drawables, any other value the default.
            switch (Global.get().conf_back_color) {
                case 1:
                    drw_alpha_tmp = act.getResources().getDrawable(R.drawable.color_alpha_2);
                    break;
                case 2:
                    drw_alpha_tmp = act.getResources().getDrawable(R.drawable.color_alpha_3);
                    break;
                default:
                    drw_alpha_tmp = act.getResources().getDrawable(R.drawable.color_alpha);
                    break;
            }
            // refreshColor draws the swatch over this bitmap, so it must be set before the first
            // rewriteColor runs.
            drw_alpha = Global.get().drawableToBitmap(drw_alpha_tmp);

            paint = new Paint();
            paint.setAntiAlias(true);
            paint.setDither(true);
            paint.setFilterBitmap(true);

            // Posted to the handler of the thread running create, so the first full sync and
            // preview run after create returns and every field, watcher and bitmap is in place.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    rewriteColor();
                }
            }, 10);
        }
    }

    /**
     * Sets the swatch at the right end of the hex field; inside ColorAct it also refreshes the
     * activity's icon and redraws its color view, which takes Global's current color rather than
     * the color passed here.
     */
    private static void refreshColor(final int color) {
        edit_color.setCompoundDrawablesWithIntrinsicBounds(null, null, Global.get().getDrawableColor(drw_alpha, color), null);
        if (Global.get().current.getLocalClassName().equals("ColorAct")) {
            ((ColorAct) Global.get().current).refreshIcon(color);
            ((ColorAct) Global.get().current).color_view.panel = -1;
            ((ColorAct) Global.get().current).color_view.setColor(Global.get().getColor(-1));
            ((ColorAct) Global.get().current).color_view.redraw();
        }
    }

    /**
     * Accepts the hex text only once it has at least eight digits; a shorter valid string is
     * padded and the popup stays open for a second press.
     */
    public static void ok() {
        Log.v("name", edit_color.getText().toString());
        try {
            // Non-hex text throws here and goes to the catch below; the parsed value is used only
            // on the eight-digit path.
            long parsed = Long.parseLong(edit_color.getText().toString(), 16);
            if (edit_color.getText().toString().length() < 8) {
                // Each setText fires the watcher, so rewriteColor runs on every padding step:
                // "FF0000" becomes "0FF0000", then "00FF0000".
                while (edit_color.getText().toString().length() < 8) {
                    edit_color.setText("0" + edit_color.getText().toString());
                }
            } else {
                // The cast keeps the low 32 bits: "FF00FF00" parses to 4278255360 and becomes
                // -16711936, opaque green.
                oldcolor = (int) parsed;
                // Any activity other than ColorAct is cast to EditAct to update its color icon.
                if (! Global.get().current.getLocalClassName().equals("ColorAct")) ((EditAct) Global.get().current).refreshColorIcon(oldcolor);
                // Dismissing fires the dismiss listener, which previews the oldcolor just stored.
                pw.dismiss();
            }
        } catch (Exception nfe) {
            // Any failure here, including a parse error, shows the error bar and leaves the popup
            // open.
            Log.e("color set", "Color should be set in hex radix");
            InfoBar.create(R.string.error_14,0);
        }
    }

    /**
     * Keeps the hex, ARGB and HSV fields and the seek bars in step, taking the focused field as
     * the source of the color.
     */
    private static void rewriteColor() {
        user=false;
        try {
            // Empty fields become zero with the text selected, so the next keystroke replaces it.
            if (edit_color.getText().length() <=0) {
                edit_color.setText("00000000");
                edit_color.setSelection(0,8);
            }
            if (edit_a.getText().length() <=0) {
                edit_a.setText("0");
                edit_a.setSelection(0,1);
            }
            if (edit_r.getText().length() <=0) {
                edit_r.setText("0");
                edit_r.setSelection(0,1);
            }
            if (edit_g.getText().length() <=0) {
                edit_g.setText("0");
                edit_g.setSelection(0,1);
            }
            if (edit_b.getText().length() <=0) {
                edit_b.setText("0");
                edit_b.setSelection(0,1);
            }
            if (edit_h.getText().length() <=0) {
                edit_h.setText("0");
                edit_h.setSelection(0,1);
            }
            if (edit_s.getText().length() <=0) {
                edit_s.setText("0");
                edit_s.setSelection(0,1);
            }
            if (edit_v.getText().length() <=0) {
                edit_v.setText("0");
                edit_v.setSelection(0,1);
            }

            // Only upper limits are applied; an oversized value is cut to the maximum and
            // selected.
            if (Integer.parseInt(edit_a.getText().toString())>255) {
                edit_a.setText("255");
                edit_a.setSelection(0,3);
            }
            if (Integer.parseInt(edit_r.getText().toString())>255) {
                edit_r.setText("255");
                edit_r.setSelection(0,3);
            }
            if (Integer.parseInt(edit_g.getText().toString())>255) {
                edit_g.setText("255");
                edit_g.setSelection(0,3);
            }
            if (Integer.parseInt(edit_b.getText().toString())>255) {
                edit_b.setText("255");
                edit_b.setSelection(0,3);
            }
            if (Integer.parseInt(edit_h.getText().toString())>360) {
                edit_h.setText("360");
                edit_h.setSelection(0,3);
            }
            if (Integer.parseInt(edit_s.getText().toString())>100) {
                edit_s.setText("100");
                edit_s.setSelection(0,3);
            }
            if (Integer.parseInt(edit_v.getText().toString())>100) {
                edit_v.setText("100");
                edit_v.setSelection(0,3);
            }

            int color;
            float[] hsv = new float[3];

            // Hex is the source: every decimal and HSV field is rebuilt from it.
            if (edit_color.isFocused()==true) {
                color = (int)Long.parseLong(edit_color.getText().toString(),16);
                Color.colorToHSV(color, hsv);
                edit_a.setText(String.valueOf(Color.alpha(color)));
                edit_r.setText(String.valueOf(Color.red(color)));
                edit_g.setText(String.valueOf(Color.green(color)));
                edit_b.setText(String.valueOf(Color.blue(color)));
                edit_h.setText(String.valueOf((int)hsv[0]));
                edit_s.setText(String.valueOf((int)(hsv[1]*100)));
                edit_v.setText(String.valueOf((int)(hsv[2]*100)));
            } else if (edit_r.isFocused()==true || edit_g.isFocused()==true || edit_b.isFocused()==true) {
                color = Color.argb(Integer.parseInt(edit_a.getText().toString()),
                        Integer.parseInt(edit_r.getText().toString()),
                        Integer.parseInt(edit_g.getText().toString()),
                        Integer.parseInt(edit_b.getText().toString()));
                Color.colorToHSV(color, hsv);
                edit_h.setText(String.valueOf((int)hsv[0]));
                edit_s.setText(String.valueOf((int)(hsv[1]*100)));
                edit_v.setText(String.valueOf((int)(hsv[2]*100)));
                // toHexString drops leading zeros, so alpha 0 with r=0x12, g=0x34, b=0x56 gives
                // "123456", padded to "00123456".
                edit_color.setText(Integer.toHexString(color).toUpperCase());
                while (edit_color.getText().toString().length()<8) {
                    edit_color.setText("0" + edit_color.getText().toString());
                }
            } else if (edit_h.isFocused()==true || edit_s.isFocused()==true || edit_v.isFocused()==true) {
                hsv[0] = Float.valueOf(edit_h.getText().toString());
                hsv[1] = Float.valueOf(edit_s.getText().toString())/100;
                hsv[2] = Float.valueOf(edit_v.getText().toString())/100;
                color = Color.HSVToColor(Integer.parseInt(edit_a.getText().toString()), hsv);
                edit_r.setText(String.valueOf(Color.red(color)));
                edit_g.setText(String.valueOf(Color.green(color)));
                edit_b.setText(String.valueOf(Color.blue(color)));
                edit_color.setText(Integer.toHexString(color).toUpperCase());
                while (edit_color.getText().toString().length()<8) {
                    edit_color.setText("0" + edit_color.getText().toString());
                }
            } else {
                // Reached when the alpha field or no field is focused: hue, saturation and value
                // come from the hex text, and the alpha field's value replaces its alpha.
                color = (int)Long.parseLong(edit_color.getText().toString(),16);
                Color.colorToHSV(color, hsv);
                color = Color.HSVToColor(Integer.parseInt(edit_a.getText().toString()), hsv);
                edit_color.setText(Integer.toHexString(color).toUpperCase());
                while (edit_color.getText().toString().length()<8) {
                    edit_color.setText("0" + edit_color.getText().toString());
                }
            }

            // These setProgress calls report fromUser as false, so the seek bar listener ignores
            // them.
            seek_a.setProgress(Color.alpha(color));
            seek_r.setProgress(Color.red(color));
            seek_g.setProgress(Color.green(color));
            seek_b.setProgress(Color.blue(color));
            seek_h.setProgress((int)hsv[0]);
            seek_s.setProgress((int)(hsv[1]*100));
            seek_v.setProgress((int)(hsv[2]*100));

            refreshColor(color);

        } catch (Exception e) {
            // A parse failure ends the pass early, leaving any fields already written as they are
            // and skipping the preview update.
            e.printStackTrace();
        }
        finally {
            // Turns the watchers back on even when parsing failed.
            user=true;
        }
    }

}
