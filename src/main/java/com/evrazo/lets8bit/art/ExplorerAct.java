/*
 * Lets the user browse folders from a home directory and pick a file, which is returned to the
 * caller as a content or file URI in the result intent. Opening a folder hides the list behind a
 * spinner while an AsyncTask reads, sizes, classifies and sorts its entries off the main thread.
 * When that finishes, the list gets a fresh adapter and a layout animation, and the end of that
 * animation starts a second task that makes thumbnails one entry at a time. Both tasks and the row
 * views share directoryEntries, type and btm, indexed in step, and a scroll flag that holds the
 * thumbnail task while the list is touched or moving.
 */
package com.evrazo.lets8bit.art;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.Scanner;

public class ExplorerAct extends Activity {
	
	/**
	 * Entries of the folder on screen, each a map with title (absolute path), name, conf (kind
	 * codes joined by spaces) and size text.
	 */
	private ArrayList<HashMap<String, String>> directoryEntries = new ArrayList<>();
	/**
	 * Folder the user is in; onResume reopens it, so coming back to the screen always rebuilds the
	 * listing.
	 */
	private File currentDirectory = new File("/");
	
	public Typeface font;
	/**
	 * One row of kind codes per entry, in the same order as directoryEntries: index 0 is the kind,
	 * and the row views read further values from indexes 1 to 4.
	 */
	public int[][] type;
	
	private LinearLayout lay;
	private ImageView pb;
	
	/**
	 * Thumbnails parallel to directoryEntries; slots stay null until the sample loader fills them.
	 */
	public Bitmap[] btm;
	
	/**
	 * Folder that the listing task reads; it is set just before the task starts.
	 */
	private File fold;
	/**
	 * File from the latest tap or long tap, kept public so other code can read it.
	 */
	public File clickedFile = null;
	
	private TextView text_name, tv;
	private ListView list_files;
	private ArrayAdapter adapter;
	private HorizontalScrollView sv_name;
	/**
	 * Running thumbnail loader, or null; it is cancelled before any new folder is opened or a file
	 * is picked.
	 */
	private AsyncTask<Void, Void, Void> loading;
	private AsyncTask<Void, Integer, Void> listing;
	
	/**
	 * True while a finger is on a row or the list scrolls or flings; the thumbnail loader waits
	 * while it is set.
	 */
	private boolean scroll = false;
	
	/**
	 * Applies the saved theme, orientation and language before any view is built, wires the
	 * buttons and list listeners, and sets the start folder; the listing itself is left to
	 * onResume.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Global.init(this);
		
		font = Typeface.createFromAsset(getAssets(), "font.ttf");
		super.setTheme(Global.get().getTheme(0));
		setContentView(R.layout.explorer_act);
		overridePendingTransition(R.anim.slide_in,R.anim.slide_out);
		
		// The stored orientation setting is one above the value passed to the platform.
		setRequestedOrientation(Global.get().ORIENTATION-1);
		
		Resources res = getResources();
		Configuration conf = res.getConfiguration();
		// Overrides the resource locale, so getString returns text in the chosen language rather
		// than the device language.
		conf.locale = new Locale(Global.get().LOCALES[Global.get().LANGUAGE]);
		res.updateConfiguration(conf, null);
		
		((RelativeLayout)findViewById(R.id.frame)).setBackgroundResource(Global.get().getTheme(6));
		Global.get().setLayTheme(new LinearLayout[]{(LinearLayout)findViewById(R.id.lay_title)});
		
		sv_name = (HorizontalScrollView)findViewById(R.id.sv_name);
		
		text_name = (TextView)findViewById(R.id.text_name);
		text_name.setTypeface(font);
		
		Button mode = (Button)findViewById(R.id.but_mode);
		mode.setOnClickListener(listener);
		Button home = (Button)findViewById(R.id.but_home);
		home.setOnClickListener(listener);
		Button back = (Button)findViewById(R.id.but_back);
		back.setOnClickListener(listener);
		
		// When the home folder is the colour folder, navigation is locked to it: home and back are
		// hidden, and browseBack and long taps are disabled too.
		if(Global.get().HOME_DIR.equals(Global.get().DEF_COLOR_DIR)){
			home.setVisibility(View.GONE);
			back.setVisibility(View.GONE);
		}
		
		tv = (TextView)findViewById(R.id.text_title);
		tv.setTypeface(font);
		tv.setTextColor(getResources().getColor(Global.get().getTheme(7)));
		
		pb = (ImageView)findViewById(R.id.progress_bar);
		pb.setAnimation(Global.get().rotate);
		
		lay = (LinearLayout)findViewById(R.id.lay_item);
		
		Global.get().setButTheme(new Button[]{mode, home, back});
		
		list_files = (ListView)findViewById(R.id.list_files);
		// The layout animation runs each time a listing is shown, and thumbnails start only once
		// it has ended, so decoding does not compete with the animation.
		list_files.setLayoutAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
				scroll = false;
			}
			public void onAnimationEnd(Animation animation) {
				loading = new loadSamples().execute();
			}
			public void onAnimationRepeat(Animation animation) {}
		});
		// Touch scroll and fling set the pause flag and idle clears it, so thumbnails load only
		// for a list at rest.
		list_files.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int state) {
				if(state == SCROLL_STATE_TOUCH_SCROLL || state == SCROLL_STATE_FLING){
					scroll = true;
				}else if(state == SCROLL_STATE_IDLE){
					scroll = false;
				}
			}
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}
		});
		
		currentDirectory = new File(Global.get().HOME_DIR);
	}
	
	View.OnClickListener listener = new View.OnClickListener(){
		@Override
		public void onClick(View view){
			switch(view.getId()){
				case R.id.but_mode:
					closeApp();
					break;
				case R.id.but_home:
					browseTo(new File(Global.get().HOME_DIR));
					break;
				case R.id.but_back:
					browseBack();
					break;
			}
		}
	};
	
	/**
	 * finishAfterTransition is missing on old platform versions, and there the NoSuchMethodError
	 * falls back to a plain finish.
	 */
	private void closeApp(){
		setResult(RESULT_CANCELED, null);
		try {
			finishAfterTransition();
		}catch(NoSuchMethodError e){
			finish();
		}
	}
	
