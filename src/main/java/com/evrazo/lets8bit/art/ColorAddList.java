/*
 * Shows a centered, dimmed popup for adding colors to the palette: from a file picker, by
 * extraction (LoadBar modes 0 and 63), or by reopening a recently used palette file, plus a toggle
 * for removing duplicate colors. create() collects the recent entries that still exist on disk
 * into the shared static arrays last_files and text_name, compacted to indices
 * 0..last_files_num-1. It then starts loadSamples, which loads one thumbnail per entry into btm in
 * the background and publishes each index so the matching row gets its icon on the UI thread.
 * Dismissing the popup cancels a load that is still running and drops the thumbnails.
 */
package com.evrazo.lets8bit.art;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;

public class ColorAddList {
	public static PopupWindow pw;
	/**
	 * Thumbnails indexed like last_files and text_name; set to null when a running load is
	 * cancelled.
	 */
	private static Bitmap[] btm;
	private static AsyncTask<Void, Integer, Void> loading;
	/**
	 * While set, the loader waits in 50 ms steps before each file; dismissing the popup clears it.
	 */
	private static boolean scroll;
	public static TextView[] text_name = new TextView[Global.get().LAST_FILES];
	public static int last_files_num = 0;
	public static File[] last_files = new File[Global.get().LAST_FILES]; 
	
	
	public static void create() {
		if(pw != null && pw.isShowing() && pw.getContentView().getContext().equals(Global.get().current)) return;
		final Activity parent = Global.get().current;
		final LayoutInflater infl = (LayoutInflater) parent.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		pw = new PopupWindow(infl.inflate(R.layout.color_add_list, null, false), WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, true);
		final View master = pw.getContentView();
		pw.setFocusable(true);
		pw.setBackgroundDrawable(parent.getResources().getDrawable(Global.get().getTheme(1)));
		pw.setAnimationStyle(R.style.AnimationPopup);
		
		pw.showAtLocation(master, Gravity.CENTER, 0, 0);
		pw.update(0, 0, pw.getWidth(), pw.getHeight());
		
		final View dv =  pw.getContentView().getRootView();
		if(dv != null) {
        	final WindowManager wm = (WindowManager) parent.getSystemService(Context.WINDOW_SERVICE);
        	final WindowManager.LayoutParams p = (WindowManager.LayoutParams) dv.getLayoutParams();
        	p.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        	p.dimAmount = Global.get().DIM;
        	if(wm != null) wm.updateViewLayout(dv, p);
		}

		final TextView text_duplicate = (TextView) master.findViewById(R.id.text_duplicate);
		text_duplicate.setTypeface(Global.get().font);
		// The row's trailing icon shows the current duplicate-removal setting.
		text_duplicate.setCompoundDrawablesWithIntrinsicBounds(null, null,  (Global.get().conf_del_duplicate_colors ? parent.getResources().getDrawable(R.drawable.ic_yes) : parent.getResources().getDrawable(R.drawable.ic_no)), null);

		
		View.OnClickListener ocl = new View.OnClickListener() {
			public void onClick(View v) {
				switch(v.getId()) {
					case R.id.text_browse:
						// HOME_DIR is pointed at COLOR_DIR before either the built-in explorer or
						// the system picker is launched.
						Global.get().HOME_DIR = Global.get().COLOR_DIR;
						Intent intent = null;
						if(Global.get().conf_browser) intent = new Intent().setClass(parent, ExplorerAct.class);
						else intent = new Intent(Intent.ACTION_GET_CONTENT);
						intent.setType("*/*");
						intent.addCategory(Intent.CATEGORY_OPENABLE);
						intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						// The chosen file comes back to the parent activity's result callback with
						// request code 2.
						parent.startActivityForResult(intent, 2);
						pw.dismiss();
					break;
					case R.id.text_extract:
						LoadBar.create(0);
						pw.dismiss();
					break;
					case R.id.text_extract2:
						// setOnClickListener makes a view clickable again, so this check is what
						// blocks extraction without a reference; it shows error_45 and leaves the
						// popup open.
						if(Global.get().reference == null) {
							InfoBar.create(R.string.error_45, 0);
						} else {
							LoadBar.create(63);
							pw.dismiss();
						}
					break;
					case R.id.text_duplicate:
						Global.get().conf_del_duplicate_colors = !Global.get().conf_del_duplicate_colors;
						Drawable icon = (Global.get().conf_del_duplicate_colors ? parent.getResources().getDrawable(R.drawable.ic_yes) : parent.getResources().getDrawable(R.drawable.ic_no));
						if(Global.get().conf_color_theme > 0) icon = Global.get().getIconTheme(icon);
						text_duplicate.setCompoundDrawablesWithIntrinsicBounds(null, null, icon, null);
					break;
					default:
						// recent palette entries carry ids last_add + 1 .. last_add + LAST_FILES
						if(v.getId() > R.id.last_add && v.getId() <= R.id.last_add + Global.get().LAST_FILES) {
							Global.get().opened_file = Global.get().getPalette(v.getId()-R.id.last_add);
							LoadBar.create(20);
							pw.dismiss();
						}
				}
			}
		};

		final LinearLayout lay_files = (LinearLayout) master.findViewById(R.id.lay_files);
		final ScrollView sv_files = (ScrollView) master.findViewById(R.id.sv_files);
		
		text_duplicate.setOnClickListener(ocl);
		
		final TextView text_title = (TextView) master.findViewById(R.id.text_title);
		text_title.setTypeface(Global.get().font);

		final TextView text_resend = (TextView) master.findViewById(R.id.text_resend);
		text_resend.setTypeface(Global.get().font);
		
		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.MATCH_PARENT, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
		llp.setMargins((int)Global.get().button_margins, (int)Global.get().button_margins, (int)Global.get().button_margins, (int)Global.get().button_margins);
		
		// The shared arrays are rebuilt for every popup, so a loader from an earlier popup that
		// was not cancelled writes into the old btm, not into these arrays.
		btm = new Bitmap[Global.get().LAST_FILES];
		text_name = new TextView[Global.get().LAST_FILES];
		last_files = new File[Global.get().LAST_FILES];
		last_files_num = 0;
		// Slots run from 1 to LAST_FILES, so color_dir and color_name need at least LAST_FILES + 1
		// entries; empty slots and files missing on disk get no row.
		for(int a = 1; a <= Global.get().LAST_FILES; a++) {
			if(Global.get().color_dir[a] == null || Global.get().color_name[a] == null) continue;
			if(new File(Global.get().color_dir[a], Global.get().color_name[a]).exists()) {
				final TextView text_name2 = new TextView(parent);
				text_name2.setMaxWidth((int)Global.get().max_last_file_width);
				text_name2.setHeight((int)Global.get().button_size);
				text_name2.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
				text_name2.setClickable(true);
				text_name2.setSingleLine(true);
				text_name2.setEllipsize(TextUtils.TruncateAt.END);
				text_name2.setTypeface(Global.get().font);
				// Drops the last four characters as the extension: "warm.pal" shows as "warm".
				text_name2.setText(Global.get().color_name[a].substring(0, Global.get().color_name[a].length()-4));
				// Rows are packed from index 0 no matter which slots were skipped, keeping
				// last_files, text_name and btm aligned by row.
				last_files[last_files_num] = Global.get().getPalette(a);
				text_name2.setPadding((int)Global.get().button_padding, 0, (int)Global.get().button_padding, 0);
				text_name2.setCompoundDrawablesWithIntrinsicBounds(Global.get().getIconTheme(Global.get().current.getResources().getDrawable(R.drawable.ic_file)), null, null, null);
				text_name2.setCompoundDrawablePadding((int)Global.get().button_padding + (int)Global.get().button_margins);
				text_name[last_files_num] = text_name2;
				text_name2.setId(R.id.last_add + a);
				text_name2.setOnClickListener(ocl);
				lay_files.addView(text_name2, llp);
				last_files_num++;
			}
		}
		
		// The recent list and its "(n)" count only appear when at least one file was found; only
		// the filled part of text_name is themed.
		if(last_files_num > 0) {
			sv_files.setVisibility(View.VISIBLE);
			text_resend.setVisibility(View.VISIBLE);
			text_resend.setText(Global.get().current.getString(R.string.resend) + " (" + String.valueOf(last_files_num) + ")");
			Global.get().setTextTheme(Arrays.copyOf(text_name, last_files_num));
		}
		
		final TextView text_browse = (TextView) master.findViewById(R.id.text_browse);
		text_browse.setTypeface(Global.get().font);
		text_browse.setOnClickListener(ocl);

		final TextView text_extract = (TextView) master.findViewById(R.id.text_extract);
		text_extract.setTypeface(Global.get().font);
		text_extract.setOnClickListener(ocl);

		final TextView text_extract2 = (TextView) master.findViewById(R.id.text_extract2);
		text_extract2.setTypeface(Global.get().font);
		if(Global.get().reference == null) text_extract2.setClickable(false);

		Global.get().setTextTheme(text_browse, text_extract, text_extract2, text_duplicate);
		
		text_extract2.setOnClickListener(ocl);
		
		
		// Started only after the arrays are filled, since the task reads last_files_num and
		// last_files from its own thread.
		loading = new loadSamples().execute();
		pw.setOnDismissListener(new PopupWindow.OnDismissListener() {
			public void onDismiss() {
				scroll = false;
				// Only a load still running is cancelled; once it has finished, loading is already
				// null and the thumbnails stay in btm.
				if(loading != null && loading.getStatus() == AsyncTask.Status.RUNNING) {
					loading.cancel(true);
					loading = null;
					btm = null;
					System.gc();
				}
			}
		});
	}	
	
	
	private static class loadSamples extends AsyncTask<Void, Integer, Void> {
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			// Progress that arrives after a cancel, or for a file whose sample failed, is ignored.
			if(btm == null || btm[values[0]] == null) return;
			// Centers the thumbnail in a color_width-wide column: with padding 8, width 48 and a
			// 32 px bitmap, margin_left is 8 + 8 = 16.
			int margin_left = (int)Global.get().button_padding + ((int)Global.get().color_width-btm[values[0]].getWidth())/2;
			text_name[values[0]].setPadding((int)Global.get().button_margins + margin_left, 0, (int)Global.get().button_padding, 0);
			Drawable dr = new BitmapDrawable(btm[values[0]]);
			dr.setBounds(0, 0, btm[values[0]].getWidth(), btm[values[0]].getHeight());
			text_name[values[0]].setCompoundDrawables(dr, null, null, null);
			text_name[values[0]].setCompoundDrawablePadding(margin_left);
			text_name[values[0]].setHeight((int)Global.get().button_size);
		}
		
		/**
		 * Clearing loading means a later dismiss has nothing to cancel.
		 */
		protected void onPostExecute(Void result) {
			super.onPostExecute(null);
			loading = null;
			System.gc();
		}
		
		/**
		 * cancel(true) interrupts the thread; the interrupt is caught here and the loop then stops
		 * on isCancelled().
		 */
		private void sleep(long time) {
			try {
				Thread.sleep(time);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		protected Void doInBackground(Void... params) {
			// Waits 200 ms before the first file is read.
			sleep(200);
			for(int a = 0; a < last_files_num; a++) {
				while(!isCancelled() && scroll) {
					sleep(50);
				}
				// checkFile's result is passed to getSample, which fills the same row index in
				// btm.
				int[] sample_size = Global.get().checkFile(last_files[a]);
				btm[a] = Global.get().getSample(last_files[a], sample_size);
				if(btm[a] != null) btm[a].prepareToDraw();
				// Checked after the slow load so a cancelled task publishes nothing more.
				if(isCancelled()) break;
				publishProgress(a);
				sleep(1);
			}
			return null;
		}
	}
	
}
