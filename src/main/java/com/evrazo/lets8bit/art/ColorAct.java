/*
 * Hosts the palette editor screen: a horizontal strip of color buttons mirrors the shared palette
 * held by Global, and a ColorView picker edits the selected entry. Touch, key and click handlers
 * all write the picked color back through Global.setColor and refresh the strip button, the info
 * texts and the undo button. A manage mode marks several entries in mg_pos so they can be deleted,
 * inverted or cut and moved as a block. Work that needs the strip laid out is posted through
 * mHandler as the buildColor, startColor, startConf and autoCopy runnables; buildColor is also
 * what allocates the selection arrays.
 */
package com.evrazo.lets8bit.art;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;
import java.util.Locale;

/**
 * Each palette button's view id is the base -859045888 plus its strip index, so id + 859045888
 * recovers the palette position everywhere in this class.
 */
public class ColorAct extends Activity {
	private RelativeLayout frame;
	private HorizontalScrollView sv_colors;
	private LinearLayout lay_manage;
	private LinearLayout lay_colors;
	/**
	 * Picker view whose panel, alphaY, colorX, colorY and panelY fields are written directly by
	 * view_listener before each redraw.
	 */
	public ColorView color_view;
	private LinearLayout.LayoutParams layoutParams;
	
	private TextView text_frame, text_clear, text_rgb,
			text_manager, text_move, text_invert;
	TextView text_color;

	private Button but_delete, but_conf, but_load, but_add, but_add_colors,
			but_close, but_manager, but_undo;
	/**
	 * Palette buttons indexed by palette position, sized to the 10000-entry cap; slots past
	 * max_colors may hold stale or null buttons.
	 */
	public Button[] but_color;

	/**
	 * autocopy_pending lets startConf open ColorBar only once per activity; manage marks
	 * multi-select mode; move marks that the selection was cut and the next palette tap picks its
	 * target.
	 */
	private boolean autocopy_pending = true, manage = false, move = false;
	/**
	 * Count of valid entries at the front of mg_pos; mg_color holds the cut colors in the same
	 * order once cutSelected runs.
	 */
	public int mg_number = 0;
	private int[] mg_pos, mg_color;

	/**
	 * Checkerboard backdrop bitmap built in onResume and passed to getDrawableColor for every
	 * strip swatch.
	 */
	public Bitmap drw_alpha;
	/**
	 * undo and redo hold the two colors loadUndo swaps between; oldstate caches the undo icon
	 * state and starts at -1 so the first setUndoBut call always applies.
	 */
	private int undo, redo, oldstate = -1;
	/**
	 * Reused output buffer for Color.colorToHSV in setInfo.
	 */
	private float[] hsv = new float[3];

