/*
 * Opens the editor's main action menu as a dimmed popup in the top-right corner and routes each
 * entry to another popup, an activity or app shutdown. One shared click listener switches on the
 * clicked view id, and every handled entry dismisses the menu after its action. The popup is kept
 * in the static pw so the listener and later calls to create() see the same window. The casts to
 * EditAct mean the menu has to be opened while an EditAct is the current activity.
 */
package com.evrazo.lets8bit.art;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.text.DecimalFormat;

public class ActionList {
	/**
	 * The last menu popup built; replaced on each create() that gets past the guard.
	 */
	public static PopupWindow pw;

	public static void create() {
		// The menu is only rebuilt when it isn't already showing for the current activity; a popup
		// still showing in another activity is replaced without being dismissed here.
		if(pw != null && pw.isShowing() && pw.getContentView().getContext().equals(Global.get().current)) return;
		final Activity parent = Global.get().current;
		final LayoutInflater infl = (LayoutInflater) parent.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		pw = new PopupWindow(infl.inflate(R.layout.action_list, null, false), WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, true);
		final View master = pw.getContentView();
		pw.setFocusable(true);
		pw.setBackgroundDrawable(parent.getResources().getDrawable(Global.get().getTheme(1)));
		pw.setAnimationStyle(R.style.AnimationPopup);
		
		// Anchored at the top-right corner and inset by panel_offset + button_margins on both
		// axes, so it sits clear of the panel edge.
		pw.showAtLocation(master, Gravity.TOP | Gravity.RIGHT, (int)(Global.get().panel_offset + Global.get().button_margins), (int)(Global.get().panel_offset + Global.get().button_margins));
		// Keeps that position with the popup's own size.
		pw.update(pw.getWidth(), pw.getHeight());
		
		
		// The root view of the popup window carries the window LayoutParams; adding
		// FLAG_DIM_BEHIND to its flags and pushing them through the WindowManager dims the activity behind
		// to 70%.
		final View dv =  pw.getContentView().getRootView();
		if(dv != null) {
        	final WindowManager wm = (WindowManager) parent.getSystemService(Context.WINDOW_SERVICE);
        	final WindowManager.LayoutParams p = (WindowManager.LayoutParams) dv.getLayoutParams();
        	p.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        	p.dimAmount = Global.get().DIM;
        	if(wm != null) wm.updateViewLayout(dv, p);
		}
		
		View.OnClickListener ocl = new View.OnClickListener() {
			public void onClick(View v) {
				// The plain button's id is not among the cases below, so this line is its only
				// action.
				if(v.getId() == R.id.but) pw.dismiss();
				switch(v.getId()) {
					case R.id.text_resize:
						ResizeList.create();
						pw.dismiss();
					break;
					case R.id.text_play:
						PlaybackBar.create();
						pw.dismiss();
					break;
					case R.id.text_info:
						// "0.##" keeps at most two decimals and drops trailing zeros: 3.456 MB
						// prints as "3.46" and 2.0 as "2".
						final DecimalFormat df = new DecimalFormat("0.##");
						final StringBuilder sb = new StringBuilder();
						sb.append(parent.getResources().getString(R.string.file_name)).append("\n");
						sb.append(Global.get().file_name[0]).append("\n").append("\n");
						sb.append(parent.getResources().getString(R.string.file_path)).append("\n");
						sb.append(Global.get().file_dir[0]).append("\n").append("\n");
						sb.append(parent.getResources().getString(R.string.frame_size)).append(" ").append(Global.get().image_width).append("x").append(Global.get().image_height).append(" px\n");
						sb.append(parent.getResources().getString(R.string.number_of_frames)).append(" ").append(Global.get().max_anims).append("\n");
						sb.append(parent.getResources().getString(R.string.number_of_layers)).append(" ").append(Global.get().max_layers).append("\n").append("\n");
						// RAM(true) is divided by 1024*1024 to get megabytes; 5242880 becomes "5".
						sb.append(parent.getResources().getString(R.string.mem_used)).append(" ").append(df.format((double) Global.get().RAM(true)/(1024*1024))).append(" MB\n");
						sb.append(parent.getResources().getString(R.string.mem_available)).append(" ").append(df.format((double) Global.get().RAM()/(1024*1024))).append(" MB\n").append("\n");
						// Frames still available are getMaxAnims() minus the larger of the frame
						// and layer counts, floored at 0: a limit of 50 with 10 frames and 4
						// layers shows 40.
						sb.append(String.format(parent.getString(R.string.mem_frames), String.valueOf(Math.max(0, Global.get().getMaxAnims() - Math.max(Global.get().max_anims, Global.get().max_layers)))));
						InfoBar.create(sb.toString(), 0);
						pw.dismiss();
					break;
					// Before leaving for another activity, the selection is committed and, when
					// number is non-negative, the undo state is saved again.
					case R.id.text_color:
						((EditAct) parent).edit_view.checkSelection();
						if(Global.get().number >= 0) Global.get().resaveUndo(((EditAct) parent).edit_view);
						parent.startActivity(new Intent().setClass(parent, ColorAct.class));
						pw.dismiss();
					break;
					case R.id.text_conf:
						((EditAct) parent).edit_view.checkSelection();
						((EditAct) Global.get().current).refreshScrollButton();
						if(Global.get().number >= 0) Global.get().resaveUndo(((EditAct) parent).edit_view);
						parent.startActivity(new Intent().setClass(parent, ConfigAct.class));
						pw.dismiss();
					break;
					// Commits the selection and undo state like the entries above, then only
					// closes the menu.
					case R.id.text_help:
						((EditAct) parent).edit_view.checkSelection();
						if(Global.get().number >= 0) Global.get().resaveUndo(((EditAct) parent).edit_view);
						pw.dismiss();
					break;
					case R.id.text_about:
						AboutBar.create();
						pw.dismiss();
					break;
					case R.id.text_close:
						((EditAct) parent).closeApp();
						pw.dismiss();
				}
			}
		};

		TextView text_title = (TextView) master.findViewById(R.id.text_title);
		text_title.setTypeface(Global.get().font);
				
		TextView text_resize = (TextView) master.findViewById(R.id.text_resize);
		text_resize.setTypeface(Global.get().font);
		text_resize.setOnClickListener(ocl);

		TextView text_play = (TextView) master.findViewById(R.id.text_play);
		text_play.setTypeface(Global.get().font);
		text_play.setOnClickListener(ocl);

		TextView text_color = (TextView) master.findViewById(R.id.text_color);
		text_color.setTypeface(Global.get().font);
		text_color.setOnClickListener(ocl);

		TextView text_info = (TextView) master.findViewById(R.id.text_info);
		text_info.setTypeface(Global.get().font);
		text_info.setOnClickListener(ocl);

		TextView text_conf = (TextView) master.findViewById(R.id.text_conf);
		text_conf.setTypeface(Global.get().font);
		text_conf.setOnClickListener(ocl);

		TextView text_help = (TextView) master.findViewById(R.id.text_help);
		text_help.setTypeface(Global.get().font);
		text_help.setOnClickListener(ocl);

		TextView text_about = (TextView) master.findViewById(R.id.text_about);
		text_about.setTypeface(Global.get().font);
		text_about.setOnClickListener(ocl);
		
		TextView text_close = (TextView) master.findViewById(R.id.text_close);
		text_close.setTypeface(Global.get().font);
		text_close.setOnClickListener(ocl);
		
		// The theme is applied after the typefaces and covers the eight entries but not the title.
		Global.get().setTextTheme(text_resize, text_play, text_color, text_info, text_conf, text_help, text_about, text_close);
		
		final Button but = (Button) master.findViewById(R.id.but);
		but.setOnClickListener(ocl);
		Global.get().setButTheme(but, false);
	}
}