	/**
	 * Closes the screen instead of going up when the parent is the root (for example, from /sdcard
	 * the parent / has an empty name), when the parent cannot be listed, or when navigation is
	 * locked.
	 */
	private void browseBack(){
		if(currentDirectory.getParentFile().getName().equals("") || currentDirectory.getParentFile().listFiles() == null || Global.get().HOME_DIR.equals(Global.get().DEF_COLOR_DIR)) closeApp();
		else browseTo(currentDirectory.getParentFile());
	}
	
	/**
	 * Ignored while the loading panel is showing, so taps cannot start a second listing while one
	 * is still building.
	 */
	public void browseTo(File file){
		if(lay.getVisibility() == View.GONE){
			if(file.isDirectory()){
				currentDirectory = file;
				openFolder(file);
			}else{
				pickFile(file);
			}
		}
	}
	
	public void pickFile(File file){
		scroll = false;
		// The thumbnail loader is stopped first so that it is not still decoding while the
		// activity finishes.
		if(loading != null && loading.getStatus() == AsyncTask.Status.RUNNING){
			loading.cancel(true);
			loading = null;
		}
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		try{
			// Builds a content URI through the app's FileProvider under the authority package name
			// plus .provider; if the provider refuses the path with IllegalArgumentException, a
			// plain file URI is sent instead.
			intent.setData(FileProvider.getUriForFile(getBaseContext(), getApplicationContext().getPackageName() + ".provider", file));
		}catch(IllegalArgumentException e){
			intent.setData(Uri.fromFile(file));
		}
		setResult(RESULT_OK, intent);
		try {
			finishAfterTransition();
		}catch(NoSuchMethodError e){
			finish();
		}
	}
	
	/**
	 * Builds each row from the entry map and its kind row; every call inflates a new view instead
	 * of reusing the recycled one.
	 */
	public class MySimpleAdapter extends ArrayAdapter{
		private ArrayList<HashMap<String, String>> results;
		
		private MySimpleAdapter(Context context, ArrayList<HashMap<String, String>> list, int resource) {
			super(context, resource, 0, list);
			results = list;
		}
		
