/*
 * Shows a dimmed popup over the current activity for setting the animation playback speed and
 * switching frame interpolation on or off. create() builds the popup, maps Global's
 * animation_speed onto a seek bar and attaches a click listener and a seek listener. Both
 * listeners write straight back into Global, and when the host is an EditAct they step its
 * frame_num back one and repost its mStep runnable. setInfo() turns the speed and the per-frame
 * anim_rate array into a label showing speed and total time, and needs text_speed to have been set
 * by create() first.
 */
package com.evrazo.lets8bit.art;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import java.text.DecimalFormat;

public class PlaybackBar {
	/**
	 * The popup last built by create(); static so the guard at the top of create() and the OK
	 * handler can reach it.
	 */
	public static PopupWindow pw;
	private static TextView text_speed;
	private static TextView text_inter;

	/**
	 * Returns early when a popup is already showing for the current activity, so repeated calls
	 * don't stack popups; a popup left from another activity is replaced.
	 */
	public static void create() {
		if (null != pw && pw.isShowing() && pw.getContentView().getContext().equals(Global.get().current))
			return;

		final Activity parent = Global.get().current;
		View PopView;
		LayoutInflater inflater = (LayoutInflater) parent.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		pw = new PopupWindow(inflater.inflate(R.layout.playback_bar, null, false), LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
		PopView = pw.getContentView();
		pw.setFocusable(true);
		pw.setBackgroundDrawable(parent.getResources().getDrawable(Global.get().getTheme(1)));
		pw.setAnimationStyle(R.style.AnimationPopup);
	    pw.showAtLocation(PopView, Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, 0);
        pw.update(0, 0, pw.getWidth(), pw.getHeight());
	    // The dim settings live on the layout params of the popup's root view, so they are changed
	    // there and pushed back through the WindowManager; the null checks skip dimming instead of
	    // failing.
	    View container = pw.getContentView().getRootView();
        if(container != null) {
 	        WindowManager wm = (WindowManager)parent.getSystemService(Context.WINDOW_SERVICE);
 	        WindowManager.LayoutParams p = (WindowManager.LayoutParams)container.getLayoutParams();
 	        // Adds dim-behind to the window flags, darkening the activity to 70 percent
 	        // behind the popup.
 	        p.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
 	        p.dimAmount=Global.get().DIM;
 	        if(wm != null) wm.updateViewLayout(container, p);
        }

		((TextView)PopView.findViewById(R.id.text_title)).setTypeface(Global.get().font);

		text_speed = (TextView)PopView.findViewById(R.id.text_speed);
		text_speed.setTypeface(Global.get().font);
		text_inter = (TextView)PopView.findViewById(R.id.text_inter);
		text_inter.setTypeface(Global.get().font);
		text_inter.setCompoundDrawablesWithIntrinsicBounds(null, null, 
		Global.get().conf_play_interpolation?parent.getResources().getDrawable(R.drawable.ic_yes):parent.getResources().getDrawable(R.drawable.ic_no), null);

		TextView textOK = (TextView)PopView.findViewById(R.id.text_ok);

		final SeekBar seekSpeed = (SeekBar)PopView.findViewById(R.id.seek_speed);
		// Progress 0 to 8 gives speeds 1 to 9, progress 9 gives 10, and each further step adds 10,
		// so the top value MAX_FPS+8 reads back as MAX_FPS*10.
		seekSpeed.setMax(Global.get().MAX_FPS+8);

		// speeds below 10 take one step each, higher speeds one step per 10
		int keep_speed;
		// Speeds of 10 or more are truncated to a tens step: 20 gives progress 10 and reads back
		// as 20, while 25 also gives progress 10 and would read back as 20 on the next slider
		// change.
		if (Global.get().animation_speed >= 10) {
			double p = Global.get().animation_speed;
			p *= 0.1;
			keep_speed = (int)p + 8;
		}
		else
			keep_speed = Global.get().animation_speed - 1;

		// The seek listener is attached only at the end of create(), so this initial setProgress
		// does not rewrite animation_speed or touch the EditAct's playback.
		seekSpeed.setProgress(keep_speed);
		seekSpeed.setProgressDrawable(Global.get().current.getResources().getDrawable(Global.get().getTheme(3)));
		// Must run after text_speed is assigned above; it fills the label for the speed just
		// loaded.
		setInfo();

		textOK.setTypeface(Global.get().font);

		Global.get().setTextTheme(new TextView[] {
			textOK, text_inter 
		});

		final OnClickListener oClick = new OnClickListener() {
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.text_ok:
					pw.dismiss();
					break;
				case R.id.text_inter:
					Global.get().conf_play_interpolation=!Global.get().conf_play_interpolation;
					text_inter.setCompoundDrawablesWithIntrinsicBounds(null, null, 
					Global.get().getIconTheme(Global.get().conf_play_interpolation?parent.getResources().getDrawable(R.drawable.ic_yes):parent.getResources().getDrawable(R.drawable.ic_no)), null);
					
					// Only when interpolation is switched on during EditAct playback: frame_num
					// steps back one, wrapping from 0 to max_anims-1, that frame becomes
					// interbitmap, and mStep is removed before being posted so only one run is
					// pending.
					if (Global.get().conf_play_interpolation && parent instanceof EditAct && ((EditAct)parent).play_state) {
						((EditAct)parent).frame_num--;
						if (((EditAct)parent).frame_num < 0)
							((EditAct)parent).frame_num = Global.get().max_anims-1;
						((EditAct)parent).edit_view.interbitmap = ((EditAct)parent).frames[((EditAct)parent).frame_num];
						((EditAct)parent).edit_view.startCheck();

						((EditAct)parent).mHandler.removeCallbacks(((EditAct)parent).mStep);
						((EditAct)parent).mHandler.post(((EditAct)parent).mStep);
					}
					break;
				}
			}
		};


