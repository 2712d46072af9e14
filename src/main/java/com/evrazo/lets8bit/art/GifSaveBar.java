/*
 * Shows a popup over the current activity where the user sets GIF export options (file name,
 * background colour or transparency, sharing, grid, scale and frame delay) and then starts the
 * export. create() builds the popup and fills its widgets from the shared Global state. Its click
 * and seek listeners write each change straight back into Global and call setInfo() to refresh the
 * speed, scale and grid labels. ok() checks the name, saves the configuration and hands off to
 * LoadBar. The views are kept in static fields so that setInfo() and ok() can reach them, which
 * means both depend on create() having run first.
 */
package com.evrazo.lets8bit.art;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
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
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import java.text.DecimalFormat;

public class GifSaveBar {
	/**
	 * Two of the six entries in the background colour cycle in the click listener; being near
	 * black and near white, they stay distinct from Color.BLACK and Color.WHITE as switch cases.
	 */
	protected static final int NEARBLACK = 0xFF0A0000;
	protected static final int NEARWHITE = 0xFFF5FFFF;

	/**
	 * Kept between calls so create() can tell whether a popup is already showing, and so ok() can
	 * dismiss it.
	 */
	public static PopupWindow pw;
	/**
	 * Hold the animation speed and interpolation setting saved when the speed slider is grabbed,
	 * restored when it is released.
	 */
	private static boolean anim_inter;
	private static int anim_sp;
	public static EditText edit_name;
	public static EditText edit_path;
	private static TextView text_alpha;
	private static TextView text_inter;
	private static TextView text_grid;
	private static TextView text_name;
	private static TextView text_speed;
	private static TextView text_scale;

