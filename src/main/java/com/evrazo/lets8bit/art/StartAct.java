/*
 * Splash screen that checks storage permissions, then runs a staged startup on the main thread
 * before handing over to EditAct. onResume either starts loading or asks for permissions, and both
 * the permission result and the retry label lead to openActivity, which resets the stage counter
 * and posts mLoad. mLoad runs one stage per post, advances load_index and reposts itself after
 * delay ms, so the status text can change between stages. The last stage either starts the editor
 * or shows WhatsnewBar, whose dismissal calls start(). onPause and back press cancel pending
 * stages, and the next onResume restarts from stage 0.
 */
package com.evrazo.lets8bit.art;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.PermissionChecker;

import java.io.File;
import java.util.Locale;

public class StartAct extends Activity {

	/**
	 * Milliseconds between loading stages, and the default wait before the first stage in
	 * openActivity().
	 */
	private int delay = 50;
	/**
	 * Stage that mLoad runs next; each run reads it and then increments it, so a stage that
	 * assigns it overrides the increment.
	 */
	private int load_index = 0;
	private ImageView progress_bar;
	/**
	 * Kind of file passed in the launching intent: 0 none, 1 palette, 2 image, 3 any other file;
	 * start() forwards it to EditAct as the "open" extra when it is above zero.
	 */
	private byte type = 0;
	private File file;
	int max = 0;
	private TextView text_load;
	private TextView text_retry;

	final Handler mHandler = new Handler();

