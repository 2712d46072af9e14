/*
 * A popup that cuts an opened image into equal frames, either to start a new animation from it or
 * to add those frames to the current project. create reads the image and frame sizes from Global
 * or from the file's sprite index, counts the frames and wires the listeners. Each edit of the
 * width or height recounts the frames and calls load, which restarts a background loadSamples
 * task; that task cuts up to nine preview frames and shows each one as a button once it is
 * published. ok checks the frame size and the memory budget, and startAction then writes the new
 * sizes and count into Global and opens a LoadBar. All state sits in static fields shared by these
 * methods, so create must run before load, ok or redrawPos.
 */
package com.evrazo.lets8bit.art;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.text.DecimalFormat;
import java.util.Arrays;

public class OpenSpriteBar {

	/**
	 * The popup now on screen. create uses it to skip a second open, startAction dismisses it, and
	 * the preview task builds its buttons from its context.
	 */
	public static PopupWindow pw;
	/**
	 * True when the frames are appended to the current project, false when the opened file
	 * replaces the project. It selects the memory budget, the error strings and the branch taken
	 * in startAction.
	 */
	private static boolean add;
	/**
	 * number is the frame count, taken from grid division or from the sprite index. MAX_ANIMS is
	 * the frame budget that ok computes from available RAM.
	 */
	private static int number, MAX_ANIMS;
	/**
	 * image_* is the size of the source picture and frame_* the size of one cell cut from it.
	 */
	private static int image_width, image_height, frame_width, frame_height;
	/**
	 * Static, so the stretch or crop choice carries over to the next popup. While it is true the
	 * position grid stays hidden.
	 */
	private static boolean stretch = true;
	/**
	 * Toggled by the text_secname label. It widens the pixel and memory checks in ok and selects
	 * the LoadBar code in startAction.
	 */
	private static boolean all_frames;
	/**
	 * Both are set only from sprite index data. In the preview, layered stacks rows into one frame
	 * and extra takes frames from the last row only.
	 */
	private static boolean layered, extra;
	/**
	 * Holds either a row index or a row count, depending on extra (see create).
	 */
	private static int lastRow;
	private static LinearLayout lay_preview;
	private static TextView text_load, pos_00, pos_01, pos_02, pos_10, pos_11, pos_12, pos_20, pos_21, pos_22;
	private static EditText edit_width, edit_height;
	/**
	 * Preview bitmaps indexed by frame number, MAX_PREVIEW slots. load replaces the array and the
	 * dismiss listener drops it.
	 */
	private static Bitmap[] btm;
	/**
	 * The preview task currently running, or null once it has finished or been dropped on dismiss.
	 */
	private static AsyncTask<Void, Integer, Void> loading;
	/**
	 * Shared margins that onProgressUpdate applies to every preview button.
	 */
	private static LinearLayout.LayoutParams layoutParams;
	private static int button_padding;

	private static final int MAX_PREVIEW = 9;
	private static final int WAIT_MS = 500;
	/**
	 * The longer side of each preview matches the animation thumbnail size.
	 */
	private static int previewSize = (int) Global.get().anim_width;
	/**
	 * Half of the gap between the button width and the thumbnail, used to centre the preview. For
	 * example, a button width of 64 and an anim width of 48 give 8.
	 */
	private static int previewPadding = (int) (Global.get().button_width - Global.get().anim_width) / 2;
	private static int edgePadding = (int) Global.get().button_padding;

	/**
	 * Passing -1 for both sizes makes the frame size default to the project's image size.
	 */
	public static void create(boolean add) {
		create(add, -1, -1);
	}