		@SuppressWarnings("ConstantConditions")
		@SuppressLint({"SetTextI18n", "InflateParams"})
		public View getView(final int position, View view, ViewGroup viewGroup) {
			// If the inflater cannot be obtained, the incoming view is returned untouched.
			final LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			if(inflater != null){
				view = inflater.inflate(R.layout.list_item, null);
				view.setBackgroundResource(Global.get().getTheme(2));
				
				TextView text_title = (TextView)view.findViewById(R.id.text_title);
				text_title.setText(results.get(position).get("name"));
				text_title.setTypeface(font);
				TextView text_size = (TextView)view.findViewById(R.id.text_size);
				text_size.setText(results.get(position).get("size"));
				text_size.setTypeface(font);
				TextView text_conf = (TextView)view.findViewById(R.id.text_conf);
				text_conf.setTypeface(font);
				text_conf.setText(stringFromFileType(type[position]));
				TextView text_layers = (TextView)view.findViewById(R.id.text_layers);
				text_layers.setTypeface(font);
				text_layers.setText(String.valueOf(type[position][4]));
				TextView text_frames = (TextView)view.findViewById(R.id.text_frames);
				text_frames.setTypeface(font);
				text_frames.setText(String.valueOf(type[position][3]));
				
				ImageView icon = (ImageView)view.findViewById(R.id.image);
				try{
					// Kinds not matched below, such as the unknown and invalid codes, get the
					// generic file icon and hide the layer and frame counts.
					switch(type[position][0]){
						default:
							icon.setVisibility(View.VISIBLE);
							text_layers.setVisibility(View.GONE);
							text_frames.setVisibility(View.GONE);
							icon.setImageDrawable(Global.get().getIconTheme(getResources().getDrawable(R.drawable.ic_file)));
							break;
						case 1:
							icon.setVisibility(View.VISIBLE);
							text_layers.setVisibility(View.GONE);
							text_frames.setVisibility(View.GONE);
							text_conf.setVisibility(View.GONE);
							// Folder rows pick their icon by matching the full path against the
							// home, colour and temp folders, with a generic folder icon for any
							// other folder.
							icon.setImageDrawable(results.get(position).get("title").equals(Global.get().HOME_DIR) ? Global.get().getIconTheme(getResources().getDrawable(R.drawable.ic_home)) : (results.get(position).get("title").equals(Global.get().DEF_COLOR_DIR) ? Global.get().getIconTheme(getResources().getDrawable(R.drawable.ic_palette)) : (results.get(position).get("title").equals(Global.get().TEMP_DIR) ? Global.get().getIconTheme(getResources().getDrawable(R.drawable.ic_config)) : Global.get().getIconTheme(getResources().getDrawable(R.drawable.ic_load)))));
							break;
						case 4:
							icon.setVisibility(View.VISIBLE);
							text_layers.setVisibility(View.GONE);
							text_frames.setVisibility(View.GONE);
							icon.setImageBitmap(btm[position]);
							break;
						// Kind 5 shows the thumbnail and frame count; with more than one layer,
						// the description switches to the project text built from indexes 1 and 2,
						// and the layer count is shown.
						case 5:
							icon.setVisibility(View.VISIBLE);
							icon.setImageBitmap(btm[position]);
							text_frames.setCompoundDrawablesWithIntrinsicBounds(null, null, Global.get().getIconTheme(getResources().getDrawable(R.drawable.ic_film)), null);
							if(type[position][4] <= 1){
								text_layers.setVisibility(View.GONE);
							}else{
								text_conf.setText(stringFromFileType(7, type[position][1], type[position][2]));
								text_layers.setCompoundDrawablesWithIntrinsicBounds(null, null, Global.get().getIconTheme(getResources().getDrawable(R.drawable.ic_layers)), null);
							}
							break;
						// Palette rows show index 1 in the frame field beside a palette icon
						// instead of index 3.
						case 6:
							icon.setVisibility(View.VISIBLE);
							text_layers.setVisibility(View.GONE);
							text_frames.setText(String.valueOf(type[position][1]));
							text_frames.setCompoundDrawablesWithIntrinsicBounds(null, null, Global.get().getIconTheme(getResources().getDrawable(R.drawable.ic_palette)), null);
							icon.setImageBitmap(btm[position]);
							break;
					}
				}catch(Exception e){
					// Any failure while filling the row, such as a thumbnail array that is null
					// after the folder was left, falls back to the generic file icon.
					e.printStackTrace();
					icon.setVisibility(View.VISIBLE);
					icon.setImageDrawable(Global.get().getIconTheme(getResources().getDrawable(R.drawable.ic_file)));
				}
				
				Global.get().setTextThemeSolid(text_title);
				Global.get().setTextTheme(text_conf);
				Global.get().setTextTheme(text_size);
				Global.get().setTextThemeSolid(text_layers);
				Global.get().setTextThemeSolid(text_frames);
				
				view.setOnTouchListener(new View.OnTouchListener(){
					public boolean onTouch(View view, MotionEvent event) {
						// Touches are swallowed while the list is hidden during loading.
						if(list_files.getVisibility() != View.VISIBLE) return true;
						switch(event.getAction() & MotionEvent.ACTION_MASK){
							case MotionEvent.ACTION_DOWN:
							case MotionEvent.ACTION_MOVE:
								scroll = true;
								return ExplorerAct.super.onTouchEvent(event);
							// A release without scrolling leaves the list idle, so no scroll
							// state change would clear the mark.
							case MotionEvent.ACTION_UP:
								scroll = false;
							default:
								return ExplorerAct.super.onTouchEvent(event);
						}
					}
				});
				
				view.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v){
						if(list_files.getVisibility() == View.VISIBLE){
							// The path is read from the entry map rather than the view, so the tap
							// always maps to the entry at this position.
							clickedFile = new File(results.get(position).get("title"));
							browseTo(clickedFile);
						}
					}
				});
				
