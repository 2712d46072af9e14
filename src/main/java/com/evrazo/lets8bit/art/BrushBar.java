/*
 * Builds and shows a popup of brush settings for the current drawing tool: size, alpha, spray
 * intensity, blend mode, shape and a few toggles. It reads and writes the per-tool arrays in
 * Global, indexed by Global.get().tool. create inflates the layout, positions and dims the popup,
 * loads the controls from stored values, hides what the tool does not use, and wires one click
 * listener and one slider listener to every control. Each edit goes straight into Global, and
 * refreshBM then redraws the blend-mode buttons and the fill and into-selection toggles from that
 * state. The views live in static fields, so refreshBM works only after create has assigned them.
 */
package com.evrazo.lets8bit.art;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Class BrushBar
 * 
 * Manages the brush settings bar
 */
public class BrushBar {

	/**
	 * The single popup instance; create replaces it whenever it builds a new bar, and the
	 * listeners dismiss it.
	 */
	public static PopupWindow pw;

	/**
	 * Built in create. wide carries weight 1 and marks the selected blend-mode button, while norm
	 * has no weight. refreshBM swaps them between buttons, and create checks which button holds
	 * wide.
	 */
	private static LinearLayout.LayoutParams norm, wide;
	/**
	 * Blend-mode buttons for overlay_mode values 0 to 5, in the order normal, overlay, lighten,
	 * darken, multiply, add.
	 */
	private static TextView bm_add, bm_overlay, bm_darken, bm_multiply, bm_lighten, bm_normal;
	/**
	 * Labels kept static because refreshBM or the listeners recolour or relabel them after create
	 * returns.
	 */
	private static TextView text_alpha, text_bm, text_fill, text_into_sel;

