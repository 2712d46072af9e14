/*
 * Full-screen modal popup listing the release notes for the running version, shown by StartAct
 * when the stored version code differs from it. The notes come from the asset news_<language>.txt,
 * with news_en.txt as a fallback, and each line is followed by a blank line. When the popup was
 * opened over StartAct, closing it calls StartAct.start so the editor launches; the OK label only
 * dismisses.
 */
package com.evrazo.lets8bit.art;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class WhatsnewBar {
	public static PopupWindow pw;

	public static void create() {
		// No second popup while one is already showing over the current activity.
		if (pw != null) if (pw.isShowing() && pw.getContentView().getContext().equals(Global.get().current)) return;
		final Activity parent = Global.get().current;
		final Typeface font;
		// With no Global instance the font is loaded straight from the assets.
		if (Global.get() == null) font = Typeface.createFromAsset(parent.getAssets(), "font.ttf");
		else font = Global.get().font;


		LayoutInflater inflater = (LayoutInflater) parent.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		pw = new PopupWindow(inflater.inflate(R.layout.whatsnew_bar, null, false), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
		final View popView = pw.getContentView();
		pw.setFocusable(true);
		LinearLayout frame = pw.getContentView().findViewById(R.id.frame);
		Global.get().setLayTheme(new LinearLayout[] {frame});


		pw.setAnimationStyle(R.style.AnimationPopup);
		pw.showAtLocation(popView, Gravity.CENTER, 0, 0);
		pw.update(0, 0, pw.getWidth(), pw.getHeight());

		View container = pw.getContentView().getRootView();
		if (container != null) {
			WindowManager wm = (WindowManager) parent.getSystemService(Context.WINDOW_SERVICE);
			WindowManager.LayoutParams p = (WindowManager.LayoutParams) container.getLayoutParams();
			p.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
			p.dimAmount = Global.get().DIM;
			if (wm != null) wm.updateViewLayout(container, p);
		}

		View.OnClickListener click = view -> {
			switch (view.getId()) {
				case R.id.text_ok: pw.dismiss(); break;
			}
		};
		TextView text_title = popView.findViewById(R.id.text_title);
		text_title.setTypeface(font);
		// The whats_new string is a format whose placeholder receives the version name.
		text_title.setText(String.format(parent.getString(R.string.whats_new), Global.get().versionname));
		Global.get().setTextThemeSolid(text_title);

		TextView text_ok = popView.findViewById(R.id.text_ok);
		text_ok.setTypeface(font);
		text_ok.setOnClickListener(click);


		StringBuffer sb = new StringBuffer();
		String in_file = "news_"+Global.get().LOCALES[Global.get().LANGUAGE]+".txt";
		try {
			InputStream is = parent.getAssets().open(in_file);
			InputStreamReader isr = new InputStreamReader(is, "utf-8");
			BufferedReader br = new BufferedReader(isr);
			String line;
			while ((line = br.readLine()) != null) sb.append(line+"\n\n");
			br.close();

		} catch (Exception e) {
			e.printStackTrace();
			// Fall back to the English news file
			try {
				InputStream is = parent.getAssets().open("news_en.txt");
				InputStreamReader isr = new InputStreamReader(is, "utf-8");
				BufferedReader br = new BufferedReader(isr);
				String line;
				while ((line = br.readLine()) != null) { sb.append(line+"\n\n"); }
				br.close();
			} catch (Exception ex) {
				ex.printStackTrace();
				// If neither asset can be read, the popup is closed before any text is set.
				pw.dismiss();
			}
		}
		TextView text_list = popView.findViewById(R.id.text_list);
		text_list.setTypeface(font);
		// Drops the final character so the text does not end on a blank line: "A\n\nB\n\n" becomes
		// "A\n\nB\n"; an empty buffer is shown unchanged.
		text_list.setText(sb.length() > 0 ? sb.delete(sb.length()-1, sb.length()) : sb);
		text_list.setTextColor(parent.getResources().getColor(Global.get().getTheme(7)));


		pw.setOnDismissListener(() -> {
			// Only StartAct waits on this popup to continue; opened over any other activity,
			// dismissal does nothing more.
			if (parent.getLocalClassName().equals("StartAct")) {
				((StartAct) parent).start();
			}
		});

		Global.get().setTextTheme(new TextView[] {text_ok});
	}
}