	public static void create(boolean add, int fWidth, int fHeight) {
		// Returns if a popup is already showing for the current activity. A popup left over from
		// another activity gets replaced.
		if (pw != null && pw.isShowing() && pw.getContentView().getContext().equals(Global.get().current)) return;
		final Activity c = Global.get().current;
		OpenSpriteBar.add = add;

		final LayoutInflater inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		pw = new PopupWindow(inflater.inflate(R.layout.open_sprite_bar, null, false),
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
		final View PopView = pw.getContentView();
		pw.setFocusable(true);
		pw.setBackgroundDrawable(c.getResources().getDrawable(Global.get().getTheme(1)));

		pw.setAnimationStyle(R.style.AnimationPopup);

		pw.showAtLocation(PopView, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
		pw.update(0, 0, pw.getWidth(), pw.getHeight());

		// Dims the screen behind the popup by editing its window's layout params. The cast to
		// WindowManager.LayoutParams depends on the popup already being shown, so its root view
		// sits in a window.
		final View container = pw.getContentView().getRootView();
		if (container != null) {
			WindowManager wm = (WindowManager) c.getSystemService(Context.WINDOW_SERVICE);
			WindowManager.LayoutParams p = (WindowManager.LayoutParams) container.getLayoutParams();
			p.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
			p.dimAmount = Global.get().DIM;
			if (wm != null) wm.updateViewLayout(container, p);
		}

		button_padding = (int) Global.get().button_padding;
		LinearLayout lay_pos = (LinearLayout) PopView.findViewById(R.id.lay_pos);
		LinearLayout lay_apply = (LinearLayout) PopView.findViewById(R.id.lay_apply);
		LinearLayout lay_actions = (LinearLayout) PopView.findViewById(R.id.lay_actions);
		lay_preview = (LinearLayout) PopView.findViewById(R.id.lay_preview);

		// Margins built once here and reused by every preview button added later.
		layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.setMargins((int) Global.get().button_margins, (int) Global.get().button_margins,
				(int) Global.get().button_margins, (int) Global.get().button_margins);

		TextView text_title = (TextView) PopView.findViewById(R.id.text_title);
		text_title.setTypeface(Global.get().font);
		text_load = (TextView) PopView.findViewById(R.id.text_load);
		text_load.setTypeface(Global.get().font);
		TextView text_x = (TextView) PopView.findViewById(R.id.text_x);
		text_x.setTypeface(Global.get().font);
		TextView text_number = (TextView) PopView.findViewById(R.id.text_number);
		text_number.setTypeface(Global.get().font);
		TextView text_image_size = (TextView) PopView.findViewById(R.id.text_image_size);
		text_image_size.setTypeface(Global.get().font);
		TextView text_frame_size = (TextView) PopView.findViewById(R.id.text_frame_size);
		text_frame_size.setTypeface(Global.get().font);
		final TextView text_fn = (TextView) PopView.findViewById(R.id.text_fn);
		text_fn.setTypeface(Global.get().font);
		final TextView text_is = (TextView) PopView.findViewById(R.id.text_is);
		text_is.setTypeface(Global.get().font);
		final TextView text_fs = (TextView) PopView.findViewById(R.id.text_fs);
		text_fs.setTypeface(Global.get().font);

		final InputMethodManager imm = (InputMethodManager) c.getSystemService(Activity.INPUT_METHOD_SERVICE);
		// -1 means use the project's frame size.
		frame_width = (fWidth == -1) ? Global.get().image_width : fWidth;
		frame_height = (fHeight == -1) ? Global.get().image_height : fHeight;
		if (Global.get().opened_bitmap != null) {
			image_width = Global.get().opened_bitmap.getWidth();
			image_height = Global.get().opened_bitmap.getHeight();
		} else {
			image_width = Global.get().image_width;
			image_height = Global.get().image_height;
		}
		// When the project frame is larger than the image in either dimension, the whole image
		// becomes one frame. For example, a 64x64 project and a 32x128 image give a 32x128 frame
		// and one frame in total.
		if (Global.get().image_width > image_width || Global.get().image_height > image_height) {
			frame_width = image_width;
			frame_height = image_height;
		}
		// Full columns times full rows, using integer division. For example, a 128x64 image with
		// 32x32 frames gives 4*2 = 8. A zero frame size throws and leaves number at 0, which ok
		// then rejects.
		try {
			number = (image_width / frame_width) * (image_height / frame_height);
		} catch (ArithmeticException e) {
			number = 0;
			e.printStackTrace();
		}
		edit_width = (EditText) PopView.findViewById(R.id.edit_width);
		edit_width.setTypeface(Global.get().font);
		edit_width.setNextFocusDownId(R.id.edit_height);
		edit_height = (EditText) PopView.findViewById(R.id.edit_height);
		edit_height.setTypeface(Global.get().font);
		edit_height.setNextFocusDownId(R.id.edit_height);
		edit_width.setLongClickable(false);
		edit_height.setLongClickable(false);
		// Index data for the opened file: [0] is the frame count, [1] and [2] the frame size, [3]
		// > 0 marks an extra row, and [4] > 1 marks layers. The plain path runs when there is no
		// index, or when it lists at most one frame and at most one row of that height.
		int[] sheetValue = Global.get().checkSpriteIndex(Global.get().opened_file);
		if (sheetValue == null || (sheetValue[0] <= 1 && (image_height / sheetValue[2]) <= 1)) {
			// In the plain path the user types a size, so the keyboard opens. In the index path
			// the size boxes are locked instead.
			if (imm != null) imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
			lastRow = (image_height / frame_height) - 1;
			layered = false;
			extra = false;
		} else {
			number = sheetValue[0];
			frame_width = sheetValue[1];
			frame_height = sheetValue[2];
			edit_width.setClickable(false);
			edit_height.setClickable(false);
			edit_width.setSelected(false);
			edit_height.setSelected(false);
			edit_width.setFocusable(false);
			edit_height.setFocusable(false);
			edit_width.setBackgroundResource(Global.get().getTheme(9));
			edit_height.setBackgroundResource(Global.get().getTheme(9));
			// lastRow starts as the index of the bottom row. It is layered only when there is more
			// than one row and the index lists layers.
			lastRow = (image_height / frame_height) - 1;
			layered = (lastRow > 0 && sheetValue[4] > 1);
			extra = (sheetValue[3] > 0);
			// With no extra row, lastRow becomes the row count, and the layered preview uses it to
			// stack every row. With an extra row it stays the index of that last row, which holds
			// the frames. Example: 3 rows without extra give lastRow 3, and rows 2, 1 and 0 are
			// drawn.
			if (!extra) lastRow += 1;
		}
		// The position, apply and action rows appear only when adding frames whose size differs
		// from the project's. Position is also hidden while stretching.
		if ((frame_width != Global.get().image_width || frame_height != Global.get().image_height) && add) {
			lay_pos.setVisibility(stretch ? View.GONE : View.VISIBLE);
			lay_apply.setVisibility(View.VISIBLE);
			lay_actions.setVisibility(View.VISIBLE);
		} else {
			lay_pos.setVisibility(View.GONE);
			lay_apply.setVisibility(View.GONE);
			lay_actions.setVisibility(View.GONE);
		}
		edit_width.setText(String.valueOf(frame_width));
		edit_height.setText(String.valueOf(frame_height));
		text_fn.setText(String.valueOf(number));
		text_is.setText(String.valueOf(image_width) + "x" + String.valueOf(image_height));
		// When adding, frames are converted to the project size, so that size is shown. When
		// opening, the chosen frame size is shown.
		if (add) {
			text_fs.setText(String.valueOf(Global.get().image_width) + "x" + String.valueOf(Global.get().image_height));
		} else {
			text_fs.setText(String.valueOf(frame_width) + "x" + String.valueOf(frame_height));
		}

		final TextView text_stretch = (TextView) PopView.findViewById(R.id.text_stretch);
		text_stretch.setTypeface(Global.get().font);
		final TextView text_crop = (TextView) PopView.findViewById(R.id.text_crop);
		text_crop.setTypeface(Global.get().font);
		TextView text_pos = (TextView) PopView.findViewById(R.id.text_pos);
		text_pos.setTypeface(Global.get().font);
		TextView text_name = (TextView) PopView.findViewById(R.id.text_name);
		text_name.setTypeface(Global.get().font);
		final TextView text_secname = (TextView) PopView.findViewById(R.id.text_secname);
		text_secname.setTypeface(Global.get().font);
		text_secname.setText(all_frames ? R.string.other_frames : R.string.new_frames);
		TextView text_ok = (TextView) PopView.findViewById(R.id.text_ok);
		pos_00 = (TextView) PopView.findViewById(R.id.pos_00);
		pos_01 = (TextView) PopView.findViewById(R.id.pos_01);
		pos_02 = (TextView) PopView.findViewById(R.id.pos_02);
		pos_10 = (TextView) PopView.findViewById(R.id.pos_10);
		pos_11 = (TextView) PopView.findViewById(R.id.pos_11);
		pos_12 = (TextView) PopView.findViewById(R.id.pos_12);
		pos_20 = (TextView) PopView.findViewById(R.id.pos_20);
		pos_21 = (TextView) PopView.findViewById(R.id.pos_21);
		pos_22 = (TextView) PopView.findViewById(R.id.pos_22);
		text_ok.setTypeface(Global.get().font);
		pos_00.setTypeface(Global.get().font);
		pos_01.setTypeface(Global.get().font);
		pos_02.setTypeface(Global.get().font);
		pos_10.setTypeface(Global.get().font);
		pos_11.setTypeface(Global.get().font);
		pos_12.setTypeface(Global.get().font);
		pos_20.setTypeface(Global.get().font);
		pos_21.setTypeface(Global.get().font);
		pos_22.setTypeface(Global.get().font);
		Global.get().setTextTheme(text_name);
		Global.get().setTextTheme(text_secname);
		Global.get().setTextTheme(new TextView[]{edit_width, edit_height, text_stretch, text_crop, text_ok});
		Global.get().setTextTheme(new TextView[]{pos_00, pos_01, pos_02, pos_10, pos_11, pos_12, pos_20, pos_21, pos_22});
		// Marks the anchor cell currently stored in Global.pos_x and pos_y.
		redrawPos();

		// Highlights whichever of stretch or crop is active and gives the other the theme
		// background.
		if (stretch) {
			text_stretch.setBackgroundResource(R.drawable.but_select_back);
			text_stretch.setPadding(button_padding, button_padding, button_padding, button_padding);
			text_crop.setBackgroundResource(Global.get().getTheme(2));
			text_crop.setPadding(button_padding, button_padding, button_padding, button_padding);
		} else {
			text_stretch.setBackgroundResource(Global.get().getTheme(2));
			text_stretch.setPadding(button_padding, button_padding, button_padding, button_padding);
			text_crop.setBackgroundResource(R.drawable.but_select_back);
			text_crop.setPadding(button_padding, button_padding, button_padding, button_padding);
		}
		// One handler for every control. Each position cell pos_RC sets pos_y to R and pos_x to C,
		// so pos_12 gives x = 2 and y = 1, then redraws the marks. Stretch and crop set the mode,
		// swap the highlight and hide or show the position grid.
		View.OnClickListener click_listener = new View.OnClickListener() {
			public void onClick(View v) {
				switch (v.getId()) {
					case R.id.text_secname:
						all_frames = !all_frames;
						text_secname.setText(all_frames ? R.string.other_frames : R.string.new_frames);
						break;
					case R.id.text_stretch:
						stretch = true;
						if (stretch) {
							text_stretch.setBackgroundResource(R.drawable.but_select_back);
							text_stretch.setPadding(button_padding, button_padding, button_padding, button_padding);
							text_crop.setBackgroundResource(Global.get().getTheme(2));
							text_crop.setPadding(button_padding, button_padding, button_padding, button_padding);
							lay_pos.setVisibility(View.GONE);
						} else {
							text_stretch.setBackgroundResource(Global.get().getTheme(2));
							text_stretch.setPadding(button_padding, button_padding, button_padding, button_padding);
							text_crop.setBackgroundResource(R.drawable.but_select_back);
							text_crop.setPadding(button_padding, button_padding, button_padding, button_padding);
							lay_pos.setVisibility(View.VISIBLE);
						}
						break;
					case R.id.text_crop:
						stretch = false;
						if (stretch) {
							text_stretch.setBackgroundResource(R.drawable.but_select_back);
							text_stretch.setPadding(button_padding, button_padding, button_padding, button_padding);
							text_crop.setBackgroundResource(Global.get().getTheme(2));
							text_crop.setPadding(button_padding, button_padding, button_padding, button_padding);
							lay_pos.setVisibility(View.GONE);
						} else {
							text_stretch.setBackgroundResource(Global.get().getTheme(2));
							text_stretch.setPadding(button_padding, button_padding, button_padding, button_padding);
							text_crop.setBackgroundResource(R.drawable.but_select_back);
							text_crop.setPadding(button_padding, button_padding, button_padding, button_padding);
							lay_pos.setVisibility(View.VISIBLE);
						}
						break;
					case R.id.text_ok:
						// Closes the keyboard before ok, which may dismiss the popup.
						if (imm != null) imm.hideSoftInputFromWindow(PopView.getWindowToken(), 0);
						OpenSpriteBar.ok();
						break;
					case R.id.pos_00:
						Global.get().pos_x = 0;
						Global.get().pos_y = 0;
						OpenSpriteBar.redrawPos();
						break;
					case R.id.pos_01:
						Global.get().pos_x = 1;
						Global.get().pos_y = 0;
						OpenSpriteBar.redrawPos();
						break;
					case R.id.pos_02:
						Global.get().pos_x = 2;
						Global.get().pos_y = 0;
						OpenSpriteBar.redrawPos();
						break;
					case R.id.pos_10:
						Global.get().pos_x = 0;
						Global.get().pos_y = 1;
						OpenSpriteBar.redrawPos();
						break;
					case R.id.pos_11:
						Global.get().pos_x = 1;
						Global.get().pos_y = 1;
						OpenSpriteBar.redrawPos();
						break;
					case R.id.pos_12:
						Global.get().pos_x = 2;
						Global.get().pos_y = 1;
						OpenSpriteBar.redrawPos();
						break;
					case R.id.pos_20:
						Global.get().pos_x = 0;
						Global.get().pos_y = 2;
						OpenSpriteBar.redrawPos();
						break;
					case R.id.pos_21:
						Global.get().pos_x = 1;
						Global.get().pos_y = 2;
						OpenSpriteBar.redrawPos();
						break;
					case R.id.pos_22:
						Global.get().pos_x = 2;
						Global.get().pos_y = 2;
						OpenSpriteBar.redrawPos();
						break;
				}
			}
		};
		text_ok.setOnClickListener(click_listener);
		text_secname.setOnClickListener(click_listener);
		text_crop.setOnClickListener(click_listener);
		text_stretch.setOnClickListener(click_listener);
		pos_00.setOnClickListener(click_listener);
		pos_01.setOnClickListener(click_listener);
		pos_02.setOnClickListener(click_listener);
		pos_10.setOnClickListener(click_listener);
		pos_11.setOnClickListener(click_listener);
		pos_12.setOnClickListener(click_listener);
		pos_20.setOnClickListener(click_listener);
		pos_21.setOnClickListener(click_listener);
		pos_22.setOnClickListener(click_listener);

		// After either size box changes and both are non-empty, re-reads both values, recounts the
		// frames, refreshes the labels and the row visibility, and restarts the preview. Either
		// box leads to the same recount.
		class CustomTextWatcher implements TextWatcher {
			private EditText mEditText;

			CustomTextWatcher(EditText e) {
				mEditText = e;
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (edit_width.getText().toString().length() > 0 && edit_height.getText().toString().length() > 0) {
					frame_width = Integer.parseInt(edit_width.getText().toString());
					frame_height = Integer.parseInt(edit_height.getText().toString());
					switch (mEditText.getId()) {
						case R.id.edit_height:
							try {
								// Same count as in create. A zero in either box leaves number at
								// 0.
								number = (image_width / frame_width) * (image_height / frame_height);
							} catch (ArithmeticException e) {
								number = 0;
								e.printStackTrace();
							}
							text_fn.setText(String.valueOf(number));
							if (!add) text_fs.setText(String.valueOf(frame_width) + "x" + String.valueOf(frame_height));
							break;
						case R.id.edit_width:
							try {
								number = (image_width / frame_width) * (image_height / frame_height);
							} catch (ArithmeticException e) {
								number = 0;
								e.printStackTrace();
							}
							text_fn.setText(String.valueOf(number));
							if (!add) text_fs.setText(String.valueOf(frame_width) + "x" + String.valueOf(frame_height));
							break;
					}
					if ((frame_width != Global.get().image_width || frame_height != Global.get().image_height) && add) {
						lay_pos.setVisibility(stretch ? View.GONE : View.VISIBLE);
						lay_apply.setVisibility(View.VISIBLE);
						lay_actions.setVisibility(View.VISIBLE);
					} else {
						lay_pos.setVisibility(View.GONE);
						lay_apply.setVisibility(View.GONE);
						lay_actions.setVisibility(View.GONE);
					}
					// Runs on every keystroke. load cancels the previous preview, and its start-up
					// delay keeps fast typing from decoding each partial value.
					OpenSpriteBar.load();
				}
			}
		}
		edit_width.addTextChangedListener(new CustomTextWatcher(edit_width));
		edit_height.addTextChangedListener(new CustomTextWatcher(edit_height));
		// Pressing Done on the keyboard in the height box acts like the OK button.
		class EditorActionListener implements TextView.OnEditorActionListener {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					OpenSpriteBar.ok();
					return true;
				}
				return false;
			}
		}
		edit_height.setOnEditorActionListener(new EditorActionListener());

		// First preview for the starting frame size.
		load();

		// Closing the popup mid-preview cancels the task and lets go of the preview bitmaps.
		pw.setOnDismissListener(new PopupWindow.OnDismissListener() {
			public void onDismiss() {
				if (loading != null && loading.getStatus() == AsyncTask.Status.RUNNING) {
					loading.cancel(true);
					loading = null;
					btm = null;
					System.gc();
				}
			}
		});
	}

