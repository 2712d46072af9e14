/*
 * Shows a centred, dimmed popup of image effects plus a toggle that decides whether they apply to
 * all frames. create takes its activity from Global's current field rather than from a parameter,
 * and stores the popup in the static pw for the reopen guard and the click listener. Toggling
 * flips Global.conf_all_frames and redraws its yes/no icon while leaving the popup open. Choosing
 * an effect first saves an undo snapshot when the toggle is on, then starts a LoadBar with that
 * effect's code and closes the popup.
 */
package com.evrazo.lets8bit.art;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

public class EffectList{
    public static PopupWindow pw;
	
	/**
	 * Global.get().current must be set before calling; it serves both as the inflating activity
	 * and in the guard that returns early when the popup is already showing over it.
	 */
	static public void create() {	
 	
		if(pw!=null && pw.isShowing() && pw.getContentView().getContext().equals(Global.get().current))
			return;

		final Activity parent = Global.get().current;
		LayoutInflater inflater = (LayoutInflater) parent.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.effect_list, null, false);
	 
		pw = new PopupWindow(
			view,
			LayoutParams.WRAP_CONTENT,
			LayoutParams.WRAP_CONTENT,
			true);
		view = pw.getContentView(); 		
		pw.setFocusable(true);
		pw.setBackgroundDrawable(parent.getResources().getDrawable(Global.get().getTheme(1)));

		pw.setAnimationStyle(R.style.AnimationPopup);
		pw.showAtLocation(view, Gravity.CENTER, 0, 0);

		pw.update(0, 0, pw.getWidth(), pw.getHeight());


		// Done after showAtLocation so the root view carries WindowManager.LayoutParams that can
		// take the dim flag.
		View root = pw.getContentView().getRootView();
		if(root!=null) {
			WindowManager wm = (WindowManager)parent.getSystemService(Context.WINDOW_SERVICE);
			WindowManager.LayoutParams p = (WindowManager.LayoutParams)root.getLayoutParams();
			// Adds dim-behind to the window flags.
			p.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
			p.dimAmount=Global.get().DIM;
			if(wm != null)
				wm.updateViewLayout(root, p);
		}
		
		TextView text_title = (TextView)view.findViewById(R.id.text_title);
		text_title.setTypeface(Global.get().font);
			
		final TextView text_all = (TextView)view.findViewById(R.id.text_all);
		text_all.setTypeface(Global.get().font);
		// The initial icon reflects the stored flag: ic_yes when all-frames is on, ic_no
		// otherwise.
		text_all.setCompoundDrawablesWithIntrinsicBounds(null, null, 
		Global.get().conf_all_frames ? parent.getResources().getDrawable(R.drawable.ic_yes) : parent.getResources().getDrawable(R.drawable.ic_no), null);
		
		OnClickListener action = new OnClickListener() {
			@Override
			public void onClick(View view) {
				switch(view.getId())
				{
				case R.id.text_all:  
					Global.get().conf_all_frames = !Global.get().conf_all_frames;
					Drawable d = Global.get().conf_all_frames ? parent.getResources().getDrawable(R.drawable.ic_yes) : parent.getResources().getDrawable(R.drawable.ic_no);
					// With a colour theme above 0, the new icon is passed through getIconTheme
					// before it is set.
					if(Global.get().conf_color_theme>0)
						d = Global.get().getIconTheme(d);
					text_all.setCompoundDrawablesWithIntrinsicBounds(null, null, d, null);
				break;
				case R.id.text_bw:  
					// The undo snapshot is taken only in all-frames mode and before the load
					// starts; the effects pass LoadBar codes 12, 13 and 46.
					if(Global.get().conf_all_frames) 
						Global.get().saveUndoProject();
					LoadBar.create(12);
					pw.dismiss();
				break;
				case R.id.text_invert:  
					if(Global.get().conf_all_frames) 
						Global.get().saveUndoProject();
					LoadBar.create(13);
					pw.dismiss();
				break;
				case R.id.text_8bit:
					if(Global.get().conf_all_frames) 
						Global.get().saveUndoProject();
					LoadBar.create(46);
					pw.dismiss();
				break;
				}
			}

		};
		
		
		
		
			
			TextView text_bw = (TextView)view.findViewById(R.id.text_bw);
			text_bw.setTypeface(Global.get().font);
			text_bw.setOnClickListener(action);
				
			TextView text_invert = (TextView)view.findViewById(R.id.text_invert);
			text_invert.setTypeface(Global.get().font);
			text_invert.setOnClickListener(action);
			
			TextView text_8bit = (TextView)view.findViewById(R.id.text_8bit);
			text_8bit.setTypeface(Global.get().font);
			text_8bit.setOnClickListener(action);	
			
		Global.get().setTextTheme(new TextView[]{text_bw, text_invert, text_8bit, text_all});
		
		// The toggle listener does not dismiss the popup, so the flag can be flipped several times
		// before an effect is picked.
		text_all.setOnClickListener(action);	

		 
	
	}
}