	public static void create() {
		// Returns early only if the popup is showing and belongs to the activity now current, so
		// repeated calls don't stack popups; a popup from another activity is replaced.
		if (pw != null && pw.isShowing()
				&& pw.getContentView().getContext()
						.equals(Global.get().current))
			return;

		final Activity act = Global.get().current;
		LayoutInflater lay_in = (LayoutInflater) act
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		pw = new PopupWindow(lay_in.inflate(R.layout.gif_save_bar, null, false),
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		final View PopView = pw.getContentView();
		pw.setFocusable(true);
		pw.setBackgroundDrawable(act.getResources().getDrawable(
				Global.get().getTheme(1)));
		pw.setAnimationStyle(R.style.AnimationPopup);
		pw.showAtLocation(PopView, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0,
				0);
		pw.update(0, 0, pw.getWidth(), pw.getHeight());

		// Dims whatever lies behind the popup by adding FLAG_DIM_BEHIND to the layout params of
		// the popup's window root and pushing them back through the WindowManager.
		View container = pw.getContentView().getRootView();
		if (container != null) {
			WindowManager wm = (WindowManager) act
					.getSystemService(Context.WINDOW_SERVICE);
			WindowManager.LayoutParams p = (WindowManager.LayoutParams) container
					.getLayoutParams();
			p.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
			p.dimAmount = Global.get().DIM;
			if (wm != null) {
				wm.updateViewLayout(container, p);
			}
		}

		final InputMethodManager imm = (InputMethodManager) act
				.getSystemService(Activity.INPUT_METHOD_SERVICE);
		// Opens the soft keyboard at once, since edit_name is focused below for typing the file
		// name.
		imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);

		// The scale slider's upper bound is the larger of the current scale and how many times the
		// longer image side fits into 1000 (integer division). For example, a 64x48 image gives
		// 1000 / 64 = 15, so scales 1 to 15 unless gif_scale is already higher.
		int max_scale = Math.max(Global.get().gif_scale,
				1000 / Math.max(Global.get().image_width,
						Global.get().image_height));
		TextView text_title = (TextView) PopView.findViewById(R.id.text_title);
		text_title.setTypeface(Global.get().font);
		final LinearLayout lay_color = (LinearLayout) PopView
				.findViewById(R.id.lay_color);
		edit_name = (EditText) PopView.findViewById(R.id.edit_name);
		edit_name.setTypeface(Global.get().font);
		// Drops the last four characters of the current file name, so "cat.png" becomes "cat"; a
		// name shorter than four characters makes substring throw.
		edit_name.setText(Global.get().file_name[0].substring(0,
				Global.get().file_name[0].length() - 4));
		TextView text_path_title = (TextView) PopView
				.findViewById(R.id.text_path_title);
		text_path_title.setTypeface(Global.get().font);
		edit_path = (EditText) PopView.findViewById(R.id.edit_path);
		edit_path.setTypeface(Global.get().font);
		edit_path.setText(Global.get().file_dir[0]);
		edit_path.setLongClickable(false);
		// The path field is filled but hidden, so only the name can be edited here.
		text_path_title.setVisibility(View.GONE);
		edit_path.setVisibility(View.GONE);

		edit_name.requestFocus();
		edit_name.setLongClickable(false);
		text_name = (TextView) PopView.findViewById(R.id.text_name);
		text_name.setTypeface(Global.get().font);
		text_name.setText(Global.get().gif_alpha ? R.string.conf_24 : R.string.back_color);
		TextView text_secname = (TextView) PopView
				.findViewById(R.id.text_secname);
		text_secname.setTypeface(Global.get().font);

		// Shows the colour as uppercase hex ARGB, e.g. Color.MAGENTA becomes "#FFFF00FF".
		text_secname.setText("#"
				+ Integer.toHexString(Global.get().GIF_ALPHA_COLOR)
						.toUpperCase());
		Global.get().setTextTheme(text_name);
		Global.get().setTextTheme(text_secname);

		text_speed = (TextView) PopView.findViewById(R.id.text_speed);
		text_speed.setTypeface(Global.get().font);
		text_scale = (TextView) PopView.findViewById(R.id.text_scale);
		text_scale.setTypeface(Global.get().font);
		TextView text_speed_title = (TextView) PopView
				.findViewById(R.id.text_speed_title);
		text_speed_title.setTypeface(Global.get().font);

		Drawable iconAlpha = null;
		if (Global.get().gif_alpha)
			iconAlpha = act.getResources().getDrawable(R.drawable.ic_yes);
		else
			iconAlpha = act.getResources().getDrawable(R.drawable.ic_no);

		if (Global.get().conf_color_theme > 0)
			iconAlpha = Global.get().getIconTheme(iconAlpha);

		text_alpha = (TextView) PopView.findViewById(R.id.text_alpha);
		text_alpha.setTypeface(Global.get().font);
		text_alpha.setCompoundDrawablesWithIntrinsicBounds(null, null,
				iconAlpha, null);

		Drawable iconInter = null;
		if (Global.get().gif_share)
			iconInter = act.getResources().getDrawable(R.drawable.ic_yes);
		else
			iconInter = act.getResources().getDrawable(R.drawable.ic_no);

		if (Global.get().conf_color_theme > 0)
			iconInter = Global.get().getIconTheme(iconInter);

		text_inter = (TextView) PopView.findViewById(R.id.text_inter);
		text_inter.setTypeface(Global.get().font);
		text_inter.setCompoundDrawablesWithIntrinsicBounds(null, null,
				iconInter, null);

		Drawable iconGrid = null;
		// The grid toggle only takes effect above scale 2; at lower scales it shows "no" and is
		// made unclickable, whatever show_grid holds.
		if (Global.get().show_grid && Global.get().gif_scale > 2)
			iconGrid = act.getResources().getDrawable(R.drawable.ic_yes);
		else
			iconGrid = act.getResources().getDrawable(R.drawable.ic_no);

		text_grid = (TextView) PopView.findViewById(R.id.text_grid);
		text_grid.setTypeface(Global.get().font);
		text_grid.setCompoundDrawablesWithIntrinsicBounds(null, null, iconGrid,
				null);
		text_grid.setClickable(Global.get().gif_scale > 2);

		TextView text_ok = (TextView) PopView.findViewById(R.id.text_ok);

		SeekBar seek_speed = (SeekBar) PopView.findViewById(R.id.seek_speed);
		final SeekBar seek_scale = (SeekBar) PopView
				.findViewById(R.id.seek_scale);

		Global.get().setTextTheme(
				new TextView[] { text_ok, text_alpha, text_inter, text_grid,
						edit_name });

		seek_speed.setMax(68);
		// progress 0-9 maps to delays 1-10, above that in steps of 10
		int seek_delay;
		// Worked example: delay 50 gives (int) 5.0 + 8 = 13, and the listener maps 13 back to (13
		// - 8) * 10 = 50. A delay of 55 also lands on 13 and so reads back as 50.
		if (Global.get().gif_delay < 10)
			seek_delay = Global.get().gif_delay - 1;
		else
			seek_delay = (int) (Global.get().gif_delay * .1) + 8;
		seek_speed.setProgress(seek_delay);
		seek_speed.setProgressDrawable(Global.get().current.getResources()
				.getDrawable(Global.get().getTheme(3)));

		// Slider progress is scale minus one, so progress 0 means 1x.
		seek_scale.setMax(max_scale - 1);
		seek_scale.setProgress(Global.get().gif_scale - 1);
		seek_scale.setProgressDrawable(Global.get().current.getResources()
				.getDrawable(Global.get().getTheme(3)));

		// Fills the speed and scale labels and the grid state once, before any listener fires.
		setInfo();

		text_ok.setTypeface(Global.get().font);

		final View.OnClickListener listenerClick = new View.OnClickListener() {
			public void onClick(View v) {
				// Any click in the popup closes the keyboard first, so it doesn't cover the
				// controls being used.
				imm.hideSoftInputFromWindow(PopView.getWindowToken(), 0);
				switch (v.getId()) {
				case R.id.text_secname:
					// Cycles near black, gray, magenta, near white, white, black. Black and any
					// colour not in the list fall to the default and restart at near black.
					switch (Global.get().GIF_ALPHA_COLOR) {
					case NEARBLACK:
						Global.get().GIF_ALPHA_COLOR = Color.GRAY;
						break;
					case Color.GRAY:
						Global.get().GIF_ALPHA_COLOR = Color.MAGENTA;
						break;
					case Color.MAGENTA:
						Global.get().GIF_ALPHA_COLOR = NEARWHITE;
						break;
					case NEARWHITE:
						Global.get().GIF_ALPHA_COLOR = Color.WHITE;
						break;
					case Color.WHITE:
						Global.get().GIF_ALPHA_COLOR = Color.BLACK;
						break;
					default:
						Global.get().GIF_ALPHA_COLOR = NEARBLACK;
						break;
					}
					text_secname.setText("#"
							+ Integer.toHexString(Global.get().GIF_ALPHA_COLOR)
									.toUpperCase());
					// Redraws the swatch next to the label in the newly chosen colour.
					text_name.setCompoundDrawablesWithIntrinsicBounds(null,
							null, Global.get().getDrawableColor(null,
									Global.get().GIF_ALPHA_COLOR), null);
					break;
				case R.id.text_alpha:
					Global.get().gif_alpha = !Global.get().gif_alpha;
					Drawable iconAlpha = null;
					if (Global.get().gif_alpha)
						iconAlpha = act.getResources().getDrawable(
								R.drawable.ic_yes);
					else
						iconAlpha = act.getResources().getDrawable(
								R.drawable.ic_no);
					if (Global.get().conf_color_theme > 0)
						iconAlpha = Global.get().getIconTheme(
								iconAlpha);
					text_alpha = (TextView) PopView.findViewById(R.id.text_alpha);
					text_alpha.setTypeface(Global.get().font);
					text_alpha.setCompoundDrawablesWithIntrinsicBounds(null, null,
							iconAlpha, null);
					// The label text follows the transparency flag, matching the choice made when
					// the popup was built.
					text_name.setText(Global.get().gif_alpha ? R.string.conf_24 : R.string.back_color);
					break;
				case R.id.text_inter:
					Global.get().gif_share = !Global.get().gif_share;
					Drawable iconInter = null;
					if (Global.get().gif_share)
						iconInter = act.getResources().getDrawable(
								R.drawable.ic_yes);
					else
						iconInter = act.getResources().getDrawable(
								R.drawable.ic_no);
					if (Global.get().conf_color_theme > 0)
						iconInter = Global.get().getIconTheme(
								iconInter);
					text_inter.setCompoundDrawablesWithIntrinsicBounds(null,
							null, iconInter, null);
					break;
				case R.id.text_grid:
					// Clicks are ignored at scale 2 or below, matching the clickable state kept by
					// setInfo().
					if (Global.get().gif_scale > 2) {
						Global.get().show_grid = !Global.get().show_grid;
						Drawable iconGrid = null;
						if (Global.get().show_grid)
							iconGrid = act.getResources().getDrawable(
									R.drawable.ic_yes);
						else
							iconGrid = act.getResources().getDrawable(
									R.drawable.ic_no);
						if (Global.get().conf_color_theme > 0)
							iconGrid = Global.get().getIconTheme(
									iconGrid);
						text_grid.setCompoundDrawablesWithIntrinsicBounds(null,
								null, iconGrid, null);
					}
					break;
				case R.id.text_ok:
					if (v.getId() == R.id.text_ok) {
						imm.hideSoftInputFromWindow(PopView.getWindowToken(), 0);
						GifSaveBar.ok();
					}
					break;

				}
			}
		};
		final SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seek, int pos,
					boolean fromUser) {
				imm.hideSoftInputFromWindow(PopView.getWindowToken(), 0);
				switch (seek.getId()) {
				case R.id.seek_scale:
					// Inverse of the progress mapping used when the slider was set up.
					Global.get().gif_scale = seek.getProgress() + 1;
					setInfo();
					break;
				case R.id.seek_speed:
					// Progress 0 to 9 gives delays 1 to 10; progress 9 and above gives (progress -
					// 8) * 10, so progress 68 gives 600.
					Global.get().gif_delay = seek.getProgress() < 10 ? seek
							.getProgress() + 1
							: (seek.getProgress() - 8) * 10;
					setInfo();
					// Applies the new delay to the live preview. frame_num is stepped back one,
					// wrapping from 0 to max_anims - 1, and mStep is removed and reposted so no
					// earlier queued step runs alongside the new one.
					Global.get().animation_speed = Global.get().gif_delay;
					((EditAct) act).frame_num--;
					if (((EditAct) act).frame_num < 0)
						((EditAct) act).frame_num = Global.get().max_anims - 1;
					((EditAct) act).mHandler.removeCallbacks(((EditAct) act).mStep);
					((EditAct) act).mHandler.post(((EditAct) act).mStep);
					break;
				}

			}