	/**
	 * Cancels any running preview, puts the loading label back as the only child, allocates
	 * MAX_PREVIEW empty slots that the task fills by frame index, and starts a new task.
	 */
	private static void load() {
		if (loading != null && loading.getStatus() == AsyncTask.Status.RUNNING) loading.cancel(true);
		lay_preview.removeAllViews();
		lay_preview.addView(text_load);
		text_load.setText(R.string.build_anims);
		btm = new Bitmap[MAX_PREVIEW];
		loading = new loadSamples().execute();
	}

	/**
	 * Empty boxes give error_11 and a frame count below 1 gives error_35. Otherwise the pixel
	 * limit and the memory budget are checked before startAction runs.
	 */
	public static void ok() {
		if (edit_width.getText().toString().length() > 0 &&
				edit_height.getText().toString().length() > 0) {
			frame_width = Integer.parseInt(edit_width.getText().toString());
			frame_height = Integer.parseInt(edit_height.getText().toString());
			if (number < 1)
				InfoBar.create(R.string.error_35, 0);
			else if (frame_width * frame_height > Global.get().MAX_PX && (!add || all_frames)) {
				String text = new DecimalFormat("0.##").format(Global.get().MAX_PX / 2048f / 2048f);
				InfoBar.create(String.format(Global.get().current.getString(R.string.error_03), text), 0);
			} else {
				long RAM = Global.get().RAM();
				// how many frames fit into the available memory at 4 bytes per pixel
				MAX_ANIMS = Math.min(Global.get().MAX_SAMPLES, Math.max(0, (int) (RAM /
						((add && !all_frames ? Global.get().image_width * 4L : frame_width * 4L) *
								(add && !all_frames ? Global.get().image_height : frame_height)))));
				// When adding, frames already in the project count toward the budget. If some room
				// is left, the message reports the budget and the room remaining. If none is left,
				// error_42 is shown.
				if (number + (add ? Global.get().max_anims : 0) >= MAX_ANIMS) {
					if (MAX_ANIMS - (add ? Global.get().max_anims : 0) > 0)
						InfoBar.create(String.format(Global.get().current.getString(
								add ? R.string.error_36 : R.string.error_37), MAX_ANIMS,
								MAX_ANIMS - (add ? Global.get().max_anims : 0)), 1 << 1 | 1 << 3 | 1 << 4);
					else InfoBar.create(R.string.error_42, 0);
				} else OpenSpriteBar.startAction();
			}
		} else InfoBar.create(R.string.error_11, 0);
	}

