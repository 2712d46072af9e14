/*
 * Shows a centred, dimmed menu of five image operations over the current activity. Each entry
 * opens its next popup and then dismisses this one: the first four call ResizeBar.create with
 * modes 0 to 3 in the order stretch, crop, rotate, mirror, and the last opens EffectList. create()
 * returns early when the menu is already showing for the current activity.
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
import android.widget.TextView;

public class ResizeList {
	/**
	 * Static so the click handler can dismiss the menu after opening the next popup.
	 */
	public static PopupWindow pw;

	public static void create() {
		if (null != pw && pw.isShowing() && pw.getContentView().getContext().equals(Global.get().current))
			return;

		final Activity parent = Global.get().current;
		View PopView;
		LayoutInflater inflater = (LayoutInflater) parent.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		pw = new PopupWindow(inflater.inflate(R.layout.resize_list, null, false), LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
		PopView = pw.getContentView();
		pw.setFocusable(true);
		pw.setBackgroundDrawable(parent.getResources().getDrawable(Global.get().getTheme(1)));
		pw.setAnimationStyle(R.style.AnimationPopup);
	    // Centred on screen, unlike the top-anchored bars.
	    pw.showAtLocation(PopView, Gravity.CENTER, 0, 0);
        pw.update(0, 0, pw.getWidth(), pw.getHeight());
		View container = pw.getContentView().getRootView();
        if(container != null) {
 	        WindowManager wm = (WindowManager)parent.getSystemService(Context.WINDOW_SERVICE);
 	        WindowManager.LayoutParams p = (WindowManager.LayoutParams)container.getLayoutParams();
 	        p.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
 	        p.dimAmount=Global.get().DIM;
 	        if(wm != null) wm.updateViewLayout(container, p);
        }

		((TextView)PopView.findViewById(R.id.text_title)).setTypeface(Global.get().font);

		// Each case opens its popup first and dismisses this menu second; an id not listed here
		// leaves the menu open.
		final OnClickListener oClick = new OnClickListener() {
			public void onClick(View v) {
				switch (v.getId()) {
					case R.id.text_stretch:
						ResizeBar.create(0);
						pw.dismiss();
						break;
					case R.id.text_crop:
						ResizeBar.create(1);
						pw.dismiss();
						break;
					case R.id.text_rotate:
						ResizeBar.create(2);
						pw.dismiss();
						break;
					case R.id.text_mirror:
						ResizeBar.create(3);
						pw.dismiss();
						break;
					case R.id.text_effect:
						EffectList.create();
						pw.dismiss();
						break;
				}
			}
		};

		TextView textStretch = (TextView)PopView.findViewById(R.id.text_stretch);
		textStretch.setTypeface(Global.get().font);
		textStretch.setOnClickListener(oClick);
		TextView textCrop = (TextView)PopView.findViewById(R.id.text_crop);
		textCrop.setTypeface(Global.get().font);
		textCrop.setOnClickListener(oClick);
		TextView textRotate = (TextView)PopView.findViewById(R.id.text_rotate);
		textRotate.setTypeface(Global.get().font);
		textRotate.setOnClickListener(oClick);
		TextView textMirror = (TextView)PopView.findViewById(R.id.text_mirror);
		textMirror.setTypeface(Global.get().font);
		textMirror.setOnClickListener(oClick);
		TextView textEffect = (TextView)PopView.findViewById(R.id.text_effect);
		textEffect.setTypeface(Global.get().font);
		textEffect.setOnClickListener(oClick);
		Global.get().setTextTheme(new TextView[] {
				textStretch, textCrop, textRotate, textMirror, textEffect
		});
	}
}