				view.setOnLongClickListener(new View.OnLongClickListener(){
					@Override
					public boolean onLongClick(View v){
						if(Global.get().HOME_DIR.equals(Global.get().DEF_COLOR_DIR))return false;
						if(list_files.getVisibility() == View.VISIBLE){
							clickedFile = new File(results.get(position).get("title"));
							// clickedFile is set before the context list opens for this activity.
							ContextList.create(ExplorerAct.this);
							return true;
						}
						return false;
					}
				});
			}
			
			return view;
		}
	}
	
	/**
	 * Resets everything tied to the previous folder, shows the spinner and starts a new listing;
	 * the list stays invisible until that listing completes.
	 */
	public void openFolder(File file) {
		scroll = false;
		if(loading != null && loading.getStatus() == AsyncTask.Status.RUNNING){
			loading.cancel(true);
			loading = null;
			// A loader that is still finishing writes only into the arrays it was started with.
			btm = null;
		}
		// A listing still running for the previous call is dropped; it fills a list of its own.
		if(listing != null) listing.cancel(true);
		directoryEntries.clear();
		adapter = null;
		list_files.setAdapter(null);
		list_files.setVisibility(View.INVISIBLE);
		
		fold = file;
		text_name.setText(fold.getAbsolutePath());
		
		lay.setVisibility(View.VISIBLE);
		pb.setAnimation(Global.get().rotate);
		// A random start angle, between 0 and 180 degrees, for the spinner.
		pb.setRotation((float)Math.random()*180);
		
		if(fold.toString().equals(Global.get().TEMP_DIR)) InfoBar.create(R.string.temp_folder_info, 0, this);
		
		// Delayed so the path text is laid out first; scrolling to its width shows the end of a
		// long path.
		new Handler().postDelayed(new Runnable(){
			@Override
			public void run(){
				sv_name.smoothScrollTo(text_name.getWidth(), 0);
			}
		}, 10);
		
		listing = new openFolder().execute();
	}
	
	/**
	 * Lists fold in the background, posting a percentage to the title, and hands the result to the
	 * list on the main thread.
	 */
	private class openFolder extends AsyncTask<Void, Integer, Void> {
		/**
		 * Private to this run, so a cancelled listing never touches the shared entries; AsyncTask
		 * does not call onPostExecute after a cancel.
		 */
		private final ArrayList<HashMap<String, String>> entries = new ArrayList<>();
		
		@SuppressLint("SetTextI18n")
		@Override
		protected void onProgressUpdate(Integer ... params) {
			super.onProgressUpdate(params);
			tv.setText(getString(R.string.loading) + " " + params[0].toString() + "%");
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(null);
			tv.setText(R.string.loading);
			lay.clearAnimation();
			lay.setVisibility(View.GONE);
			// Replaces the shared list, sizes the thumbnail array to match and sets the animation
			// whose end starts the sample loader.
			directoryEntries = entries;
			adapter = new MySimpleAdapter(ExplorerAct.this, directoryEntries, R.layout.list_item);
			list_files.setAdapter(adapter);
			btm = new Bitmap[directoryEntries.size()];
			adapter.notifyDataSetChanged();
			list_files.setLayoutAnimation(Global.get().controller);
			list_files.setVisibility(View.VISIBLE);
			Log.d("X", "List loaded");
		}
		
		protected Void doInBackground(Void... unused) {
			// For an unreadable folder listFiles returns null, and the loop then throws into the
			// catch, which leaves the listing empty.
			File fs[] = fold.listFiles();
			try{
				int i = 0;
				for(File f : fs){
					if(isCancelled()) return null;
					if(!f.isHidden() && f.canRead()){
						
						// The kind codes are flattened to text for the map and parsed back into
						// type after sorting, so each kind row follows its sorted entry.
						int[] info = Global.get().checkFile(f);
						StringBuilder ss = new StringBuilder();
						for(int in : info){
							ss.append(in).append(" ");
						}
						String conf = ss.toString();
						
						HashMap<String, String> item = new HashMap<>();
						item.put("title", f.getAbsolutePath());
						item.put("name", f.getName());
						item.put("conf", conf);
						
						String s = "";
						long l;
						// With the memory mark on, images and sprites show decoded size at 4 bytes
						// per pixel: a 64 by 32 image gives 8192 bytes, shown as 8 kB.
						if(Global.get().conf_browser_ram_mark){
							switch(info[0]){
								case 4:
									l = info[1]*info[2]*4;
									break;
								case 5:
									l = info[1]*info[2]*info[3]*4;
									break;
								default:
									l = f.length();
									break;
							}
						}else{
							l = f.length();
						}
						
						DecimalFormat df = new DecimalFormat("0.#");
						if(!f.isDirectory()){
							// Example: exactly 1048576 bytes is not over the MB limit, so it shows
							// as 1024 kB; zero bytes and folders leave the size empty.
							if(l > 1048576){
								s = df.format((float)l/(1024*1024)) + " MB";
							}else if(l > 1024){
								s = df.format((float)l/1024) + " kB";
							}else if(l > 0){
								s = df.format(l) + " B";
							}
							// sizes estimated from decoded pixel memory get the ® mark
							if((info[0] == 4 || info[0] == 5) && Global.get().conf_browser_ram_mark){
								s += "\u00AE";
							}
						}
						
						item.put("size", s);
						
						entries.add(item);
						i++;
						// Progress counts only listed entries against all files, so hidden or
						// unreadable ones keep it below 97: the 5th of 10 gives 48.
						publishProgress((i*97)/fs.length);
					}
				}
			}catch(Exception e){
				e.printStackTrace();
			}
			publishProgress(98);
			// Collections.sort is stable, so sorting by name and then by folder gives folders
			// first, each group in name order.
			Collections.sort(entries, new NameComparator());
			publishProgress(99);
			Collections.sort(entries, new FolderComparator());
			// Written in the background before onPostExecute sets the adapter, so rows never read
			// type for a listing that is not yet complete.
			type = new int[entries.size()][5];
			publishProgress(100);
			for(int i = 0;i < entries.size();i++){
				String conf = entries.get(i).get("conf");
				Scanner input = new Scanner(conf);
				// Each row is filled from the space-separated codes, in order; unused slots stay
				// 0.
				type[i] = new int[6];
				int j = 0;
				while(input.hasNextInt()){
					type[i][j] = input.nextInt();
					j++;
				}
			}
			return null;
		}
	}
	
	/**
	 * Decodes a thumbnail for each entry in order and refreshes the list after each one.
	 */
	private class loadSamples extends AsyncTask<Void, Void, Void> {
		// The folder's entries, kinds and thumbnail array as they were when the loader started, so
		// a folder opened meanwhile does not change them under it.
		private final ArrayList<HashMap<String, String>> entries = directoryEntries;
		private final int[][] types = type;
		private final Bitmap[] samples = btm;
		@Override
		protected void onProgressUpdate(Void ... params) {
			super.onProgressUpdate(params);
			// Refreshes whichever adapter is current, so visible rows pick up the new thumbnail.
			if(adapter != null) adapter.notifyDataSetChanged();
		}
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(null);
			if(adapter != null) adapter.notifyDataSetChanged();
			// Clearing the handle marks that no loader is running; System.gc is then called after
			// the decoding.
			loading = null;
			System.gc();
		}
		private void sleep(long millis){
			try{
				Thread.sleep(millis);
			}catch(InterruptedException e){
				e.printStackTrace();
			}
		}
		@Override
		protected Void doInBackground(Void... unused){
			if(entries == null)return null;
			for(int i = 0;i < entries.size();i++ ){
				// Polls every 50 ms until scrolling stops or the task is cancelled.
				while(!isCancelled() && scroll){
					sleep(50);
				}
				// openFolder clears adapter, so this stops the loader once a new folder starts
				// opening.
				if(isCancelled() || adapter == null)break;
				File f = new File(entries.get(i).get("title"));
				// samples is null when the folder was left before the loader started.
				if(samples != null){
					// The true flag and the kind row go to Global's sample builder; an entry with
					// no sample gets no refresh.
					samples[i] = Global.get().getSample(f, types[i], true);
					if(samples[i] != null){
						samples[i].prepareToDraw();
						publishProgress();
						sleep(1);
					}
				}
			}
			return null;
		}
	}
	
	/**
	 * Orders folders before files and treats two entries of the same kind as equal, which keeps
	 * the earlier name order.
	 */
	public class FolderComparator implements Comparator<HashMap<String, String>>{
		public int compare(HashMap<String, String> entry1, HashMap<String, String> entry2) {
			File f0 = new File(entry1.get("title"));
			File f1 = new File(entry2.get("title"));
			if((f0.isDirectory() && f1.isDirectory()) || (!f0.isDirectory() && !f1.isDirectory())){
				return 0;
			}else if(f0.isDirectory() && !f1.isDirectory()){
				return -1;
			}else{
				return 1;
			}
		}
	}
	public class NameComparator implements Comparator<HashMap<String, String>>{
		public int compare(HashMap<String, String> entry1, HashMap<String, String> entry2) {
			// String.compareTo is case-sensitive, so B sorts before a.
			return entry1.get("name").compareTo(entry2.get("name"));
		}
	}
	
	/**
	 * Cancels thumbnails when the screen is hidden and drops the array; onResume then rebuilds the
	 * listing.
	 */
	@Override
	public void onStop(){
		scroll = false;
		if(loading != null && loading.getStatus() == AsyncTask.Status.RUNNING){
			loading.cancel(true);
			loading = null;
			btm = null;
		}
		super.onStop();
	}
	
	@Override
	public void onResume(){
		super.onResume();
		openFolder(currentDirectory);
	}
	
	/**
	 * Reapplies the chosen language to the new configuration, since the incoming one carries the
	 * device locale.
	 */
	@Override
	public void onConfigurationChanged(Configuration conf){
		super.onConfigurationChanged(conf);
		Resources res = getResources();
		conf.setLocale(new Locale(Global.get().LOCALES[Global.get().LANGUAGE]));
		res.updateConfiguration(conf, null);
	}
	
	/**
	 * Turns a kind code in in[0] into display text, using in[1] and in[2] as the two values for
	 * images, sprites and projects: (4, 32, 16) formats the image string with 32 and 16. An
	 * unknown code, or too few arguments, returns an empty string.
	 */
	public String stringFromFileType(int ... in){
		try{
			String str = "";
			switch(in[0]){
				case 0:
					str = getString(R.string.unknown_file);
					break;
				case 1:
					str = getString(R.string.folder);
					break;
				case 2:
					str = getString(R.string.invalid_image);
					break;
				case 3:
					str = getString(R.string.invalid_palette);
					break;
				case 4:
					str = String.format(getString(R.string.image), String.valueOf(in[1]), String.valueOf(in[2]));
					break;
				case 5:
					str = String.format(getString(R.string.sprite), String.valueOf(in[1]), String.valueOf(in[2]));
					break;
				case 6:
					str = getString(R.string.palette);
					break;
				case 7:
					str = String.format(getString(R.string.project), String.valueOf(in[1]), String.valueOf(in[2]));
					break;
			}
			return str;
		}catch(Exception e){
			e.printStackTrace();
			return "";
		}
	}
	
	@Override
	public void onBackPressed(){
		browseBack();
	}
	
	/**
	 * Returning false means no options menu is shown.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		super.onCreateOptionsMenu(menu);
		return false;
	}
}