	View.OnClickListener listener = new View.OnClickListener() {
		@SuppressLint("SetTextI18n")
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.but_palette_editor:
				// The new entry is appended as a button whose index equals its palette position;
				// col is read while sel_color still points at the old entry and stored after
				// sel_color points at the new slot.
				if (Global.get().max_colors < 10000) {
					if (!manage) {
						Global.get().max_colors++;
						int col = Global.get().getColor(-1);
						Button but = getButton();
						lay_colors.addView(but, layoutParams);
						int pos = lay_colors.indexOfChild(but);
						but.setId(-859045888 + pos);
						Global.get().sel_color = pos;
						Global.get().setColor(col);
						but_color[pos] = but;
						// Draws the new slot's swatch, highlights it, then startConf scrolls the
						// strip to it once layout has run.
						but_color[Global.get().sel_color]
								.setCompoundDrawablesWithIntrinsicBounds(null,
										null, null, Global.get()
												.getDrawableColor(drw_alpha,
														Global.get().getColor(Global.get().sel_color)));
						selectBut(but_color[Global.get().sel_color]);
						mHandler.postDelayed(startConf, 100);
					} else ColorAddList.create();

				} else
					InfoBar.create(String.format(getString(R.string.error_23), String.valueOf(10000)), 0);
				break;
			case R.id.but_add_colors:
				if (Global.get().max_colors < 10000)
					ColorAddList.create();
				else
					InfoBar.create(String.format(getString(R.string.error_23), String.valueOf(10000)), 0);
				break;
			case R.id.but_manager:
				if (!manage) {
					startManage();
					selectBut(but_color[Global.get().sel_color]);
				} else cancelManage();
				break;
			case R.id.text_color:
				if (manage)
					cancelManage();
				else
					ColorBar.create();
				break;
			case R.id.but_conf:
				if (manage)
					cancelManage();
				else
					changeMode();
				break;
			case R.id.but_mode:
				if (manage)
					cancelManage();
				else {
					try {
						finishAfterTransition();
					} catch (NoSuchMethodError e) {
						finish();
					}
				}
				break;
			case R.id.but_load:
				if (manage)
					cancelManage();
				else
					FileBar.create();
				break;
			case R.id.but_undo:
				if (manage)
					cancelManage();
				else
					loadUndo();
				break;
			case R.id.but_delete:
				// With one color left, or with every entry marked, the delete is refused with
				// error_30; in manage mode with nothing marked it reports error_21.
				if (Global.get().max_colors > 1) {
					if (!manage)
						InfoBar.create(R.string.remove_colors, 10);
					else if (mg_number > 0)
						if (mg_number == Global.get().max_colors)
							InfoBar.create(R.string.error_30, 0);
						else
							InfoBar.create(R.string.remove_colors, 10);
					else
						InfoBar.create(R.string.error_21, 0);
				} else if (manage && mg_number <= 0)
					InfoBar.create(R.string.error_21, 0);
				else
					InfoBar.create(R.string.error_30, 0);
				break;
			case R.id.text_move:
				if (manage)
					cutSelected();
				break;
			case R.id.text_clear:
				if (manage)
					clearSelection();
				break;
			case R.id.text_invert:
				if (manage)
					invertSelection();
				break;
			default:
				// color buttons carry ids starting at -859045888, one per palette index
				if (v.getId() >= -859045888 && v.getId() < -859045888 + 10000) {
					// While a cut is pending, tapping a marked entry is ignored; tapping any other
					// entry records it as the drop target in sel_color and shows the move prompt.
					if (manage && move) {
						boolean target = true;
						for (int i = 0; i < mg_number; i++)
							if (mg_pos[i] == v.getId() + 859045888)
								target = false;
						if (target) {
							Global.get().sel_color = v.getId() + 859045888;
							InfoBar.create(R.string.move_colors, 11);
						}
						break;
					} else if (v == but_color[Global.get().sel_color] && !manage)
						ColorBar.create();
					else
						selectBut(v);
				}
				break;
			}
		}
	};
	View.OnLongClickListener longlistener = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			switch (v.getId()) {
			case R.id.but_palette_editor:
				if (Global.get().max_colors < 10000)
					ColorAddList.create();
				else
					InfoBar.create(String.format(getString(R.string.error_23), String.valueOf(10000)), 0);
				return true;
			case R.id.but_load:
				// Points the file browser at the color folder and launches ExplorerAct for request
				// code 1, handled in onActivityResult.
				Global.get().HOME_DIR = Global.get().COLOR_DIR;
				Intent intent = new Intent().setClass(ColorAct.this, ExplorerAct.class);
				intent.setType("*/*");
				intent.addCategory(Intent.CATEGORY_OPENABLE);
				startActivityForResult(intent, 1);
				return true;
			default:
				if (v.getId() >= -859045888 && v.getId() < -859045888 + 10000)
					if (!manage) {
						selectBut(v);
						startManage();
					}
				break;
			}
			return false;
		}
	};
	View.OnTouchListener view_listener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
            try{
                final int action = event.getAction();
                int x = (int) event.getX();
                int y = (int) event.getY();
                // Any touch on the picker while in manage mode leaves manage mode instead of
                // editing the color.
                if (!manage) {
                    switch (action & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_DOWN:
                            // On touch down the x position picks the panel for the whole gesture:
                            // left of image_offset is panel 0, within image_width is panel 1,
                            // right of it is panel 2.
                            if (x < color_view.image_offset)
                                color_view.panel = 0;
                            else if (x <= color_view.image_offset + color_view.image_width)
                                color_view.panel = 1;
                            else
                                color_view.panel = 2;
                            break;
                    }
                    switch (action & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_DOWN:
                        case MotionEvent.ACTION_MOVE:
                        case MotionEvent.ACTION_UP:
                            switch (color_view.panel) {
                                case 0:
                                    // Each coordinate is shifted by twice delta and clamped into
                                    // the panel; for example with image_height 200 and delta 10, y
                                    // 5 gives max(0, -15) = 0 and y 250 gives min(180, 230) = 180.
                                    color_view.alphaY = Math.min(color_view.image_height - color_view.delta * 2, Math.max(0, y - color_view.delta * 2));
                                    break;
                                case 1:
                                    color_view.colorX = Math.min(color_view.image_width - color_view.delta * 2 - 1, Math.max(0, x - color_view.image_offset - color_view.delta * 2));
                                    color_view.colorY = Math.min(color_view.image_height - color_view.delta * 2 - 1, Math.max(0, y - color_view.delta * 2));
                                    break;
                                case 2:
                                    color_view.panelY = Math.min(color_view.image_height - color_view.delta * 2, Math.max(0, y - color_view.delta * 2));
                                    break;
                            }
                            color_view.redraw();
                            break;
                    }
                } else cancelManage();
                // Runs for every event so the palette, swatch, info text and undo icon follow the
                // drag live.
                refreshIcon(color_view.getColor());
                return true;
            }catch (IllegalArgumentException ignored){return false;}
		}
	};
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Global must be initialised before its theme, locale and palette fields are read below.
		Global.init(this);
		super.setTheme(Global.get().getTheme(0));
		setContentView(R.layout.color_act);
		overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
		// Keeps Global's previous/current pointers on this activity so shared UI helpers reach its
		// views.
		Global.get().previous = Global.get().current;
		Global.get().current = this;
		setRequestedOrientation(Global.get().ORIENTATION - 1);
		Resources resources = getResources();
		Configuration configuration = resources.getConfiguration();
		// Forces the app's chosen language onto the resources before any string is loaded for this
		// screen.
		configuration.locale = new Locale(Global.get().LOCALES[Global.get().LANGUAGE]);
		resources.updateConfiguration(configuration, null);

		frame = findViewById(R.id.frame);
		sv_colors = findViewById(R.id.sv_colors);
		lay_colors = findViewById(R.id.lay_sv_colors);
		lay_manage = findViewById(R.id.lay_manage);
		lay_manage.setVisibility(View.GONE);
		LinearLayout lay_ext_title = findViewById(R.id.lay_ext_title);
		LinearLayout lay_main = findViewById(R.id.lay_main);
		Global.get().setLayTheme(new LinearLayout[]{lay_manage, lay_ext_title, lay_main});
		
		color_view = findViewById(R.id.color_view);
		color_view.setOnTouchListener(view_listener);
		color_view.setWillNotDraw(false);

		text_frame = findViewById(R.id.text_frame);
		text_color = findViewById(R.id.text_color);
		text_rgb = findViewById(R.id.text_rgb);
		text_manager = findViewById(R.id.text_manager);
		text_move = findViewById(R.id.text_move);
		text_clear = findViewById(R.id.text_clear);
		text_invert = findViewById(R.id.text_invert);
		TextView text_load = findViewById(R.id.text_load);
		text_load.setTypeface(Global.get().font);
		text_frame.setTypeface(Global.get().font);
		text_color.setTypeface(Global.get().font);
		text_rgb.setTypeface(Global.get().font);
		text_manager.setTypeface(Global.get().font);
		text_move.setTypeface(Global.get().font);
		text_clear.setTypeface(Global.get().font);
		text_invert.setTypeface(Global.get().font);
		
		but_conf = findViewById(R.id.but_conf);
		but_add = findViewById(R.id.but_palette_editor);
		but_add_colors = findViewById(R.id.but_add_colors);
		but_delete = findViewById(R.id.but_delete);
		but_load = findViewById(R.id.but_load);
		but_manager = findViewById(R.id.but_manager);
		but_close = findViewById(R.id.but_mode);
		but_undo = findViewById(R.id.but_undo);
		but_conf.setOnClickListener(listener);
		but_add.setOnClickListener(listener);
		but_add_colors.setOnClickListener(listener);
		but_delete.setOnClickListener(listener);
		but_load.setOnClickListener(listener);
		but_close.setOnClickListener(listener);
		but_manager.setOnClickListener(listener);
		but_undo.setOnClickListener(listener);
		text_color.setOnClickListener(listener);
		text_move.setOnClickListener(listener);
		text_clear.setOnClickListener(listener);
		text_invert.setOnClickListener(listener);
		but_load.setOnLongClickListener(longlistener);
		but_add.setOnLongClickListener(longlistener);
		// Buttons themselves are created later by buildColor, posted from onResume.
		but_color = new Button[10000];
		
		int ic = R.drawable.ic_mode2;
		if (Global.get().mode_color == 1)
			ic = R.drawable.ic_mode;
		else if (Global.get().mode_color == 2)
			ic = R.drawable.ic_mode3;
		Drawable drawable = getResources().getDrawable(ic);
		drawable = Global.get().getIconTheme(drawable);
		but_conf.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
		Global.get().setButTheme(new Button[] { but_conf, but_add, but_add_colors, but_load, but_delete,
				but_manager, but_close, but_undo });
		Global.get().setTextTheme(new TextView[] { text_color, text_clear, text_move, text_invert });
		Global.get().setTextTheme(text_manager);

		layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.setMargins((int) Global.get().button_margins, (int) Global.get().button_margins,
				(int) Global.get().button_margins, (int) Global.get().button_margins);
		
		setUndoBut(0);
		// Auto copy appends a duplicate of the current color after a delay so the strip has been
		// built first.
		if (Global.get().conf_color_autocopy)
			mHandler.postDelayed(autoCopy, 500);
	}
	
	private Button getButton() {
		Button but = new Button(this);
		but.setBackgroundResource(Global.get().getTheme(2));
		// Width scales with conf_palette_short_sample in thirds of button_width; startConf uses
		// the same formula to compute the scroll step.
		but.setWidth((int) Global.get().button_width * Global.get().conf_palette_short_sample / 3);
		but.setHeight((int) Global.get().button_width);
		Global.get().setPadding(but);
		but.setGravity(Gravity.CENTER);
		but.setOnClickListener(listener);
		but.setOnLongClickListener(longlistener);
		return but;
	}

	@SuppressWarnings("deprecation")
	@SuppressLint("SetTextI18n")
	public void setInfo(int color, int index) {
		// Formats the info texts for one color: position as index/max_colors, hex as eight digits,
		// then alpha percent and HSV. For 0x00FF0000 the hex becomes FF0000 padded to #00FF0000;
		// alpha 128 prints as 128*100/255 = 50%.
		String col_name = Global.get().color_name[0];
		col_name = col_name.substring(0, col_name.length() - 4);
		text_frame.setText(String.valueOf(index) + "/" + String.valueOf(Global.get().max_colors));
		String color_text = Integer.toHexString(color).toUpperCase();
		while (color_text.length() < 8)
			color_text = "0" + color_text;
		text_color.setText("#" + color_text);
		Color.colorToHSV(color, hsv);
		color_text = String.format("%3d", ((Color.alpha(color) * 100) / 255));
		text_rgb.setText(color_text + "% " + String.format("%3d", ((int) hsv[0])) + "\u00b0 "
				+ String.format("%3d", ((int) (hsv[1] * 100))) + "% " + String.format("%3d", ((int) (hsv[2] * 100))) + "%");

	}
	
	@TargetApi(16)
	@SuppressLint("NewApi")
	public void selectBut(View v) {
		// Normal mode: clears every highlight, clamps sel_color below max_colors and highlights v,
		// falling back to the last button when the index ran past the end.
		if (!manage) {
			for (Button but : but_color) 
				if (but != null) {
					but.setBackgroundResource(Global.get().getTheme(2));
					Global.get().setPadding(but);
				}
			if (v != null) {
				if (Global.get().sel_color >= Global.get().max_colors) {
					Global.get().sel_color = Global.get().max_colors - 1;
					v = but_color[Global.get().sel_color];
				}
				v.setBackgroundResource(R.drawable.but_select_back);
				Global.get().setPadding(v);
				if (v.getId() + 859045888 != Global.get().sel_color)
					Global.get().sel_color = v.getId() + 859045888;
			} else if (Global.get().sel_color >= Global.get().max_colors)
				Global.get().sel_color = Global.get().max_colors - 1;
			//set select color
			color_view.panel = -1;
			color_view.setColor(Global.get().getColor(-1));
			color_view.redraw();
			setInfo(color_view.getColor(), Global.get().sel_color + 1);
			// Each new selection resets undo and redo to the selected color and hides the undo
			// button.
			saveUndo();
			// The delete icon is drawn in the marked style when only one color is left, matching
			// the refusal in the click handler.
			Drawable drawable = getResources().getDrawable(R.drawable.ic_delete);
			but_delete.setCompoundDrawablesRelativeWithIntrinsicBounds(null,
					Global.get().max_colors > 1
							? Global.get().getIconTheme(drawable) : Global.get().getIconMarkTheme(drawable),
					null,
					null);

		} else {
            // Manage mode: a tapped v toggles its membership in mg_pos and any pending cut is
            // dropped; backgrounds are then repainted from mg_pos.
            move = false;
			//set select color
			if(v != null) {
			    togglePos(v);
                if (v.getId() + 859045888 != Global.get().sel_color)
                    Global.get().sel_color = v.getId() + 859045888;
			} else if (Global.get().sel_color >= Global.get().max_colors)
				Global.get().sel_color = Global.get().max_colors - 1;
			//set background
			for (int i = 0; i < Global.get().max_colors; i++) {
				// With no tap and nothing marked, every slot gets the plain background; missing
				// buttons are skipped by the caught NullPointerException.
				if (v == null && mg_number <= 0) {
					try {
						but_color[i].setBackgroundResource(Global.get().getTheme(2));
						Global.get().setPadding(but_color[i]);
					} catch (NullPointerException ignored) {
					}
				} else {
                    boolean done = false;
                    for (int j = 0; j < mg_number; j++)
                        if (mg_pos[j] == i)
                            done = true;
                    if (done)
                        but_color[i].setBackgroundResource(R.drawable.but_select_back);
                    else
                        but_color[i].setBackgroundResource(Global.get().getTheme(2));
                    Global.get().setPadding(but_color[i]);
				}
			}

            // Clear is greyed when nothing is marked; move and delete are greyed when nothing or
            // everything is marked, mirroring the checks in cutSelected and the delete handler.
            boolean noMark = mg_number == 0;
            boolean allMark = mg_number == Global.get().max_colors;

			Drawable drawable = getResources().getDrawable(R.drawable.ic_clear);
            text_clear.setTextColor(noMark ? getResources().getColor(R.color.mark_color)
					: getResources().getColor(Global.get().getTheme(4)));
			text_clear.setCompoundDrawablesRelativeWithIntrinsicBounds(noMark
							? Global.get().getIconMarkTheme(drawable) : Global.get().getIconTheme(drawable),
					null, null, null);

			drawable = getResources().getDrawable(R.drawable.ic_move);
            text_move.setTextColor(noMark || allMark ? getResources().getColor(R.color.mark_color)
					: getResources().getColor(Global.get().getTheme(4)));
			text_move.setCompoundDrawablesRelativeWithIntrinsicBounds(noMark || allMark
							? Global.get().getIconMarkTheme(drawable) : Global.get().getIconTheme(drawable),
					null, null, null);
			drawable = getResources().getDrawable(R.drawable.ic_delete);
			but_delete.setCompoundDrawablesRelativeWithIntrinsicBounds(null,
					noMark || allMark ? Global.get().getIconMarkTheme(drawable) : Global.get().getIconTheme(drawable),
					null,
					null);
		}
	}

	/**
	 * Cycles the picker's mode, then updates the info text and the mode icon from
	 * Global.mode_color.
	 */
	private void changeMode() {
		color_view.changeMode();
		setInfo(color_view.getColor(), Global.get().sel_color + 1);
		int ic = R.drawable.ic_mode2;
		if (Global.get().mode_color == 1)
			ic = R.drawable.ic_mode;
		else if (Global.get().mode_color == 2)
			ic = R.drawable.ic_mode3;
		Drawable drawable = getResources().getDrawable(ic);
		drawable = Global.get().getIconTheme(drawable);
		but_conf.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
	}

	/**
	 * Both sides start at the selected color, so loadUndo has nothing to do until the color
	 * changes.
	 */
	private void saveUndo() {
		undo = Global.get().getColor(-1);
		redo = Global.get().getColor(-1);
		setUndoBut(0);
	}

	/**
	 * Toggles between two colors: if the current color differs from undo it becomes redo and undo
	 * is applied with the redo icon shown; otherwise, if it differs from redo, redo is applied and
	 * the undo icon shown; if it matches both, error_06 is shown.
	 */
	private void loadUndo() {
		if (undo != Global.get().getColor(-1)) {
			redo = Global.get().getColor(-1);
			color_view.setColor(undo);
			color_view.panel = -1;
			color_view.redraw();
			setInfo(undo, Global.get().sel_color + 1);
			Global.get().setColor(undo);
			but_color[Global.get().sel_color].setCompoundDrawablesWithIntrinsicBounds(null, null, null,
					Global.get().getDrawableColor(drw_alpha, undo));
			lay_colors.invalidate();
			setUndoBut(2);

		} else if (redo != Global.get().getColor(-1)) {
			undo = Global.get().getColor(-1);
			color_view.setColor(redo);
			color_view.panel = -1;
			color_view.redraw();
			setInfo(redo, Global.get().sel_color + 1);
			Global.get().setColor(redo);
			but_color[Global.get().sel_color].setCompoundDrawablesWithIntrinsicBounds(null, null,
					null, Global.get().getDrawableColor(drw_alpha, redo));
			lay_colors.invalidate();
			setUndoBut(1);

		} else
			InfoBar.create(R.string.error_06, 0);
	}
	
	@TargetApi(11)
	@SuppressLint("NewApi")
	private void startManage() {
		// Starts with an empty selection; the panel animates in only when it was not already
		// visible.
		mg_number=0;
		manage = true;
		move = false;
		if (lay_manage.getVisibility()!=View.VISIBLE)
			lay_manage.startAnimation(Global.get().inside);
		lay_manage.setVisibility(View.VISIBLE);
		Global.get().setButTheme(but_manager, true);
		mHandler.postDelayed(startConf, 300);
	}
	
	/**
	 * Removes the tapped position from mg_pos if present, shifting the rest left, otherwise
	 * appends it. For mg_pos [2,5,7] and a tap on 5: mg_number drops to 2, the tail [7] moves to
	 * index 1, giving [2,7].
	 */
	private void togglePos(View v){
		int pos=-1;
		for(int i=0;i<mg_number;i++)
			if(mg_pos[i]==v.getId() + 859045888 && pos==-1){
				mg_number--;
				if(mg_number-i>=0)
					System.arraycopy(mg_pos, i+1, mg_pos, i, mg_number-i);
				pos=i;
			}
		if(pos==-1){
			mg_pos[mg_number]=v.getId() + 859045888;
			mg_number++;
		}
	}
	
	@TargetApi(11)
	@SuppressLint("NewApi")
	private void cancelManage() {
		// Ends manage mode, reselects the sel_color button in normal mode, then reloads the picker
		// color and recenters the strip after delays.
		manage = false;
		move = false;
		mg_number = 1;

		if (lay_manage.getVisibility()!= View.GONE)
			lay_manage.startAnimation(Global.get().outside);
		lay_manage.setVisibility(View.GONE);
		Global.get().setButTheme(new Button[] { but_manager });
		selectBut(but_color[Global.get().sel_color]);
		mHandler.postDelayed(startColor, 10);
		mHandler.postDelayed(startConf, 300);
	}

	/**
	 * Sorts the first mg_number positions in descending order and swaps mg_color alongside them,
	 * so [1,4,2] becomes [4,2,1].
	 */
	private void sortPos() {
		for (int j = 0; j < mg_number; j++) 
			for (int i = j; i < mg_number; i++) 
				if (mg_pos[i] > mg_pos[j]) {
					int p = mg_pos[i];
					mg_pos[i] = mg_pos[j];
					mg_pos[j] = p;
					p = mg_color[i];
					mg_color[i] = mg_color[j];
					mg_color[j] = p;
				}
	}
	
	/**
	 * Outside manage mode only the selected entry is removed: buttons after it shift down one slot
	 * and their ids are renumbered before the view is removed.
	 */
	public void removeSelected() {
		if (!manage) {
			for (int i = Global.get().sel_color; i < Global.get().max_colors - 1; i++) {
				but_color[i] = but_color[i + 1];
				int pos = lay_colors.indexOfChild(but_color[i]);
				but_color[i].setId(-859045888 + pos - 1);
			}
			lay_colors.removeViewAt(Global.get().sel_color);
			Global.get().removeColor();
			selectBut(but_color[Global.get().sel_color]);
		} else {
			// In manage mode positions are removed highest first after sortPos, so lower stored
			// positions still refer to the same colors; the strip is then rebuilt from the
			// palette.
			sortPos();
			for (int i = 0; i < mg_number; i++) {
				Global.get().sel_color = mg_pos[i];
				Global.get().removeColor();
			}
			mg_number = 0;
			mHandler.postDelayed(buildColor, 10);
		}
	}
	
	/**
	 * First use copies the marked colors into mg_color, paints them with the mark background and
	 * sets move, waiting for a target tap; a second use cancels the cut. It needs at least one
	 * entry marked and at least one left unmarked.
	 */
	private void cutSelected() {
		if (mg_number > 0) {
			if (mg_number < Global.get().max_colors) {
				if (!move) {
					for (int i = 0; i < mg_number; i++) {
						mg_color[i] = Global.get().color[mg_pos[i]];
						but_color[mg_pos[i]].setBackgroundResource(R.drawable.but_mark_back);
						Global.get().setPadding(but_color[mg_pos[i]]);
					}
					move = true;
					sortPos();
				} else {
					move = false;
					selectBut(null);
				}
			} else
				InfoBar.create(R.string.error_31, 0);
		} else
			InfoBar.create(R.string.error_21, 0);
	}
	
	/**
	 * Removes the cut colors and reinserts them as one block right after the target entry, keeping
	 * their original order. With 5 colors, marks [3,1] after sortPos and target 4: pos drops to 3
	 * and then 2, leaving colors 0,2,4; after the count is raised back, pos 3 and 4 receive
	 * mg_color[1] and mg_color[0], giving 0,2,4,1,3.
	 */
	public void moveSelected() {
		int pos = Global.get().sel_color;
		move = false;
		selectBut(null);
		for (int i = 0; i < mg_number; i++) {
			if (mg_pos[i] <= pos)
				pos--;
			Global.get().sel_color = mg_pos[i];
			Global.get().removeColor();
		}
		Global.get().max_colors += mg_number;
		// Moves the entries after the target up by mg_number, working from the end so no value is
		// overwritten before it is copied.
		for (int i = Global.get().max_colors - 1; i > pos + mg_number; i--)
			Global.get().color[i] = Global.get().color[i - mg_number];
		
		pos++;
		for (int i = pos; i <= pos + mg_number - 1; i++)
			Global.get().color[i] = mg_color[mg_number - i + pos - 1];
		// sel_color points at the first moved entry; buildColor then marks mg_number consecutive
		// entries from there, so the moved block stays selected.
		Global.get().sel_color = pos;
		mHandler.postDelayed(buildColor, 10);
	}

	private void clearSelection() {
		move = false;
		mg_number = 0;
		selectBut(null);
	}
	private void invertSelection() {
		move = false;
		if (mg_number <= 0) {
			// With nothing marked every entry is selected; otherwise each unmarked position is
			// collected in ascending order. With 4 colors and only 1 marked, mg_pos becomes
			// [0,2,3] and mg_number 3.
			for (int i = 0; i < Global.get().max_colors; i++)
				mg_pos[i] = i;
			mg_number = Global.get().max_colors;
		} else {
			boolean[] array = new boolean[Global.get().max_colors];
			Arrays.fill(array, true);
			for (int i = 0; i < mg_number; i++) 
				array[mg_pos[i]] = false;
			int index = 0;
			for (int i = 0; i < Global.get().max_colors; i++) 
				if (array[i])
					mg_pos[index++] = i;
			mg_number = Global.get().max_colors - mg_number;
		}
		selectBut(null);
	}

	/**
	 * id of icons
	 *
	 * 0 => hide
	 * 1 => undo Icon
	 * 2 => redo Icon
	 *
	 */
	private void setUndoBut(int id) {
		// Skips the work when the requested state is already shown.
		if (oldstate == id)
			return;
		Drawable drawable;
		switch (id) {
			case 0:
				if (but_undo.getVisibility() != View.INVISIBLE)
					but_undo.setVisibility(View.INVISIBLE);
				break;
			case 1:
				if (but_undo.getVisibility() != View.VISIBLE)
					but_undo.setVisibility(View.VISIBLE);
				drawable = getResources().getDrawable(R.drawable.ic_undo);
				if (Global.get().conf_color_theme > 0)
					drawable = Global.get().getIconTheme(drawable);
				but_undo.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
				break;
			case 2:
				if (but_undo.getVisibility() != View.VISIBLE)
					but_undo.setVisibility(View.VISIBLE);
				drawable = getResources().getDrawable(R.drawable.ic_redo);
				if (Global.get().conf_color_theme > 0)
					drawable = Global.get().getIconTheme(drawable);
				but_undo.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
				break;
		}
		oldstate = id;
	}

	public void refreshIcon(int color) {
		try {
			// Called on every picker change: the undo icon appears once the color differs from
			// undo, and the color is written to the palette and the strip swatch.
			setUndoBut(color != undo ? 1 : 0);
			setInfo(color, Global.get().sel_color + 1);
			Global.get().setColor(color);
			but_color[Global.get().sel_color].setCompoundDrawablesWithIntrinsicBounds(null, null, null,
					Global.get().getDrawableColor(drw_alpha, color));
			lay_colors.invalidate();
		} catch (NullPointerException e) {e.printStackTrace();}
	}
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		int keyCode = event.getKeyCode();
		switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_LEFT:
			case KeyEvent.KEYCODE_VOLUME_DOWN:
			case KeyEvent.KEYCODE_LEFT_BRACKET:
			case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
			case KeyEvent.KEYCODE_MEDIA_REWIND:
			case KeyEvent.KEYCODE_MEDIA_SKIP_BACKWARD:
			case KeyEvent.KEYCODE_MEDIA_STEP_BACKWARD:
			case KeyEvent.KEYCODE_DPAD_RIGHT:
			case KeyEvent.KEYCODE_VOLUME_UP:
			case KeyEvent.KEYCODE_RIGHT_BRACKET:
			case KeyEvent.KEYCODE_MEDIA_NEXT:
			case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
			case KeyEvent.KEYCODE_MEDIA_SKIP_FORWARD:
			case KeyEvent.KEYCODE_MEDIA_STEP_FORWARD:
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					if (manage) {
						cancelManage();
						return true;
					}
					// keys that step backwards through colors or values
					boolean down = keyCode == KeyEvent.KEYCODE_DPAD_LEFT
							|| keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
							|| keyCode == KeyEvent.KEYCODE_LEFT_BRACKET
							|| keyCode == KeyEvent.KEYCODE_MEDIA_PREVIOUS
							|| keyCode == KeyEvent.KEYCODE_MEDIA_REWIND
							|| keyCode == KeyEvent.KEYCODE_MEDIA_SKIP_BACKWARD
							|| keyCode == KeyEvent.KEYCODE_MEDIA_STEP_BACKWARD;
					// conf_color_volume chooses the key behavior: 0 steps the picker value, 1
					// moves the selection with wraparound (down from 0 goes to max_colors - 1), 2
					// returns false to leave the key unhandled.
					switch (Global.get().conf_color_volume) {
						case 0:
							if (down) {
								color_view.down();
							} else {
								color_view.up();
							}
							int col = color_view.getColor();
							setInfo(col, Global.get().sel_color + 1);
							Global.get().setColor(col);
							but_color[Global.get().sel_color].setCompoundDrawablesWithIntrinsicBounds(null,
									null, null, Global.get().getDrawableColor(drw_alpha, col));
							lay_colors.invalidate();
							break;
						case 1:
							if (lay_colors.getChildCount() > 1) {
								if (down) {
									Global.get().sel_color--;
									if (Global.get().sel_color < 0)
										Global.get().sel_color = Global.get().max_colors - 1;
								} else {
									Global.get().sel_color++;
									if (Global.get().sel_color >= Global.get().max_colors)
										Global.get().sel_color = 0;
								}
								Global.get().mode_brush = 0;
								selectBut(but_color[Global.get().sel_color]);
								mHandler.postDelayed(startConf, 50);
							}
							break;
						case 2:
							return false;
					}

				}
				return true;

			case KeyEvent.KEYCODE_MENU:
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					// With conf_noundo_action 3 the menu key is left to the system, as the back
					// key is in onBackPressed.
					if (Global.get().conf_noundo_action == 3)
						return false;
					if (manage)
						cancelManage();
					else
						changeMode();
				}
				return true;

			case KeyEvent.KEYCODE_ESCAPE:
			case KeyEvent.KEYCODE_MEDIA_CLOSE:
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					if (manage)
						cancelManage();
					else {
						try {
							finishAfterTransition();
						} catch (NoSuchMethodError e) {
							finish();
						}
					}
				}
				return true;
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	protected synchronized void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1) {
			if (resultCode == RESULT_OK) {
				// Request 1 rejects a null file, a name shorter than four characters, or anything
				// that is neither a palette nor an image, and shows error_01.
				File file = Global.get().getOpenFilePath(data);
				if (file == null) {
					Log.e("Open file", "Wrong file format");
					InfoBar.create(R.string.error_01, 0);
				} else if (file.getName().length() < 4) {
					Log.e("Open file", "Wrong file format");
					InfoBar.create(R.string.error_01, 0);
				} else if (Global.get().isPalette(file) || Global.get().isImage(file)) {
					Global.get().saveConf();
					Global.get().opened_file = file;
					Global.get().lastColors(true);
					// With not_modify_palette set the file's folder and name are recorded and
					// LoadBar loads it directly; otherwise palN is set and an InfoBar asks for
					// confirmation first.
					if (Global.get().not_modify_palette) {
						Global.get().color_dir[0] = file.getAbsolutePath().substring(0,
								file.getAbsolutePath().lastIndexOf(File.separator));
						Global.get().color_name[0] = file.getName();
						LoadBar.create(10);
					} else {
						Global.get().palN = 1;
						InfoBar.create(R.string.confirm_open_palette, 41);
					}
				} else {
					Log.e("Open file", "Wrong file format");
					InfoBar.create(R.string.error_01, 0);
				}
			}
			if (resultCode == RESULT_CANCELED)
				Log.v("load_result", "Cancel");
		}
		// Request 2 accepts any palette or image file and hands it to LoadBar with code 20.
		if (requestCode == 2) {
			if (resultCode == RESULT_OK) {
				File file = Global.get().getOpenFilePath(data);
				if (file == null) {
					Log.e("Open file", "Wrong file format");
					InfoBar.create(R.string.error_01, 0);
				} else if (Global.get().isPalette(file) || Global.get().isImage(file)) {
					Global.get().opened_file = file;
					Global.get().lastColors(true);
					LoadBar.create(20);
				} else {
					Log.e("Open file", "Wrong file format");
					InfoBar.create(R.string.error_01, 0);
				}
			}
			if (resultCode == RESULT_CANCELED)
				Log.v("Open file", "Cancel");
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onConfigurationChanged(Configuration configuration) {
		super.onConfigurationChanged(configuration);
		Resources resources = getResources();
		// Reapplies the chosen locale after a rotation or other change, then lets the picker
		// relayout and recenters the strip.
		configuration.setLocale(new Locale(Global.get().LOCALES[Global.get().LANGUAGE]));
		resources.updateConfiguration(configuration, null);
		color_view.rotate();
		mHandler.postDelayed(startConf, 100);
	}

	@Override
	public void onResume() {
		super.onResume();
		Drawable drawable;
		// conf_back_color picks a matching pair of swatch backdrop and frame background; unknown
		// values fall back to the first pair.
		switch (Global.get().conf_back_color) {
			case 1:
				drawable = getResources().getDrawable(R.drawable.color_alpha_2);
				frame.setBackgroundResource(R.drawable.back_alpha_2);
				break;
			case 2:
				drawable = getResources().getDrawable(R.drawable.color_alpha_3);
				frame.setBackgroundResource(R.drawable.back_alpha_3);
				break;
			case 0:
			default:
				drawable = getResources().getDrawable(R.drawable.color_alpha);
				frame.setBackgroundResource(R.drawable.back_alpha);
				break;
		}
		drw_alpha = Global.get().drawableToBitmap(drawable);
		color_view.rotate();
		// The palette strip is rebuilt after 200 ms, once drw_alpha is ready for the swatches.
		mHandler.postDelayed(startColor, 10);
		mHandler.postDelayed(buildColor, 200);
	}

	@Override
	public void onPause() {
		// Manage mode is left before the configuration and the temporary palette are saved.
		if (manage)
			cancelManage();
		Global.get().saveConf();
		Global.get().savePalette(Global.get().getTempFile(Global.get().TEMP_PALETTE), true, false);
		super.onPause();
	}

	@Override
	public void onBackPressed() {
		if (Global.get().conf_noundo_action == 3) {
			super.onBackPressed();
			return;
		}
		if (manage)
			cancelManage();
		else {
			try {
				finishAfterTransition();
			} catch (NoSuchMethodError e) {
				finish();
			}
		}
	}
	
	Handler mHandler = new Handler();
	Runnable startConf = new Runnable() {
		@Override
		public void run() {
			// Step of one strip slot, button width plus both margins. With width 60, short sample
			// 3 and margins 4 the step is 68; for index 10 and a 340 px view the scroll is 680 -
			// 136 = 544, centering that button.
			float scroll = Global.get().button_width * Global.get().conf_palette_short_sample / 3 + Global.get().button_margins * 2;
			setInfo(color_view.getColor(), Global.get().sel_color + 1);
			sv_colors.smoothScrollTo((int) (Global.get().sel_color * scroll - (sv_colors.getMeasuredWidth() - scroll) / 2), 0);
			if (Global.get().conf_color_autocopy && !manage) {
				if (autocopy_pending) {
					autocopy_pending = false;
					ColorBar.create();
				}
			}
			// Drops any further queued runs, so repeated posts within the delay collapse into one.
			mHandler.removeCallbacks(startConf);
		}
	};
	
	/**
	 * Loads the selected palette color into the picker and refreshes the info text.
	 */
	Runnable startColor = new Runnable() {
		@Override
		public void run() {
			color_view.setColor(Global.get().getColor(-1));
			color_view.redraw();
			setInfo(color_view.getColor(), Global.get().sel_color + 1);
			mHandler.removeCallbacks(startColor);
		}
	};
	
	/**
	 * Same append as the palette editor button: a new slot is added at the end holding the
	 * previously selected color, then selected and scrolled into view.
	 */
	Runnable autoCopy = new Runnable() {
		@Override
		public void run() {
			if (Global.get().max_colors < 10000) {
				if (!manage) {
					Global.get().max_colors++;
					int col=Global.get().getColor(-1);
					Button but = getButton();
					lay_colors.addView(but, layoutParams);
					int pos = lay_colors.indexOfChild(but);
					but.setId(-859045888 + pos);
					Global.get().sel_color = pos;
					Global.get().setColor(col);
					but_color[pos] = but;
					but_color[pos].setCompoundDrawablesWithIntrinsicBounds(null,
							null, null, Global.get().getDrawableColor(drw_alpha, Global.get().getColor(pos)));
					selectBut(but_color[Global.get().sel_color]);
					mHandler.postDelayed(startConf, 100);
				} else ColorAddList.create();
			} else
				InfoBar.create(String.format(getString(R.string.error_23), String.valueOf(10000)), 0);
	}};
	
	/**
	 * Recreates every palette button from Global's colors and fresh, empty selection arrays;
	 * max_colors is capped at 10000.
	 */
	Runnable buildColor = new Runnable() {
		@Override
		public void run() {
			lay_colors.removeAllViews();
			mg_pos = new int[10000];
			mg_color = new int[10000];
			Global.get().max_colors = Math.min(Global.get().max_colors, 10000);
			for (int i = 0; i < Global.get().max_colors; i++) {
				Button but = getButton();
				lay_colors.addView(but, layoutParams);
				int pos = lay_colors.indexOfChild(but);
				but.setId(-859045888 + pos);
				but_color[pos] = but;
				but_color[pos].setCompoundDrawablesWithIntrinsicBounds(null, null, null,
						Global.get().getDrawableColor(drw_alpha, Global.get().getColor(pos)));
			}
			// In manage mode mg_number consecutive positions from sel_color are marked again,
			// which keeps a block moved by moveSelected selected.
			if (manage) {
				move = false;
				for (int i = 0; i < mg_number; i++)
					mg_pos[i] = Global.get().sel_color + i;
				selectBut(null);
			} else {
				// Clamps sel_color to the last allowed index before reselecting; selectBut then
				// clamps it again against max_colors.
				Global.get().sel_color = Math.min(Global.get().sel_color, 9999);
				selectBut(but_color[Global.get().sel_color]);
				mHandler.postDelayed(startColor, 10);
			}
			mHandler.postDelayed(startConf, 50);
		}
	};


}
