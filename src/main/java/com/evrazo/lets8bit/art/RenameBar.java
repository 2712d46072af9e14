/*
 * Shows a dimmed rename popup for the file an ExplorerAct has selected, splitting off the
 * extension so only the base name is edited. create() fills the field, opens the soft keyboard,
 * and routes both the OK button and the keyboard's Done action to ok(). ok() joins the edited name
 * with the saved extension, rejects empty or invalid names, renames the file within its directory
 * and reloads that folder. The edit field and the extension are static fields shared by create()
 * and ok(), so ok() needs create() to have run. The activity passed in must be an ExplorerAct,
 * since it is cast to one throughout.
 */
package com.evrazo.lets8bit.art;

import android.app.Activity;
import android.content.Context;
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

import java.io.File;

public class RenameBar {
	public static PopupWindow pw;
	private static EditText edit_name;
	/**
	 * Extension of the file being renamed, dot included, or empty; reset on each create().
	 */
	private static String file_ext = "";

	public static void create(final Activity activity) {
		if (null != pw && pw.isShowing() && pw.getContentView().getContext().equals(Global.get().current))
			return;

		final Activity parent = activity;
		View PopView;
		LayoutInflater inflater = (LayoutInflater) parent.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		pw = new PopupWindow(inflater.inflate(R.layout.rename_bar, null, false), LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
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

		// Shows the keyboard as the popup opens; only the OK path calls hideSoftInputFromWindow,
		// while the Done path goes straight to ok().
		final InputMethodManager imm = (InputMethodManager)parent.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);

		TextView title = (TextView)PopView.findViewById(R.id.text_title);
		title.setTypeface(((ExplorerAct)parent).font);
		title.setText(R.string.rename_file);

		edit_name = (EditText)PopView.findViewById(R.id.edit_name);
		edit_name.setTypeface(((ExplorerAct)parent).font);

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

		// the extension is kept aside and appended again on rename
		String text = ((ExplorerAct)parent).clickedFile.getName();
		// Reset first so a name without a dot doesn't inherit the previous extension. Splitting at
		// the last dot turns "a.b.png" into base "a.b" plus ".png", and a name like ".cfg" leaves
		// an empty base.
		file_ext = "";
		if (text.contains(".")) {
			file_ext = text.substring(text.lastIndexOf("."));
			text = text.substring(0, text.lastIndexOf("."));
		}
		edit_name.setText(text);
		edit_name.requestFocus();
		edit_name.setLongClickable(false);
		edit_name.setOnEditorActionListener(new onEditorAction());

		final OnClickListener oClick = new OnClickListener() {
			public void onClick(View v) {
				// Acts only when the activity's class name relative to the app package is
				// ExplorerAct.
				if (parent.getLocalClassName().equals("ExplorerAct"))
					switch (v.getId()) {
					case R.id.text_ok:
						imm.hideSoftInputFromWindow(PopView.getWindowToken(), 0);
						ok(parent);
						break;
					}
			}
		};

		TextView textOK = (TextView)PopView.findViewById(R.id.text_ok);
		textOK.setTypeface(((ExplorerAct)parent).font);
		textOK.setOnClickListener(oClick);

		Global.get().setTextTheme(new TextView[] {
				textOK, edit_name
		});
	}

	/**
	 * Reached from the OK button and the keyboard's Done action; needs edit_name and file_ext set
	 * by create().
	 */
	public static void ok(Activity activity) {
		Log.v("name", edit_name.getText().toString());
		try {
			String name = edit_name.getText().toString();
			name += file_ext;
			// The length test rejects an empty base, where only the extension would remain, and
			// the other tests reject the nine listed characters: "my/cat" + ".png" fails, while
			// "cat2" + ".png" passes.
			if (name.length() > file_ext.length() &&
				!name.contains("*") &&
				!name.contains("/") &&
				!name.contains("\\") &&
				!name.contains("?") &&
				!name.contains("\"") &&
				!name.contains(":") &&
				!name.contains(">") &&
				!name.contains("<") &&
				!name.contains("|")) {
				// A failed rename is told as an invalid name is, and the popup stays open.
				if (((ExplorerAct)activity).clickedFile.renameTo(new File(((ExplorerAct)activity).clickedFile.getParent(), name))) {
					((ExplorerAct)activity).openFolder(((ExplorerAct)activity).clickedFile.getParentFile());
					// The listing is reloaded from the parent directory before the popup closes;
					// clickedFile still names the old path, but its parent is the same directory.
					pw.dismiss();
				} else InfoBar.create(R.string.error_12, 0, activity);
			}
			else {
				Log.e("image save", "Invalid file name!");
				InfoBar.create(R.string.error_12, 0, activity);
			}
		} catch (Exception e) {
			// Any exception from reading the field or renaming ends with the same message as an
			// invalid name.
			Log.e("image save", "Invalid file name!");
			InfoBar.create(R.string.error_12, 0, activity);
		}
	}
}