	/**
	 * Cuts number down to the remaining budget. For example, MAX_ANIMS 100, max_anims 90 and
	 * number 20 give number 10.
	 */
	static void startAction() {
		if (number + (add ? Global.get().max_anims : 0) >= MAX_ANIMS)
			number = MAX_ANIMS - (add ? Global.get().max_anims : 0);
		// Saves an undo point before any project state changes.
		Global.get().saveUndoProject();
		if (add) {
			((EditAct) Global.get().current).saveCurrentFrame();
			// The new frames start at the old end of the project, and the project grows by the
			// frame count.
			Global.get().sel_anim = Global.get().max_anims;
			Global.get().max_anims += number;
			Global.get().sel_layer = 0;
			// Frames that already match the project size use code 32. Otherwise the project takes
			// the frame size, and the code is chosen by stretch and all_frames.
			if (frame_width == Global.get().image_width && frame_height == Global.get().image_height)
				LoadBar.create(32);
			else {
				Global.get().image_width = frame_width;
				Global.get().image_height = frame_height;
				if (stretch)
					if (all_frames) LoadBar.create(33);
					else LoadBar.create(34);
				else if (all_frames) LoadBar.create(35);
				else LoadBar.create(36);
			}
		} else {
			File f = Global.get().opened_file;
			Global.get().lastFiles(true);
			// The opened file's folder becomes the project folder. The project counts as saved
			// only when that folder is one of the app's two folders.
			Global.get().file_dir[0] = f.getAbsolutePath().substring(0, f.getAbsolutePath().lastIndexOf(File.separator));
			Global.get().anim_was_saved = Global.get().file_dir[0].equals(Global.get().FILE_DIR) ||
					Global.get().file_dir[0].equals(Global.get().ANIM_DIR);
			Global.get().file_name[0] = f.getName();
			Global.get().image_width = frame_width;
			Global.get().image_height = frame_height;
			Global.get().max_anims = number;
			// Resets layer names, modes, alpha and frame rates, and leaves a single layer.
			Arrays.fill(Global.get().layer_name, null);
			Arrays.fill(Global.get().layer_mode, (byte) 0);
			Arrays.fill(Global.get().layer_alpha, (byte) 100);
			Arrays.fill(Global.get().anim_rate, (byte) 10);
			Global.get().max_layers = 1;
			Global.get().sel_layer = 0;
			Global.get().clearTempProject();
			LoadBar.create(31);
		}
		// Dismissing also runs the dismiss listener, which cancels any preview still running.
		OpenSpriteBar.pw.dismiss();
	}

