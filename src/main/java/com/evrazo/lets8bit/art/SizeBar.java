/*
 * Shows a dimmed popup for entering a new image width and height, with an optional aspect lock.
 * create() fills both fields from Global's image size, which also becomes the reference ratio in
 * image_width and image_height. While the lock is on, every text change goes through
 * rewriteAspect(), which rescales the field not being edited from that reference. ok(), reached
 * from the OK button or the Done action on the height field, checks the size against available
 * memory and Global's MAX_PX; if it fits, ok() stores the size in Global and starts LoadBar mode
 * 7.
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
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import java.text.DecimalFormat;

public class SizeBar {
	public static PopupWindow pw;
	/**
	 * ok() and rewriteAspect() read these, so create() must have set them first.
	 */
	public static EditText edit_width, edit_height;
	/**
	 * Reference size for the aspect lock: loaded from Global in create(), re-read from the fields
	 * when the lock is switched on, and overwritten by the parsed values in ok(), even when that
	 * size is then rejected.
	 */
	private static int image_width, image_height;

	public static void create() {
		if (null != pw && pw.isShowing() && pw.getContentView().getContext().equals(Global.get().current))
			return;

		final Activity parent = Global.get().current;
		View PopView;
		LayoutInflater inflater = (LayoutInflater) parent.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		pw = new PopupWindow(inflater.inflate(R.layout.size_bar, null, false), LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
		PopView = pw.getContentView();
		pw.setFocusable(true);
		pw.setBackgroundDrawable(parent.getResources().getDrawable(Global.get().getTheme(1)));
		pw.setAnimationStyle(R.style.AnimationPopup);
	    pw.showAtLocation(PopView, Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, 0);
        pw.update(0, 0, pw.getWidth(), pw.getHeight());
		View container = pw.getContentView().getRootView();
        if(container != null) {
 	        WindowManager wm = (WindowManager)parent.getSystemService(Context.WINDOW_SERVICE);
 	        WindowManager.LayoutParams p = (WindowManager.LayoutParams)container.getLayoutParams();
 	        p.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
 	        p.dimAmount=Global.get().DIM;
 	        if(wm != null) wm.updateViewLayout(container, p);
        }

		final InputMethodManager imm = (InputMethodManager)parent.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);

		image_width = Global.get().image_width;
		image_height = Global.get().image_height;

		edit_width = ((EditText)PopView.findViewById(R.id.edit_width));
		edit_width.setTypeface(Global.get().font);
		edit_width.setText(String.valueOf(image_width));
		edit_width.setNextFocusDownId(R.id.edit_height);
		edit_width.requestFocus();
		edit_height = ((EditText)PopView.findViewById(R.id.edit_height));
		edit_height.setTypeface(Global.get().font);
		edit_height.setText(String.valueOf(image_height));
		edit_height.setNextFocusDownId(R.id.edit_height);
		edit_width.setLongClickable(false);
		edit_height.setLongClickable(false);

		final TextView text_aspect = (TextView)PopView.findViewById(R.id.text_aspect);
		text_aspect.setTypeface(Global.get().font);
		text_aspect.setCompoundDrawablesWithIntrinsicBounds(null, null, 
		Global.get().conf_aspect?parent.getResources().getDrawable(R.drawable.ic_yes):parent.getResources().getDrawable(R.drawable.ic_no), null);

		final OnClickListener oClick = new OnClickListener() {
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.text_ok:
					imm.hideSoftInputFromWindow(PopView.getWindowToken(), 0);
					ok(parent);
					break;
				case R.id.text_aspect:
					Global.get().conf_aspect=!Global.get().conf_aspect;
					text_aspect.setCompoundDrawablesWithIntrinsicBounds(null, null, 
					Global.get().getIconTheme(Global.get().conf_aspect?parent.getResources().getDrawable(R.drawable.ic_yes):parent.getResources().getDrawable(R.drawable.ic_no)), null);
					
					// Switching the lock on makes the sizes now typed the new ratio. The width is
					// parsed into a local first, so if either field fails to parse, neither
					// reference value changes.
					if (Global.get().conf_aspect) {
						try {
							int w = Integer.parseInt(edit_width.getText().toString());
							image_height = Integer.parseInt(edit_height.getText().toString());
							image_width = w;
						} catch (NumberFormatException e) {
							e.printStackTrace();
						}
					}
					// Also runs when the lock was just turned off, where rewriteAspect() does
					// nothing.
					rewriteAspect();
					break;
				}
			}
		};

		((TextView)PopView.findViewById(R.id.text_title)).setTypeface(Global.get().font);
		((TextView)PopView.findViewById(R.id.text_x)).setTypeface(Global.get().font);
		TextView textOK = (TextView)PopView.findViewById(R.id.text_ok);
		textOK.setTypeface(Global.get().font);
		textOK.setOnClickListener(oClick);

		class CustomTextWatcher implements TextWatcher {
		    CustomTextWatcher(EditText e) {
		    }

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}

			@Override
			public void afterTextChanged(Editable editText) {
				// Each edit rescales the other field. That field's own watcher then runs, but the
				// w != scaled and h != scaled checks stop the loop.
				rewriteAspect();
			}
		}
		// One watcher per field; the constructor argument is not stored, so both behave alike and
		// rewriteAspect() picks the direction from focus.
		edit_width.addTextChangedListener(new CustomTextWatcher(edit_width));
		edit_height.addTextChangedListener(new CustomTextWatcher(edit_height));

		text_aspect.setOnClickListener(oClick);

		Global.get().setTextTheme(new TextView[] {
				text_aspect, textOK, edit_width, edit_height
		});

		class onEditorAction implements OnEditorActionListener {
			@Override
			public boolean onEditorAction(TextView actionTxtView, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					ok(parent);
					return true;
				}
				return false;
			}
		}
		// Only the height field confirms on the Done action.
		edit_height.setOnEditorActionListener(new onEditorAction());
	}

	// keeps the other side in proportion to the stored size, capped at 9999
	private static void rewriteAspect() {
		if (Global.get().conf_aspect) {
			try {
				int w = Integer.parseInt(edit_width.getText().toString());
				int h = Integer.parseInt(edit_height.getText().toString());

				// The focused field is the one being edited, so the other is derived. With a 64x32
				// reference, typing width 100 gives height 32*(100/64) = 50, and typing height 16
				// gives width 32.
				if (edit_height.isFocused()) {
					int scaled = (int)Math.min((float)image_width*((float)h/(float)image_height), 9999);
					if (w != scaled)
						edit_width.setText(String.valueOf(scaled));
				}
				else {
					int scaled = (int)Math.min((float)image_height*((float)w/(float)image_width), 9999);
					if (h != scaled)
						edit_height.setText(String.valueOf(scaled));
				}
			} catch (Exception e) {
				// An empty or non-numeric field throws during parsing and leaves the other field
				// unchanged.
				e.printStackTrace();
			}
		}
	}
	
	public static void ok(Activity activity) {
		Log.v("size", edit_width.getText().toString()+"x"+edit_height.getText().toString());
		
		try {
			image_width = Integer.parseInt(edit_width.getText().toString());
			image_height = Integer.parseInt(edit_height.getText().toString());
	
			// 4 bytes per pixel must fit into the available memory
			long available = Global.get().RAM();
			if (image_width <= 0 || image_height <= 0 || image_width*image_height*4L > available) {
				DecimalFormat df = new DecimalFormat("0.##");
				double d = available;
				// 4194304 is 4 * 1048576, so the message shows available/4 pixels in units of
				// 1048576 pixels, the same unit used for MAX_PX below; 67108864 bytes shows as 16.
				d /= 4194304.0;
				String mb = df.format(d);

				Log.e("image create", "Image size must be greater than 0 px and less " + String.valueOf(available/4)+" px");
				InfoBar.create(String.format(activity.getString(R.string.error_03),mb),0);
			}
			else {
				// Second limit, checked only after the memory test passes.
				if (image_width*image_height > Global.get().MAX_PX) {
					DecimalFormat df = new DecimalFormat("0.##");
					double d = Global.get().MAX_PX;
					d /= 1048576.0;
					String mb = df.format(d);

					InfoBar.create(String.format(activity.getString(R.string.error_03),mb),0);
				}
				else {
					// lastFiles(false) is called before Global's size changes; then LoadBar mode 7
					// takes over and this popup closes.
					Global.get().lastFiles(false);	
					Global.get().image_width = image_width;
					Global.get().image_height = image_height;
					LoadBar.create(7);
					pw.dismiss();
				}
			}
		} catch (NumberFormatException nfe) {
			// Reached when a field is empty or not an integer; image_width may already hold the
			// parsed width.
			Log.e("image create", "Invalid values!");
			InfoBar.create(R.string.error_11, 0);
		}
	}
}