		final OnSeekBarChangeListener osSeek = new OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				switch(seekBar.getId()) {
					case R.id.seek_speed:
						// Inverse of the mapping in create(): progress 3 gives speed 4, and
						// progress 12 gives (12-8)*10 = 40.
						if (seekBar.getProgress() < 10)
							Global.get().animation_speed = seekBar.getProgress()+1;
						else
							Global.get().animation_speed = (seekBar.getProgress()-8)*10;

						// Unlike the interpolation toggle, this runs for any EditAct whether or
						// not play_state is set. It uses the same frame step-back, wrap and single
						// repost of mStep.
						if (parent instanceof EditAct) {
						((EditAct)parent).frame_num--;
						if (((EditAct)parent).frame_num < 0)
							((EditAct)parent).frame_num = Global.get().max_anims-1;

						((EditAct)parent).mHandler.removeCallbacks(((EditAct)parent).mStep);
						((EditAct)parent).mHandler.post(((EditAct)parent).mStep);
						}
						// Refreshes the label on every progress change, whatever the value of
						// fromUser.
						setInfo();
						break;
				}
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		};

		textOK.setOnClickListener(oClick);
		text_inter.setOnClickListener(oClick);
		seekSpeed.setOnSeekBarChangeListener(osSeek);
	}

	/**
	 * Builds "speed frame_per_sec (time sec)". The speed is animation_speed/10, so 15 shows as
	 * 1.5. The time is the sum of anim_rate[i]/animation_speed over the first max_anims entries:
	 * three frames of rate 2 at speed 10 give 0.6.
	 */
	private static void setInfo() {
		Activity parent = Global.get().current;

		DecimalFormat df = new DecimalFormat("0.##");
		String res_speed = df.format(Global.get().animation_speed*0.1f);
		
		float res_time = 0;
		for (int i=0; i<Global.get().max_anims; i++) {
			res_time += Global.get().anim_rate[i]/(float)Global.get().animation_speed;
		}
		
		// The number of decimals drops as the total grows: 0.05 keeps up to three places, 0.6 two,
		// 3.14 one (shown as 3.1), and 12.4 none.
		if (res_time < 0.1)
			df = new DecimalFormat("0.###");
		else
			if (res_time < 1)
				df = new DecimalFormat("0.##");
			else
				if (res_time < 10)
					df = new DecimalFormat("0.#");
				else
					df = new DecimalFormat("0");
		
		String res_time_str = df.format(res_time);
		text_speed.setText(res_speed+" "+parent.getResources().getString(R.string.frame_per_sec)+" ("+res_time_str+" "+parent.getResources().getString(R.string.sec)+")");
	}
}
