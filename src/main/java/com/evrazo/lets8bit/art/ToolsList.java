/*
 * Modal popup for choosing the editor's drawing tool, built anew on each create() call and kept in
 * static fields. Each label's position in toolid is the tool number stored in Global.tool, so a
 * click on toolid[i] sets tool i and refreshViews moves the highlight. The effect and options
 * labels open EffectList or BrushBar and close this popup. The tool active when the popup opened
 * is kept in prev, and on dismissal EditAct.setTool runs only if the tool changed. create()
 * expects Global's current activity to be an EditAct.
 */
package com.evrazo.lets8bit.art;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

public class ToolsList {
	private static int button_padding, prev;
	public static PopupWindow pw;
	public static DisplayMetrics metrics;
	public static Resources resources;
	/**
	 * Array order defines the tool numbers and differs from the layout's label order; index 5, the
	 * selection tool, is the one the tool-5 check below depends on.
	 */
	private static int[] toolid = {R.id.text_brush, R.id.text_line, R.id.text_fill, R.id.text_swap, R.id.text_drop, R.id.text_select, R.id.text_square, R.id.text_circle, R.id.text_spray, R.id.text_magicwand};

	public static void create() {
		// No second popup while one is already showing over the current activity; a popup left
		// from another activity is replaced.
		if (pw != null) if (pw.isShowing() && pw.getContentView().getContext().equals(Global.get().current)) return;
		final Activity parent = Global.get().current;
		resources = parent.getBaseContext().getResources();
		metrics = resources.getDisplayMetrics();
		button_padding = (int) Global.get().button_padding;
		prev = Global.get().tool;

		LayoutInflater inflater = (LayoutInflater) parent.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		pw = new PopupWindow(inflater.inflate(R.layout.tools_list, null, false), ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		final View popView = pw.getContentView();
		pw.setFocusable(true);
		pw.setBackgroundDrawable(parent.getResources().getDrawable(Global.get().getTheme(1)));
		pw.setAnimationStyle(R.style.AnimationPopup);
		pw.showAtLocation(popView, Gravity.CENTER, 0, 0);
		pw.update(0, 0, pw.getWidth(), pw.getHeight());
		// Dim the screen behind the popup
		View container = pw.getContentView().getRootView();
		if (container != null) {
			WindowManager wm = (WindowManager) parent.getSystemService(Context.WINDOW_SERVICE);
			// The popup's root view holds the popup window's WindowManager params, so adding
			// FLAG_DIM_BEHIND there and updating the layout dims the activity beneath by DIM.
			WindowManager.LayoutParams p = (WindowManager.LayoutParams) container.getLayoutParams();
			p.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
			p.dimAmount = Global.get().DIM;
			if (wm != null) wm.updateViewLayout(container, p);
		}

		View.OnClickListener click = view -> {
			for (int i = 0; i< toolid.length; ++i) {
				if (view.getId() == toolid[i]) {
					// Leaving the selection tool (5) for any other lets the edit view settle its
					// selection first; clicking selection again skips this.
					if (Global.get().tool == 5 && i != 5) ((EditAct) Global.get().current).edit_view.checkSelection();
					Global.get().tool = i;
					refreshViews(popView);
				}
			}
			// Tool labels match none of these ids; only the three action labels do something here.
			switch (view.getId()) {
				case R.id.text_effect:
					EffectList.create();
					// The next popup is created before this one closes, and closing still runs the
					// tool-change check in the dismiss listener.
					pw.dismiss();
					break;
				case R.id.text_opt:
					BrushBar.create();
					pw.dismiss();
					break;
				case R.id.text_ok:
					pw.dismiss();
					break;
			}
		};

		((TextView) popView.findViewById(R.id.text_title)).setTypeface(Global.get().font);
		TextView text_brush = popView.findViewById(R.id.text_brush);
		TextView text_line = popView.findViewById(R.id.text_line);
		TextView text_square = popView.findViewById(R.id.text_square);
		TextView text_circle = popView.findViewById(R.id.text_circle);
		TextView text_spray = popView.findViewById(R.id.text_spray);
		TextView text_fill = popView.findViewById(R.id.text_fill);
		TextView text_swap = popView.findViewById(R.id.text_swap);
		TextView text_drop = popView.findViewById(R.id.text_drop);
		TextView text_select = popView.findViewById(R.id.text_select);
		TextView text_magicwand = popView.findViewById(R.id.text_magicwand);
		TextView text_effect = popView.findViewById(R.id.text_effect);
		TextView text_opt = popView.findViewById(R.id.text_opt);
		TextView text_ok = popView.findViewById(R.id.text_ok);
		text_brush.setTypeface(Global.get().font);
		text_line.setTypeface(Global.get().font);
		text_square.setTypeface(Global.get().font);
		text_circle.setTypeface(Global.get().font);
		text_spray.setTypeface(Global.get().font);
		text_fill.setTypeface(Global.get().font);
		text_swap.setTypeface(Global.get().font);
		text_drop.setTypeface(Global.get().font);
		text_select.setTypeface(Global.get().font);
		text_magicwand.setTypeface(Global.get().font);
		text_effect.setTypeface(Global.get().font);
		text_opt.setTypeface(Global.get().font);
		text_ok.setTypeface(Global.get().font);

		Global.get().setTextTheme(new TextView[] {text_brush, text_line, text_square, text_circle, text_spray, text_fill, text_swap, text_drop, text_select, text_magicwand, text_effect, text_opt, text_ok});
		// Highlights the current tool before any click.
		refreshViews(popView);

		text_brush.setOnClickListener(click);
		text_line.setOnClickListener(click);
		text_square.setOnClickListener(click);
		text_circle.setOnClickListener(click);
		text_spray.setOnClickListener(click);
		text_fill.setOnClickListener(click);
		text_swap.setOnClickListener(click);
		text_drop.setOnClickListener(click);
		text_select.setOnClickListener(click);
		text_magicwand.setOnClickListener(click);
		text_effect.setOnClickListener(click);
		text_opt.setOnClickListener(click);
		text_ok.setOnClickListener(click);

		// Runs however the popup closes, including via the effect and options labels.
		pw.setOnDismissListener(() -> { if (prev != Global.get().tool) ((EditAct) Global.get().current).setTool(); });
	}

	/**
	 * The first pass gives every tool label the theme background; the second marks the label at
	 * Global.tool with the selected background, so no label is marked if tool lies outside 0–9.
	 * Padding is set again after each background change, because setting a background resource can
	 * replace the view's padding with the drawable's.
	 */
	private static void refreshViews(View rootView) {
		for (int i = 0; i < toolid.length; ++i)
			if (!rootView.findViewById(toolid[i]).getBackground().equals(resources.getDrawable(Global.get().getTheme(2)))) {
				rootView.findViewById(toolid[i]).setBackgroundResource(Global.get().getTheme(2));
				rootView.findViewById(toolid[i]).setPadding(button_padding, button_padding, button_padding, button_padding);
			}
		for (int i = 0; i < toolid.length; ++i)
			if (i == Global.get().tool) {
				rootView.findViewById(toolid[i]).setBackgroundResource(R.drawable.but_select_back);
				rootView.findViewById(toolid[i]).setPadding(button_padding, button_padding, button_padding, button_padding);
			}
	}
}