	/**
	 * Cuts and scales up to MAX_PREVIEW frames off the UI thread and publishes each frame index as
	 * soon as its slot is filled. A value of -1 reports running out of memory.
	 */
	private static class loadSamples extends AsyncTask<Void, Integer, Void> {
		/**
		 * Swallows the interrupt that cancel(true) causes, so a cancelled run carries on to its
		 * next isCancelled check.
		 */
		private void sleep(long time) {
			try {
				Thread.sleep(time);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			// With no frames, publishing 0 while slot 0 is empty makes onProgressUpdate show
			// error_11.
			if (number <= 0) {
				this.publishProgress(0);
				return null;
			}
			// This delay lets a following load cancel this run before any decoding starts.
			sleep(WAIT_MS);
			if (this.isCancelled()) return null;
			Bitmap newBitmap;
			// The longer side becomes previewSize and the shorter side follows the ratio, never
			// below 1. Example: previewSize 48 and a 32x16 frame give ratio 2 and a 48x24 preview.
			float ratio = (float) frame_width / frame_height;
			int previewX = frame_width >= frame_height ? previewSize : Math.max(1, (int) (previewSize * ratio));
			int previewY = frame_height >= frame_width ? previewSize : Math.max(1, (int) (previewSize / ratio));
			// The last four characters of the file name decide whether the GIF decoder is used.
			String ext = Global.get().opened_file.getName().substring(Global.get().opened_file.getName().length() - 4);
			if (ext.equalsIgnoreCase(Global.get().GIF)) {
				try (FileInputStream in = new FileInputStream(Global.get().opened_file)) {
					GifDecoder gifDecoder = new GifDecoder();
					int status = gifDecoder.read(in);
					if (status == GifDecoder.STATUS_OK) {
						for (int i = 0; i < Math.min(MAX_PREVIEW, number); i++) {
							newBitmap = gifDecoder.getFrame(i);
							if (btm != null) {
								btm[i] = Bitmap.createScaledBitmap(newBitmap, previewX, previewY, false);
								if (btm[i] != null) btm[i].prepareToDraw();
							}
							if (this.isCancelled()) break;
							this.publishProgress(i);
							sleep(1);
						}
					}
				} catch (Exception | OutOfMemoryError e) {
					this.publishProgress(-1);
				}
			} else {
				// Other formats cut frames out of the decoded opened_bitmap.
				for (int i = 0; i < Math.min(MAX_PREVIEW, number); i++) {
					try {
						if (layered) {
							if (!extra) {
								// stack the layer rows from bottom to top into one preview frame
								Paint paintBrush = new Paint();
								newBitmap = Bitmap.createBitmap(frame_width, frame_height, Bitmap.Config.ARGB_8888);
								Canvas canvasBitmap = new Canvas(newBitmap);
								for (int row = 0; row < lastRow; row++) {
									canvasBitmap.save();
									canvasBitmap.drawBitmap(Bitmap.createBitmap(
											Global.get().opened_bitmap, i * frame_width, ((lastRow - 1) - row) * frame_height,
											frame_width, frame_height), 0, 0, paintBrush);
									canvasBitmap.restore();
								}
							} else {
								// With an extra row, frame i is taken from that row at column i
								// modulo the number of columns.
								newBitmap = Bitmap.createBitmap(
										Global.get().opened_bitmap, (i % (image_width / frame_width)) * frame_width, lastRow * frame_height,
										frame_width, frame_height);
							}
						} else {
							// Frames are numbered row by row. With 4 columns, frame 5 sits at
							// column 1, row 1.
							newBitmap = Bitmap.createBitmap(
									Global.get().opened_bitmap, (i % (image_width / frame_width)) * frame_width, (i / (image_width / frame_width)) * frame_height,
									frame_width, frame_height);
						}
						if (btm != null) {
							btm[i] = Bitmap.createScaledBitmap(newBitmap, previewX, previewY, false);
							if (btm[i] != null) btm[i].prepareToDraw();
						}
					} catch (Exception e) {
						this.publishProgress(i);
						return null;
					} catch (OutOfMemoryError e) {
						this.publishProgress(-1);
						return null;
					}
					if (this.isCancelled()) break;
					// The 1 ms pause between frames gives the UI thread time to add each button.
					this.publishProgress(i);
					sleep(1);
				}
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			super.onProgressUpdate(progress);
			if (progress[0] == -1) text_load.setText(R.string.error_42);
			else if (btm == null || btm[progress[0]] == null) text_load.setText(R.string.error_11);
			else {
				int paddX = (previewSize - btm[progress[0]].getWidth()) / 2;
				Button b = new Button(pw.getContentView().getContext());
				b.setWidth((int) Global.get().button_width);
				b.setHeight((int) Global.get().button_width);
				b.setBackgroundResource(Global.get().getTheme(9));
				b.setGravity(Gravity.CENTER);
				b.setPadding(previewPadding + paddX, previewPadding, edgePadding, previewPadding);
				Drawable image = new BitmapDrawable(btm[progress[0]]);
				image.setBounds(0, 0, btm[progress[0]].getWidth(), btm[progress[0]].getHeight());
				b.setCompoundDrawablePadding(previewPadding + paddX);
				b.setCompoundDrawables(image, null, null, null);
				// The first frame replaces the loading label, and later frames are appended after
				// it.
				if (progress[0] == 0) lay_preview.removeAllViews();
				lay_preview.addView(b, layoutParams);
			}
		}

		@Override
		protected void onPostExecute(Void v) {
			super.onPostExecute(null);
			loading = null;
			System.gc();
		}
	}

	/**
	 * Gives each of the nine cells a yes icon when its column and row match Global.pos_x and
	 * pos_y, and a no icon otherwise, both passed through getIconTheme.
	 */
	private static void redrawPos() {
		final Activity c = Global.get().current;
		pos_00.setCompoundDrawablesWithIntrinsicBounds(Global.get().getIconTheme(Global.get().pos_x == 0 && Global.get().pos_y == 0 ?
				c.getResources().getDrawable(R.drawable.ic_yes) : c.getResources().getDrawable(R.drawable.ic_no)), null, null, null);
		pos_01.setCompoundDrawablesWithIntrinsicBounds(Global.get().getIconTheme(Global.get().pos_x == 1 && Global.get().pos_y == 0 ?
				c.getResources().getDrawable(R.drawable.ic_yes) : c.getResources().getDrawable(R.drawable.ic_no)), null, null, null);
		pos_02.setCompoundDrawablesWithIntrinsicBounds(Global.get().getIconTheme(Global.get().pos_x == 2 && Global.get().pos_y == 0 ?
				c.getResources().getDrawable(R.drawable.ic_yes) : c.getResources().getDrawable(R.drawable.ic_no)), null, null, null);
		pos_10.setCompoundDrawablesWithIntrinsicBounds(Global.get().getIconTheme(Global.get().pos_x == 0 && Global.get().pos_y == 1 ?
				c.getResources().getDrawable(R.drawable.ic_yes) : c.getResources().getDrawable(R.drawable.ic_no)), null, null, null);
		pos_11.setCompoundDrawablesWithIntrinsicBounds(Global.get().getIconTheme(Global.get().pos_x == 1 && Global.get().pos_y == 1 ?
				c.getResources().getDrawable(R.drawable.ic_yes) : c.getResources().getDrawable(R.drawable.ic_no)), null, null, null);
		pos_12.setCompoundDrawablesWithIntrinsicBounds(Global.get().getIconTheme(Global.get().pos_x == 2 && Global.get().pos_y == 1 ?
				c.getResources().getDrawable(R.drawable.ic_yes) : c.getResources().getDrawable(R.drawable.ic_no)), null, null, null);
		pos_20.setCompoundDrawablesWithIntrinsicBounds(Global.get().getIconTheme(Global.get().pos_x == 0 && Global.get().pos_y == 2 ?
				c.getResources().getDrawable(R.drawable.ic_yes) : c.getResources().getDrawable(R.drawable.ic_no)), null, null, null);
		pos_21.setCompoundDrawablesWithIntrinsicBounds(Global.get().getIconTheme(Global.get().pos_x == 1 && Global.get().pos_y == 2 ?
				c.getResources().getDrawable(R.drawable.ic_yes) : c.getResources().getDrawable(R.drawable.ic_no)), null, null, null);
		pos_22.setCompoundDrawablesWithIntrinsicBounds(Global.get().getIconTheme(Global.get().pos_x == 2 && Global.get().pos_y == 2 ?
				c.getResources().getDrawable(R.drawable.ic_yes) : c.getResources().getDrawable(R.drawable.ic_no)), null, null, null);
	}
}