	/**
	 * Create the actions bar for draw tools
	 */
	@SuppressLint("InflateParams")
	public static void create() {
		// do nothing if the bar is already open
		if ((pw != null) && pw.isShowing() && (pw.getContentView().getContext().equals(Global.get().current)))
			return;

		// Reached when no popup is showing or the shown one belongs to another activity; a fresh
		// popup then replaces pw.
		final Activity parent = Global.get().current;
		LayoutInflater inflater = (LayoutInflater) parent.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View popupView = inflater.inflate(R.layout.brush_bar, null, false);

		// create layout
		pw = new PopupWindow(popupView, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, true);
		pw.setFocusable(true);
		pw.setBackgroundDrawable(parent.getResources().getDrawable(Global.get().getTheme(1)));
		pw.setAnimationStyle(R.style.AnimationPopup);
		popupView = pw.getContentView();
		// Anchored at the top-left, at x = 2 panel offsets and y = one button size plus 4 panel
		// offsets, which places it below the button row.
		pw.showAtLocation(popupView, Gravity.TOP | Gravity.LEFT, (int) (parent.getResources().getDimension(R.dimen.panel_offset) * 2), (int) (parent.getResources().getDimension(R.dimen.but_size) + parent.getResources().getDimension(
		    R.dimen.panel_offset) * 4));
		pw.update(pw.getWidth(), pw.getHeight());

		// dim the background
		View rootView = pw.getContentView().getRootView();
		if (rootView != null) {
			WindowManager wm = (WindowManager) parent.getSystemService(Context.WINDOW_SERVICE);
			WindowManager.LayoutParams p = (WindowManager.LayoutParams) rootView.getLayoutParams();
			// The dim flag is added to the window flags the popup root already has.
			p.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
			// FLAG_DIM_BEHIND takes effect only with this dim amount, and both reach the window
			// only through updateViewLayout below.
			p.dimAmount = Global.get().DIM;
			if (wm != null) {
				wm.updateViewLayout(rootView, p);
			}
		}

		// get the components
		final LinearLayout lay_size = (LinearLayout) popupView.findViewById(R.id.lay_size);
		final LinearLayout lay_alpha = (LinearLayout) popupView.findViewById(R.id.lay_alpha);
		final LinearLayout lay_intensity = (LinearLayout) popupView.findViewById(R.id.lay_intensity);
		final LinearLayout lay_bm = (LinearLayout) popupView.findViewById(R.id.lay_bm);
		// Both params are square at button_width with equal margins. The weight of 1 lets the
		// selected blend button stretch over the rest of its row.
		wide = new LinearLayout.LayoutParams((int) Global.get().button_width, (int) Global.get().button_width, 1.0f);
		norm = new LinearLayout.LayoutParams((int) Global.get().button_width, (int) Global.get().button_width);
		wide.setMargins((int) Global.get().button_margins, (int) Global.get().button_margins, (int) Global.get().button_margins, (int) Global.get().button_margins);
		norm.setMargins((int) Global.get().button_margins, (int) Global.get().button_margins, (int) Global.get().button_margins, (int) Global.get().button_margins);

		// assign components from resources
		TextView text_title = (TextView) popupView.findViewById(R.id.text_title);
		text_title.setTypeface(Global.get().font);

		final TextView text_size = (TextView) popupView.findViewById(R.id.text_size);
		text_size.setTypeface(Global.get().font);
		text_alpha = (TextView) popupView.findViewById(R.id.text_alpha);
		text_alpha.setTypeface(Global.get().font);
		text_bm = (TextView) popupView.findViewById(R.id.text_bm);
		text_bm.setTypeface(Global.get().font);
		final TextView text_intensity = (TextView) popupView.findViewById(R.id.text_intensity);
		text_intensity.setTypeface(Global.get().font);

		final TextView text_paste = (TextView) popupView.findViewById(R.id.text_paste);
		final TextView text_shape = (TextView) popupView.findViewById(R.id.text_shape);
		text_fill = (TextView) popupView.findViewById(R.id.text_fill);
		text_into_sel = (TextView) popupView.findViewById(R.id.text_into_sel);

		bm_normal = (TextView) popupView.findViewById(R.id.bm_normal);
		bm_overlay = (TextView) popupView.findViewById(R.id.bm_overlay);
		bm_lighten = (TextView) popupView.findViewById(R.id.bm_lighten);
		bm_darken = (TextView) popupView.findViewById(R.id.bm_darken);
		bm_multiply = (TextView) popupView.findViewById(R.id.bm_multiply);
		bm_add = (TextView) popupView.findViewById(R.id.bm_add);

		SeekBar seek_size = (SeekBar) popupView.findViewById(R.id.seek_size);
		SeekBar seek_alpha = (SeekBar) popupView.findViewById(R.id.seek_alpha);
		SeekBar seek_intensity = (SeekBar) popupView.findViewById(R.id.seek_intensity);

		// A max of 999 gives positions 0 to 999, which the curve below treats as thousandths.
		seek_size.setMax(999);
		// map the brush size onto a sine curve for the slider position
		double value = Global.get().brush_size[Global.get().tool] - 1;
		value /= 1000d;
		value = Math.sqrt(value);
		value *= Math.PI / 2;
		value = Math.sin(value);

		// Example: size 251 gives 250/1000 = 0.25, square root 0.5, times pi/2 = 0.785, sine
		// 0.707, so the slider sits near 706. The inverse in onProgressChanged brings that back to
		// about 251.
		value *= 1000;
		// One is subtracted here to match the +1 that the listener adds when it converts back.
		seek_size.setProgress((int) (value - 1));
		text_size.setText(parent.getString(R.string.lines_width) + " " + String.valueOf(Global.get().brush_size[Global.get().tool]) + " px");

		seek_alpha.setMax(100);
		// The slider sits one below the stored alpha, while the label shows the stored value
		// itself; the range is 0 to 100.
		seek_alpha.setProgress(Global.get().brush_alpha[Global.get().tool] - 1);
		text_alpha.setText(parent.getString(R.string.main_alpha) + " " + String.valueOf(Global.get().brush_alpha[Global.get().tool]) + "%");

		seek_intensity.setMax(Global.get().MAX_INTENSITY);
		seek_intensity.setProgress(Global.get().spray_intensity);
		text_intensity.setText(parent.getString(R.string.spray_intensity) + " " + String.valueOf((int) (Global.get().spray_intensity / 100f * 100f))
		    + " %");

		// set the slider theme
		seek_size.setProgressDrawable(Global.get().current.getResources().getDrawable(Global.get().getTheme(3)));
		seek_alpha.setProgressDrawable(Global.get().current.getResources().getDrawable(Global.get().getTheme(3)));
		seek_intensity.setProgressDrawable(Global.get().current.getResources().getDrawable(Global.get().getTheme(3)));

		text_paste.setTypeface(Global.get().font);
		text_fill.setTypeface(Global.get().font);
		text_into_sel.setTypeface(Global.get().font);
		text_shape.setTypeface(Global.get().font);

		bm_normal.setTypeface(Global.get().font);
		bm_overlay.setTypeface(Global.get().font);
		bm_lighten.setTypeface(Global.get().font);
		bm_darken.setTypeface(Global.get().font);
		bm_multiply.setTypeface(Global.get().font);
		bm_add.setTypeface(Global.get().font);

		Drawable d;
		// A true brush_shape shows the square icon and false shows the circle. The icon is themed
		// when conf_color_theme is above 0.
		if (Global.get().brush_shape[Global.get().tool])
			d = parent.getResources().getDrawable(R.drawable.ic_square);
		else
			d = parent.getResources().getDrawable(R.drawable.ic_circle);
		if (Global.get().conf_color_theme > 0)
			d = Global.get().getIconTheme(d);

		text_shape.setCompoundDrawablesWithIntrinsicBounds(null, null, d, null);
		Global.get().setPadding(text_shape);
		Global.get().setTextTheme(new TextView[] { text_paste, text_fill, text_shape, text_into_sel, bm_normal, bm_overlay, bm_lighten, bm_darken, bm_multiply, bm_add });
		// refreshBM needs the static views and the wide and norm params assigned above. It sizes
		// and highlights the blend buttons and sets the fill and into-selection icons from stored
		// state.
		refreshBM();

		// Restrictions apply only to tools other than 4, 5 and 9 with a nonzero mode_brush.
		// mode_brush 1 greys alpha and all six blend modes, and any other nonzero value greys only
		// lighten through add and into-selection.
		if ((Global.get().tool != 4) && (Global.get().tool != 5) && (Global.get().tool != 9) && (Global.get().mode_brush != 0)) {
			if (Global.get().mode_brush == 1) {
				text_bm.setTextColor(parent.getResources().getColor(R.color.mark_color));
				text_alpha.setTextColor(parent.getResources().getColor(R.color.mark_color));
				seek_alpha.setProgressDrawable(Global.get().current.getResources().getDrawable(R.drawable.seek_off));
				seek_alpha.setThumb(Global.get().current.getResources().getDrawable(R.drawable.thumb_off));
				bm_normal.setTextColor(parent.getResources().getColor(R.color.mark_color));
				bm_overlay.setTextColor(parent.getResources().getColor(R.color.mark_color));
				Global.get().setTextTheme(new TextView[] { bm_normal, bm_overlay });
			}

			text_into_sel.setTextColor(parent.getResources().getColor(R.color.mark_color));
			bm_lighten.setTextColor(parent.getResources().getColor(R.color.mark_color));
			bm_darken.setTextColor(parent.getResources().getColor(R.color.mark_color));
			bm_multiply.setTextColor(parent.getResources().getColor(R.color.mark_color));
			bm_add.setTextColor(parent.getResources().getColor(R.color.mark_color));
			Global.get().setTextTheme(new TextView[] { bm_lighten, bm_darken, bm_multiply, bm_add });

			// refreshBM skips its highlight in this locked case. The button holding wide is the
			// selected mode, so here it gets the mark background instead.
			if (Global.get().mode_brush == 1) {
				if (bm_normal.getLayoutParams().equals(wide))
					bm_normal.setBackgroundResource(R.drawable.but_mark_back);
				if (bm_overlay.getLayoutParams().equals(wide))
					bm_overlay.setBackgroundResource(R.drawable.but_mark_back);
				if (bm_lighten.getLayoutParams().equals(wide))
					bm_lighten.setBackgroundResource(R.drawable.but_mark_back);
				if (bm_darken.getLayoutParams().equals(wide))
					bm_darken.setBackgroundResource(R.drawable.but_mark_back);
				if (bm_multiply.getLayoutParams().equals(wide))
					bm_multiply.setBackgroundResource(R.drawable.but_mark_back);
				if (bm_add.getLayoutParams().equals(wide))
					bm_add.setBackgroundResource(R.drawable.but_mark_back);
			}
		}

		// hide components, depending on current tool
		switch (Global.get().tool) {
			// Only tool 5 keeps the paste entry, and only tool 8 keeps the spray intensity row.
			// text_fill is relabelled for each tool's meaning of the toggle. A tool outside 0 to 9
			// keeps every control.
			case 0:
				text_paste.setVisibility(View.GONE);
				lay_intensity.setVisibility(View.GONE);
				text_fill.setText(R.string.dynamic_overlay);
				break;
			case 1:
				text_paste.setVisibility(View.GONE);
				lay_intensity.setVisibility(View.GONE);
				text_fill.setText(R.string.snap_angles);
				break;
			case 2:
				text_shape.setVisibility(View.GONE);
				text_paste.setVisibility(View.GONE);
				lay_intensity.setVisibility(View.GONE);
				lay_size.setVisibility(View.GONE);
				text_into_sel.setVisibility(View.GONE);
				text_fill.setText(R.string.fill_way);
				break;
			case 3:
				text_shape.setVisibility(View.GONE);
				text_paste.setVisibility(View.GONE);
				lay_intensity.setVisibility(View.GONE);
				lay_size.setVisibility(View.GONE);
				text_into_sel.setVisibility(View.GONE);
				text_fill.setText(R.string.apply_all_frames);
				break;
			case 4:
				text_shape.setVisibility(View.GONE);
				text_paste.setVisibility(View.GONE);
				lay_intensity.setVisibility(View.GONE);
				lay_size.setVisibility(View.GONE);
				// Tool 4 also drops the alpha and blend rows, leaving only the fill toggle,
				// labelled drop_back.
				lay_alpha.setVisibility(View.GONE);
				lay_bm.setVisibility(View.GONE);
				text_into_sel.setVisibility(View.GONE);
				text_fill.setText(R.string.drop_back);
				break;
			case 5:
				text_shape.setVisibility(View.GONE);
				lay_size.setVisibility(View.GONE);
				lay_intensity.setVisibility(View.GONE);
				// Tool 5 hides the fill and into-selection toggles but keeps alpha, blend modes
				// and paste.
				text_fill.setVisibility(View.GONE);
				text_into_sel.setVisibility(View.GONE);
				break;
			case 6:
				text_paste.setVisibility(View.GONE);
				lay_intensity.setVisibility(View.GONE);
				break;
			case 7:
				text_shape.setVisibility(View.GONE);
				text_paste.setVisibility(View.GONE);
				lay_intensity.setVisibility(View.GONE);
				break;
			case 8:
				text_paste.setVisibility(View.GONE);
				text_fill.setText(R.string.dynamic_overlay);
				break;
			case 9:
				text_shape.setVisibility(View.GONE);
				text_paste.setVisibility(View.GONE);
				lay_intensity.setVisibility(View.GONE);
				lay_size.setVisibility(View.GONE);
				text_into_sel.setVisibility(View.GONE);
				text_fill.setText(R.string.contiguous);
				break;
		}

		// assign button listener

		OnClickListener click = new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The close button only dismisses; its own case below is empty.
				if (v.getId() == R.id.but)
					pw.dismiss();
				switch (v.getId()) {
					case R.id.but:
						break;
					case R.id.text_fill:
						// Fill toggles freely for any tool except 0 and 8. For those two it
						// toggles only when the blend mode is not normal and mode_brush is not 1,
						// which is the same test refreshBM uses to grey the entry. Otherwise
						// error_48 is shown and nothing changes.
						if (((Global.get().tool != 0) && (Global.get().tool != 8)) || ((Global.get().overlay_mode[Global.get().tool] != 0) && (Global.get().mode_brush != 1))) {
							Global.get().fill_shape[Global.get().tool] = !Global.get().fill_shape[Global.get().tool];
							refreshBM();
						} else
							InfoBar.create(R.string.error_48, 0);
						break;
					case R.id.text_into_sel:
						// Into-selection needs a non-normal blend mode and a mode_brush other than
						// 1. For tools 0 and 8, fill must also be off. These are exactly the cases
						// where refreshBM does not grey the entry.
						if ((((Global.get().tool != 0) && (Global.get().tool != 8)) || !Global.get().fill_shape[Global.get().tool]) && (Global.get().mode_brush != 1) && (Global.get().overlay_mode[Global.get().tool] != 0)) {
							Global.get().brush_into_sel[Global.get().tool] = !Global.get().brush_into_sel[Global.get().tool];
							refreshBM();
						} else
							InfoBar.create(R.string.error_48, 0);
						break;
					case R.id.text_paste:
						((EditAct) Global.get().current).edit_view.checkSelection();
						Global.get().HOME_DIR = Global.get().ANIM_DIR;
						Intent intent;
						try {
							// open the explorer or gallery
							if (Global.get().conf_browser)
								intent = new Intent().setClass(parent, ExplorerAct.class);
							else
								intent = new Intent(Intent.ACTION_GET_CONTENT);
							intent.setType("*/*");
							intent.addCategory(Intent.CATEGORY_OPENABLE);
							// Request code 2 sends the chosen file back through the parent
							// activity's onActivityResult under that code.
							parent.startActivityForResult(intent, 2);
						} catch (ActivityNotFoundException e) {
							// no app takes the get-content request: the built-in explorer opens
							intent = new Intent().setClass(parent, ExplorerAct.class);
							intent.setType("*/*");
							intent.addCategory(Intent.CATEGORY_OPENABLE);
							parent.startActivityForResult(intent, 2);
						}
						// Dismissing after launching the picker also fires the dismiss listener,
						// which clears the edit view's tool.
						pw.dismiss();
						break;
					case R.id.bm_normal:
						// Each blend button refuses a change for tools other than 4, 5 and 9 while
						// mode_brush is 1, the same test that greys them in create. Otherwise it
						// stores its mode index, and refreshBM moves the wide params and the
						// highlight.
						if ((Global.get().tool != 4) && (Global.get().tool != 5) && (Global.get().tool != 9) && (Global.get().mode_brush == 1))
							InfoBar.create(R.string.error_48, 0);
						else {
							Global.get().overlay_mode[Global.get().tool] = 0;
							refreshBM();
						}
						break;
					case R.id.bm_overlay:
						if ((Global.get().tool != 4) && (Global.get().tool != 5) && (Global.get().tool != 9) && (Global.get().mode_brush == 1))
							InfoBar.create(R.string.error_48, 0);
						else {
							Global.get().overlay_mode[Global.get().tool] = 1;
							refreshBM();
						}
						break;
					case R.id.bm_lighten:
						if ((Global.get().tool != 4) && (Global.get().tool != 5) && (Global.get().tool != 9) && (Global.get().mode_brush == 1))
							InfoBar.create(R.string.error_48, 0);
						else {
							Global.get().overlay_mode[Global.get().tool] = 2;
							refreshBM();
						}
						break;
					case R.id.bm_darken:
						if ((Global.get().tool != 4) && (Global.get().tool != 5) && (Global.get().tool != 9) && (Global.get().mode_brush == 1))
							InfoBar.create(R.string.error_48, 0);
						else {
							Global.get().overlay_mode[Global.get().tool] = 3;
							refreshBM();
						}
						break;
					case R.id.bm_multiply:
						if ((Global.get().tool != 4) && (Global.get().tool != 5) && (Global.get().tool != 9) && (Global.get().mode_brush == 1))
							InfoBar.create(R.string.error_48, 0);
						else {
							Global.get().overlay_mode[Global.get().tool] = 4;
							refreshBM();
						}
						break;
					case R.id.bm_add:
						if ((Global.get().tool != 4) && (Global.get().tool != 5) && (Global.get().tool != 9) && (Global.get().mode_brush == 1))
							InfoBar.create(R.string.error_48, 0);
						else {
							Global.get().overlay_mode[Global.get().tool] = 5;
							refreshBM();
						}
						break;
					case R.id.text_shape:
						// Toggles the tool's shape flag and redraws the icon the same way create
						// does.
						Global.get().brush_shape[Global.get().tool] = !Global.get().brush_shape[Global.get().tool];
						Drawable d;
						if (Global.get().brush_shape[Global.get().tool])
							d = parent.getResources().getDrawable(R.drawable.ic_square);
						else
							d = parent.getResources().getDrawable(R.drawable.ic_circle);
						if (Global.get().conf_color_theme > 0)
							d = Global.get().getIconTheme(d);

						text_shape.setCompoundDrawablesWithIntrinsicBounds(null, null, d, null);
						Global.get().setPadding(text_shape);
						break;
				}
			}
		};

		SeekBar.OnSeekBarChangeListener sliderListener = new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Shows error_48 once, when a drag on a locked alpha slider is released;
				// onProgressChanged keeps the slider pinned meanwhile.
				switch (seekBar.getId()) {
					case R.id.seek_alpha:
						if ((Global.get().tool != 4) && (Global.get().tool != 5) && (Global.get().tool != 9) && (Global.get().mode_brush == 1))
							InfoBar.create(R.string.error_48, 0);
						break;
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				switch (seekBar.getId()) {
					case R.id.seek_size:
						// invert the sine curve to get a finer adjustment of small brush sizes
						double value = seekBar.getProgress() + 1d;
						// Example: progress 499 gives 0.5, asin 0.524, times 2/pi 0.333, squared
						// 0.111, times 1000 111.1, so size 112. Half the slider covers sizes up to
						// about 112, which gives finer steps for small brushes.
						value /= 1000d;
						value = Math.asin(value);
						value *= 2;
						value /= Math.PI;
						value = Math.pow(value, 2);

						value *= 1000;

						// Progress 0 yields a value near 0, so the +1 gives size 1. Progress 999
						// gives exactly 1001 before the cap, which limits the size to MAX_BRUSH.
						Global.get().brush_size[Global.get().tool] = Math.min(Global.get().MAX_BRUSH, (int) (value + 1));
						text_size.setText(parent.getString(R.string.lines_width) + " " + String.valueOf(Global.get().brush_size[Global.get().tool]) + " px");
						break;
					case R.id.seek_alpha:
						// When locked, the slider is reset to the stored alpha on every change, so
						// dragging has no effect.
						if ((Global.get().tool != 4) && (Global.get().tool != 5) && (Global.get().tool != 9) && (Global.get().mode_brush == 1))
							seekBar.setProgress(Global.get().brush_alpha[Global.get().tool]);
						else {
							// The new alpha goes into the edit view's brush colour through
							// getColor(-1), and the selection is refreshed so the change shows at
							// once.
							Global.get().brush_alpha[Global.get().tool] = seekBar.getProgress();
							text_alpha.setText(parent.getString(R.string.main_alpha) + " " + String.valueOf(Global.get().brush_alpha[Global.get().tool]) + "%");

							((EditAct) parent).edit_view.setBrushColor(Global.get().getColor(-1));
							((EditAct) parent).edit_view.refreshSelection();
						}
						break;
					case R.id.seek_intensity:
						Global.get().spray_intensity = seekBar.getProgress();
						text_intensity.setText(parent.getString(R.string.spray_intensity) + " " + String.valueOf((int) (Global.get().spray_intensity / 100f * 100f))
						    + "%");
						break;
				}
			}
		};

		// One listener serves every control and dispatches on the view id.
		text_paste.setOnClickListener(click);
		text_fill.setOnClickListener(click);
		text_shape.setOnClickListener(click);
		text_into_sel.setOnClickListener(click);

		bm_normal.setOnClickListener(click);
		bm_overlay.setOnClickListener(click);
		bm_lighten.setOnClickListener(click);
		bm_darken.setOnClickListener(click);
		bm_multiply.setOnClickListener(click);
		bm_add.setOnClickListener(click);

		seek_size.setOnSeekBarChangeListener(sliderListener);
		seek_alpha.setOnSeekBarChangeListener(sliderListener);
		seek_intensity.setOnSeekBarChangeListener(sliderListener);

		// close after clicking
		Button but = (Button) popupView.findViewById(R.id.but);
		but.setOnClickListener(click);
		Global.get().setButTheme(but, false);

		// handle dismission
		pw.setOnDismissListener(new OnDismissListener() {
			// Runs however the popup closes, whether by the close button, by paste or by a touch
			// outside. The cast requires the current activity to be EditAct.
			@Override
			public void onDismiss() {
				((EditAct) Global.get().current).edit_view.clearTool(false);
			}
		});
	}

	/**
	 * Refresh the blend mode bar and the fill and selection toggles
	 */
	private static void refreshBM() {
		// adjust weight for current blend mode
		bm_normal.setLayoutParams(Global.get().overlay_mode[Global.get().tool] == 0 ? wide : norm);
		bm_overlay.setLayoutParams(Global.get().overlay_mode[Global.get().tool] == 1 ? wide : norm);
		bm_lighten.setLayoutParams(Global.get().overlay_mode[Global.get().tool] == 2 ? wide : norm);
		bm_darken.setLayoutParams(Global.get().overlay_mode[Global.get().tool] == 3 ? wide : norm);
		bm_multiply.setLayoutParams(Global.get().overlay_mode[Global.get().tool] == 4 ? wide : norm);
		bm_add.setLayoutParams(Global.get().overlay_mode[Global.get().tool] == 5 ? wide : norm);

		// highlight the selected blend mode where blend modes are available
		if ((Global.get().mode_brush == 0) || (Global.get().tool == 4) || (Global.get().tool == 5) || (Global.get().tool == 9)) {
			// Highlights the selected blend button only when blend modes are editable. When they
			// are locked, create gives the selected button the mark background instead.
			bm_normal.setBackgroundResource(Global.get().overlay_mode[Global.get().tool] == 0 ? R.drawable.but_select_back : Global.get().getTheme(2));
			bm_overlay.setBackgroundResource(Global.get().overlay_mode[Global.get().tool] == 1 ? R.drawable.but_select_back : Global.get().getTheme(2));
			bm_lighten.setBackgroundResource(Global.get().overlay_mode[Global.get().tool] == 2 ? R.drawable.but_select_back : Global.get().getTheme(2));
			bm_darken.setBackgroundResource(Global.get().overlay_mode[Global.get().tool] == 3 ? R.drawable.but_select_back : Global.get().getTheme(2));
			bm_multiply.setBackgroundResource(Global.get().overlay_mode[Global.get().tool] == 4 ? R.drawable.but_select_back : Global.get().getTheme(2));
			bm_add.setBackgroundResource(Global.get().overlay_mode[Global.get().tool] == 5 ? R.drawable.but_select_back : Global.get().getTheme(2));
			Global.get().setPadding(new View[] { bm_normal, bm_overlay, bm_lighten, bm_darken, bm_multiply, bm_add });
		}
		// For tool 5, the edit view's setSelOver runs after every blend or toggle change made
		// through this bar.
		if (Global.get().tool == 5)
			((EditAct) Global.get().current).edit_view.setSelOver();

		// fill mode
		Activity parent = Global.get().current;
		Drawable d = Global.get().fill_shape[Global.get().tool] ? parent.getResources().getDrawable(R.drawable.ic_yes) : parent.getResources().getDrawable(R.drawable.ic_no);
		// The stored fill state is overridden with a marked "no" icon and the mark colour for
		// tools 0 and 8 when the blend mode is normal or mode_brush is 1. This matches exactly
		// where the fill click is refused.
		if (((Global.get().tool == 0) || (Global.get().tool == 8)) && ((Global.get().overlay_mode[Global.get().tool] == 0) || (Global.get().mode_brush == 1))) {
			d = Global.get().getIconMarkTheme(parent.getResources().getDrawable(R.drawable.ic_no));
			text_fill.setTextColor(parent.getResources().getColor(R.color.mark_color));
		} else {
			if (Global.get().conf_color_theme > 0)
				d = Global.get().getIconTheme(d);
			// In the usable case, the label takes theme colour index 4 and the icon shows the real
			// fill state.
			text_fill.setTextColor(parent.getResources().getColor(Global.get().getTheme(4)));
		}
		text_fill.setCompoundDrawablesWithIntrinsicBounds(null, null, d, null);
		Global.get().setPadding(text_fill);

		// red mark or gray depending on tool
		d = Global.get().brush_into_sel[Global.get().tool] ? parent.getResources().getDrawable(R.drawable.ic_yes) : parent.getResources().getDrawable(R.drawable.ic_no);
		// This is the exact negation of the into-selection click test. For example, tool 1 with
		// overlay mode 2 and mode_brush 0 shows its real state, while the same tool with overlay
		// mode 0 shows a marked "no".
		if (((((Global.get().tool == 0) || (Global.get().tool == 8)) && (Global.get().fill_shape[Global.get().tool])) || (Global.get().mode_brush == 1) || (Global.get().overlay_mode[Global.get().tool] == 0))) {
			d = Global.get().getIconMarkTheme(parent.getResources().getDrawable(R.drawable.ic_no));
			text_into_sel.setTextColor(parent.getResources().getColor(R.color.mark_color));
		} else {
			if (Global.get().conf_color_theme > 0)
				d = Global.get().getIconTheme(d);
			text_into_sel.setTextColor(parent.getResources().getColor(Global.get().getTheme(4)));
		}
		text_into_sel.setCompoundDrawablesWithIntrinsicBounds(null, null, d, null);
		Global.get().setPadding(text_into_sel);
	}
}