			// While the speed slider is dragged, the saved speed and interpolation are replaced,
			// playback is forced on and the other controls are hidden. onStopTrackingTouch undoes
			// each of these steps.
			public void onStartTrackingTouch(SeekBar seek) {
				if (seek.getId() == R.id.seek_speed) {
					anim_sp = Global.get().animation_speed;
					anim_inter = Global.get().conf_play_interpolation;
					Global.get().animation_speed = Global.get().gif_delay;
					Global.get().conf_play_interpolation = false;
					((EditAct) act).play_state = true;
					((EditAct) act).refreshPlayState();
					text_title.setVisibility(View.GONE);
					edit_name.setVisibility(View.GONE);
					text_alpha.setVisibility(View.GONE);
					lay_color.setVisibility(View.GONE);
					text_ok.setVisibility(View.GONE);
					text_inter.setVisibility(View.GONE);
					text_grid.setVisibility(View.GONE);
					text_scale.setVisibility(View.GONE);
					seek_scale.setVisibility(View.GONE);
				}
			}

			// Restores the values saved in onStartTrackingTouch, so the drag doesn't permanently
			// change the editor's playback speed or interpolation.
			public void onStopTrackingTouch(SeekBar seek) {
				if (seek.getId() == R.id.seek_speed) {
					((EditAct) act).play_state = false;
					((EditAct) act).refreshPlayState();
					Global.get().animation_speed = anim_sp;
					Global.get().conf_play_interpolation = anim_inter;
					text_title.setVisibility(View.VISIBLE);
					edit_name.setVisibility(View.VISIBLE);
					text_alpha.setVisibility(View.VISIBLE);
					lay_color.setVisibility(View.VISIBLE);
					text_ok.setVisibility(View.VISIBLE);
					text_inter.setVisibility(View.VISIBLE);
					text_grid.setVisibility(View.VISIBLE);
					text_scale.setVisibility(View.VISIBLE);
					seek_scale.setVisibility(View.VISIBLE);
				}
			}
		};
		text_ok.setOnClickListener(listenerClick);
		text_inter.setOnClickListener(listenerClick);
		text_alpha.setOnClickListener(listenerClick);
		text_grid.setOnClickListener(listenerClick);
		seek_speed.setOnSeekBarChangeListener(seekListener);
		seek_scale.setOnSeekBarChangeListener(seekListener);

		// The keyboard's Done action runs the same path as the OK button.
		class onAct implements TextView.OnEditorActionListener {
			public boolean onEditorAction(TextView v, int id, KeyEvent event) {
				if (id == EditorInfo.IME_ACTION_DONE) {
					ok();
					return true;
				}
				return false;
			}
		}

		edit_name.setOnEditorActionListener(new onAct());
		text_secname.setOnClickListener(listenerClick);

		// Draws the initial swatch; after this, only the colour-cycling click updates it.
		text_name.setCompoundDrawablesWithIntrinsicBounds(null, null,
				Global.get().getDrawableColor(null,Global.get().GIF_ALPHA_COLOR), null);
	}

	/**
	 * Configuration is saved before the name is checked, so changed options persist even when the
	 * name is rejected. A rejected name, or any exception, shows error_12 and leaves the popup
	 * open. A name is accepted when it is non-empty and contains none of * / \ ? " : > < |. On
	 * acceptance gif_name is set, LoadBar.create(41) is called and the popup is dismissed.
	 */
	public static void ok() {
		Log.v("name", edit_name.getText().toString());
		Global.get().saveConf();
		try {
			String name = edit_name.getText().toString();
			if (name.length() > 0 && !name.contains("*") && !name.contains("/")
					&& !name.contains("\\") && !name.contains("?")
					&& !name.contains("\"") && !name.contains(":")
					&& !name.contains(">") && !name.contains("<")
					&& !name.contains("|")) {
				Global.get().gif_name = name;
				LoadBar.create(41);
				pw.dismiss();
			} else
				InfoBar.create(R.string.error_12, 0);
		} catch (Exception e) {
			InfoBar.create(R.string.error_12, 0);
		}
	}

	/**
	 * Rebuilds the speed and scale labels from Global and switches the grid toggle on or off as
	 * the scale crosses 2. It is called from create() and from both slider paths.
	 */
	private static void setInfo() {
		Activity act = Global.get().current;
		float sum = 0;
		String f = "0.##";
		DecimalFormat df = new DecimalFormat(f);
		// The first number shown is gif_delay times 0.1, e.g. delay 50 gives "5".
		String fps = df.format(Global.get().gif_delay * 0.1f);
		// Sums anim_rate[i] / gif_delay over all frames in float arithmetic. The sum's size then
		// picks the decimals: for example, four frames at rate 100 with delay 50 give 8, formatted
		// as "8" with "0.#".
		for (int i = 0; i < Global.get().max_anims; i++)
			sum += (float) Global.get().anim_rate[i] / Global.get().gif_delay;
		if (sum < 0.1)
			f = "0.###";
		else if (sum < 1)
			f = "0.##";
		else if (sum < 10)
			f = "0.#";
		else
			f = "0";
		df = new DecimalFormat(f);
		String seconds_text = df.format(sum);
		text_speed.setText(fps + " "
				+ act.getResources().getString(R.string.frame_per_sec) + " ("
				+ seconds_text + " " + act.getResources().getString(R.string.sec)
				+ ")");
		// Shows the scale and the resulting pixel size, e.g. a 32x32 image at 4 reads "4x
		// (128x128)".
		text_scale.setText(Global.get().current.getString(R.string.scale) + " "
				+ String.valueOf(Global.get().gif_scale) + "x ("
				+ String.valueOf(Global.get().image_width * Global.get().gif_scale)
				+ "x"
				+ String.valueOf(Global.get().image_height * Global.get().gif_scale)
				+ ")");

		// isClickable() serves as the record of the current grid state, so the icon and theme
		// change only when the scale crosses between 2 and 3, not on every slider step.
		if (Global.get().gif_scale > 2) {
			if (!text_grid.isClickable()) {
				text_grid.setClickable(true);
				Drawable iconGrid = null;
				if (Global.get().show_grid)
					iconGrid = act.getResources()
							.getDrawable(R.drawable.ic_yes);
				else
					iconGrid = act.getResources()
							.getDrawable(R.drawable.ic_no);
				if (Global.get().conf_color_theme > 0)
					iconGrid = Global.get().getIconTheme(iconGrid);
				text_grid.setCompoundDrawablesWithIntrinsicBounds(null, null,
						iconGrid, null);
				text_grid.setTextColor(Global.get().getTheme(4));
				Global.get().setTextTheme(text_grid);
			}
		} else if (text_grid.isClickable()) {
			text_grid.setClickable(false);
			Drawable iconGrid = act.getResources().getDrawable(R.drawable.ic_no);
			if (Global.get().conf_color_theme > 0)
				iconGrid = Global.get().getIconTheme(iconGrid);
			text_grid.setCompoundDrawablesWithIntrinsicBounds(null, null,
					iconGrid, null);
			Global.get().setTextTheme(text_grid);
		}
	}
}