	final Runnable mLoad = new Runnable() {
		@Override
		public void run() {
			// Post-increment: the case runs for the old value, and the next post runs the
			// following stage unless the case assigns load_index itself.
			switch (load_index++) {
				// Runs only while load_index is -1; it restores the spinner and continues at stage
				// 0 on the next post.
				case -1:
					progress_bar.setVisibility(View.VISIBLE);
					progress_bar.setAnimation(Global.get().rotate);
					mHandler.postDelayed(mLoad, delay);
					break;
				case 0:
					Global.get().loadConf();
					text_load.setText(R.string.build_dirs);
					mHandler.postDelayed(mLoad, delay);
					break;
				case 1:
					// If the working directories cannot be built, nothing is reposted and the
					// chain stops on the permission message; -1 makes a later run of mLoad begin
					// by restoring the spinner.
					if (!Global.get().buildDirs()) {
						text_load.setText(R.string.permision_requared);
						progress_bar.clearAnimation();
						progress_bar.setVisibility(View.INVISIBLE);
						load_index = -1;
					} else {
						text_load.setText(R.string.build_def_palette);
						mHandler.postDelayed(mLoad, delay);
					}
					break;
				case 2:
					Global.get().buildDefaultPalettes();
					text_load.setText(R.string.cleaning_temp);
					mHandler.postDelayed(mLoad, delay);
					break;
				case 3:
					Global.get().sortTempFiles(true);

					text_load.setText(R.string.loading_palette);
					mHandler.postDelayed(mLoad, delay);
					break;
				case 4:
					// For a palette launch (type 1) the saved temp palette is not loaded, and the
					// incoming file is recorded as opened_file instead.
					if (type != 1) Global.get().loadPalette(Global.get().getTempFile("palette"), false);
					else Global.get().opened_file = file;
					// Keeps the selected colour index inside the loaded palette; for example,
					// sel_color 20 with max_colors 16 becomes 0.
					if (Global.get().sel_color >= Global.get().max_colors) Global.get().sel_color = 0;
					text_load.setText(R.string.loading_image);
					mHandler.postDelayed(mLoad, delay);
					break;
				case 5:
					try {
						// Closes any EditAct still referenced as current or previous so the new
						// editor starts alone; exceptions such as a null reference are ignored.
						if (Global.get().current.getLocalClassName().equals("EditAct")) Global.get().current.finish();
						if (Global.get().previous.getLocalClassName().equals("EditAct")) Global.get().previous.finish();
					} catch (Exception ignored) {}
					// Polls while Global's thread is set: the increment has already made the index
					// 6, so it is put back to 5 and this stage repeats every delay ms until the
					// thread is cleared.
					if (Global.get().thread != null) {
						load_index = 5;
						mHandler.removeCallbacksAndMessages(null);
						mHandler.postDelayed(mLoad, delay);
					} else {
						if (type == 2) {
							Global.get().opened_show = true;
							Global.get().opened_file = file;
							Global.get().opened_bitmap = Global.get().loadBitmap(file, false);
						}
						if (Global.get().getTempFile("reference").exists()) Global.get().loadReference(Global.get().getTempFile("reference"));

						// Skips straight to the final stage; after that stage runs the index is
						// 101, so any stray run hits default and stops.
						load_index = 100;
						text_load.setText(R.string.start_editor);
						mHandler.postDelayed(mLoad, delay);
					}
					break;
				case 100:
					mHandler.removeCallbacksAndMessages(null);
					// The what's-new popup appears only when a version code was stored before
					// (nonzero), it differs from this build and the current activity is not
					// finishing; start() is then left to the popup's dismissal.
					if (Global.get().mSettings.getInt("versioncode", 0) != Global.get().versioncode && Global.get().mSettings.getInt("versioncode", 0) != 0 && !Global.get().current.isFinishing()) {
						WhatsnewBar.create();

						SharedPreferences.Editor editor = Global.get().mSettings.edit();
						editor.putInt("versioncode", Global.get().versioncode);
						editor.apply();


						progress_bar.clearAnimation();
						progress_bar.setVisibility(View.INVISIBLE);
						text_load.setVisibility(View.INVISIBLE);
					} else {
						// On a first run nothing is stored yet, so the current version is recorded
						// without showing the news, and the editor starts directly.
						if (Global.get().mSettings.getInt("versioncode", 0) == 0) {
							SharedPreferences.Editor editor = Global.get().mSettings.edit();
							editor.putInt("versioncode", Global.get().versioncode);
							editor.apply();
						}
						start();
					}
					break;
				default:
					mHandler.removeCallbacksAndMessages(null);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.start_act);
		overridePendingTransition(R.anim.slide_in, R.anim.slide_out);

		Global.init(this);
		// The stored ORIENTATION setting is one above the value passed to setRequestedOrientation.
		this.setRequestedOrientation(Global.get().ORIENTATION - 1);

		Resources res = getResources();
		Configuration conf = res.getConfiguration();
		// Applies the app's own language setting to the resources before any string is read,
		// replacing the device locale.
		conf.locale = new Locale(Global.get().LOCALES[Global.get().LANGUAGE]);
		res.updateConfiguration(conf, null);

		FrameLayout frame = findViewById(R.id.frame);
		try {
			// Activity.getColor(int) exists only from Android M on; on older levels the
			// NoSuchMethodError leaves the layout's default background.
			frame.setBackgroundColor(getColor(Global.get().getTheme(6)));
		} catch (NoSuchMethodError ignored) {}

		progress_bar = findViewById(R.id.progress_bar);
		progress_bar.setAnimation(Global.get().rotate);

		// The palette check comes before the image check, so a file that passes both is opened as
		// a palette.
		file = Global.get().getOpenFilePath(getIntent());
			if (file != null) {
				if (Global.get().isPalette(file)) type = 1;
				else if (Global.get().isImage(file)) type = 2;
				else type = 3;
			} else type = 0;

		text_load = findViewById(R.id.text_load);
		text_load.setTypeface(Global.get().font);
		TextView text_info = findViewById(R.id.text_info);
		text_info.setTypeface(Global.get().font);
		text_info.setText(getString(R.string.version)+" "+Global.get().versionname+"\nExample Studio \u00a9 2020");
		text_retry = findViewById(R.id.text_retry);
		text_retry.setTypeface(Global.get().font);
		text_retry.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				text_retry.setVisibility(View.INVISIBLE);
				// Asks the system again; the answer arrives in onRequestPermissionsResult.
				ActivityCompat.requestPermissions(StartAct.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSION_REQUEST_CODE);
			}
		});
		Global.get().setTextTheme(new TextView[] {text_retry});
	}

	/**
	 * Returns true only when both storage permissions are missing; with one of them granted it
	 * returns false. Below Android M it stays false, because permissions are granted at install
	 * there. Apps targeting M or later use ContextCompat, and older targets use PermissionChecker.
	 */
	private boolean checkPermission() {
		boolean perm=false;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			if (getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.M)
				perm = (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) && (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED);
			else
				perm = (PermissionChecker.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) && (PermissionChecker.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED);
		Log.d("Permissions block", String.valueOf(perm));
		return perm;
	}

	private void requestPermissionAndContinue() {
		// When the system wants a rationale for both permissions, the retry label is shown instead
		// of the system dialog. Otherwise the dialog is shown. With permissions present, loading
		// starts.
		if (checkPermission())
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) && ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE))
				denyPerm();
			else
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSION_REQUEST_CODE);
		else openActivity();
	}


	private static final int PERMISSION_REQUEST_CODE = 200;
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == PERMISSION_REQUEST_CODE) {
			// Empty arrays come back when the request was interrupted and count as a denial.
			boolean has_results = permissions.length > 0 && grantResults.length > 0;
			if (has_results) {
				boolean all_ok = true;
				// Every requested permission must be granted; a single denial shows the retry
				// label.
				for (int i = 0; i<grantResults.length; ++i) if (grantResults[i] != PackageManager.PERMISSION_GRANTED) all_ok = false;
				if (all_ok) openActivity();
				else denyPerm();
			} else
				denyPerm();
		} else super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}



	private void openActivity() {
		openActivity(delay);
	}

	/**
	 * Resetting to 0 restarts the whole sequence from loadConf, even if an earlier run stopped
	 * partway.
	 */
	private void openActivity(int delay) {
		load_index = 0;
		mHandler.postDelayed(mLoad, delay);
		progress_bar.setVisibility(View.VISIBLE);
		progress_bar.setAnimation(Global.get().rotate);
	}

	/**
	 * Stops the spinner and shows the retry label; no stage is posted, so loading waits for the
	 * user.
	 */
	private void denyPerm() {
		text_load.setText(R.string.permision_requared);
		progress_bar.clearAnimation();
		progress_bar.setVisibility(View.INVISIBLE);
		text_retry.setVisibility(View.VISIBLE);
	}



	/**
	 * Resolves a content Uri to a path by reading the MediaStore DATA column of the first row;
	 * managedQuery ties the cursor to this activity's lifecycle.
	 */
	public String getPath(Uri uri) {
		String[] projection = {MediaStore.Images.Media.DATA};
		Cursor cursor = managedQuery(uri, projection, null, null, null);
		int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();
		return cursor.getString(column_index);
	}

	public void start() {
		Intent mEditor = new Intent().setClass(this, EditAct.class);
		if (type > 0) mEditor.putExtra("open", (int) type);
		// CLEAR_TASK with NEW_TASK makes the editor the only activity in a fresh task.
		mEditor.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK| Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(mEditor);
		try {
			// finishAfterTransition is missing on old Android levels, so a plain finish is used
			// there.
			finishAfterTransition();
		} catch (java.lang.NoSuchMethodError ignored) {
			finish();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Resources res = getResources();
		// Reapplies the chosen language on every configuration change, since the new configuration
		// carries the device locale.
		newConfig.locale = new Locale(Global.get().LOCALES[Global.get().LANGUAGE]);
		res.updateConfiguration(newConfig, null);
	}

	@Override
	public void onBackPressed() {
		mHandler.removeCallbacksAndMessages(null);
		finish();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Cancels pending stages so loading does not continue in the background; the next onResume
		// starts again from stage 0.
		mHandler.removeCallbacksAndMessages(null);
	}


	@Override
	protected void onResume() {
		super.onResume();
		// When checkPermission reports nothing missing, loading starts at once; otherwise the
		// request path decides.
		if (!checkPermission()) openActivity();
		else if (checkPermission()) requestPermissionAndContinue();
		else openActivity();
	}
}
