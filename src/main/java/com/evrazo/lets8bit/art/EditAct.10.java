package com.evrazo.lets8bit.art;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.util.Locale;

public class EditAct extends Activity {
    private LinearLayout.LayoutParams layoutParams;
	private AsyncTask loading;
	public static Resources resources;
	
    public TextView load_view;
    public LinearLayout lay_sv_colors,lay_sv_anims;
    private RelativeLayout frame;
    public View selView;
    public Button[] but_anim;
    public Drawable[] btm_anim;
    public EditView edit_view;

    private boolean manage = false;
    private boolean move = false;
    private int[] mg_pos;
    private int mg_number = 0;

    public boolean play_state = false;
    private int open_type = 0;

    Handler mHandler = new Handler() {public void handleMessage(Message msg) {
        if (msg.what == 1000) Global.get().refreshAll();
    }};

    private class loadSamples extends AsyncTask<Void, Integer, Void> {
        boolean partloading;

        private void sleep (long millis) {
            try {
                Thread.sleep(millis);
            } catch (InterruptedException e) {}
        }

        @Override
        protected Void doInBackground(Void... vurl)
        {
            for (int i=0;i < Global.get().max_anims;i++) {
                // Loading also stops as soon as Global's thread is set, so it never runs alongside
                // that work.
                if (isCancelled() || Global.get().thread != null) break;
                // Walk outwards from the selected frame: sel, sel-1, sel+1, sel-2, ... wrapping around
                int number = Global.get().sel_anim + (i % 2 == 0 ? i / 2 : -1 - (i - 1) / 2);
                if (number >= Global.get().max_anims) number -= Global.get().max_anims;
                if (number < 0) number += Global.get().max_anims;
                // A frame already held in memory is only republished, not reread, when the button
                // row is being rebuilt over existing buttons and no refresh was requested.
                if (btm_anim[number] != null && partloading && !Global.get().btm_refresh) {
                    publishProgress(number);
                } else {
                    Log.d("APP", "Load frame "+number);
                    try {
                        File ff = Global.get().getTempFile("bitmap"+Global.get().fillZeros(number));
                        if (ff.exists()) btm_anim[number] = Global.get().getFrameSample(ff);
                        publishProgress(number);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } catch (OutOfMemoryError e) {
                        InfoBar.create(R.string.error_44, -1);
                        break;
                    }
                    // The short pause comes after the first (selected) frame, so onProgressUpdate
                    // can build the button row before the other frames stream in.
                    if (i == 0) sleep(100);
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... c) {
            super.onProgressUpdate(c);
            // The buttons are built when the selected frame arrives, which is always the first
            // index published, so but_anim is filled before any other frame is set on it.
            if (c[0] == Global.get().sel_anim) {
                // partloading is computed before removeAllViews, from the old row: true only if it
                // already held a full set of frame buttons rather than the loading placeholder.
                partloading = lay_sv_anims.getChildCount() == Global.get().max_anims && !lay_sv_anims.getChildAt(0).equals(load_view);
                lay_sv_anims.removeAllViews();
                Log.d("APP", "Create buttons");
                for (int i = 0; i < Global.get().max_anims; i++) {
                    Button but = getAnimButton();
                    lay_sv_anims.addView(but, layoutParams);
                    // Each id is -65536 plus the frame index, so a button's frame can be read back
                    // from its id.
                    but.setId(-65536+i);
                    but_anim[i] = but;
                }
                if (manage) {
                    move = false;
                    // In manage mode the selection becomes a run of mg_number frames starting at
                    // the selected one, and move is cleared.
                    for (int i=0;i < mg_number;i++) mg_pos[i] = Global.get().sel_anim+i;
                    selectBut(1, null, true);
                } else {
                    selView = but_anim[Global.get().sel_anim];
                    selectBut(1, selView, true);
                }
                Log.d("APP", "Scroll");
                mHandler.postDelayed(startConf, 10);
            }
            Log.d("APP", "Add frame "+c[0]);
            try {
                Drawable timing = null;
                // A rate above 10 shows the time-down icon and below 10 the time-up icon; exactly
                // 10 shows none.
                if (Global.get().anim_rate[c[0]] > 10) timing = getResources().getDrawable(R.drawable.ic_time_down);
                else if (Global.get().anim_rate[c[0]] < 10) timing = getResources().getDrawable(R.drawable.ic_time_up);
                but_anim[c[0]].setCompoundDrawablesWithIntrinsicBounds(null, btm_anim[c[0]], null, timing);
            } catch (Exception e) {
                e.printStackTrace();
            } catch (OutOfMemoryError e) {
                InfoBar.create(R.string.error_44, -1);
                // After running out of memory this frame gets no icon; the background loop has
                // already stopped on its own catch.
                return;
            }
        }

        @Override
        protected void onPostExecute(Void v) {
            super.onPostExecute(null);
            // Clearing loading here lets onResume post buildAnim again later.
            loading = null;
            Global.get().btm_refresh = false;
            Global.get().saveConf();
            System.gc();
            Log.d("APP", "Done");
        }
    }

    public void chooseFrame (final int value) {

    }

    public void chooseLayer (final int value) {

    }

    @Override
    protected synchronized void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                File f = Global.get().getOpenFilePath(resultIntent);
                if (f == null) {
                    Log.e("Open file", "Wrong file format");
                    InfoBar.create(R.string.error_01, 0);
                } else {
                    int fl = 0;
                    // The palette check runs first, so a file matching both tests is loaded as
                    // colors.
                    if (Global.get().isPalette(f)) fl = 1;
                    else if (Global.get().isImage(f)) fl = 2;
                    switch (fl) {
                        case 0:
                            Log.e("load_result", "Wrong file format");
                            InfoBar.create(R.string.error_01, 0);
                            break;
                        case 1:
                            loadColorsFromFile(f);
                            break;
                        case 2:
                            Global.get().opened_file = f;
                            Global.get().opened_bitmap = Global.get().loadBitmap(f, false);
                            Global.get().opened_show = true;
                            // The open bar is only shown when both the file and its decoded bitmap
                            // are present.
                            if (Global.get().opened_bitmap != null && Global.get().opened_file != null) mHandler.postDelayed(splashOpenBar, 400);
                            else  InfoBar.create(getString(R.string.error_01)+"\n["+f.toString()+"]", 0);
                            break;
                    }
                }
            }
            if (resultCode == RESULT_CANCELED) Log.v("load_result", "Cancel");
        }
        if (requestCode == 2) {
            if (resultCode == RESULT_OK) {
                File f = Global.get().getOpenFilePath(resultIntent);
                if (f == null) {
                    Log.e("Open file", "Wrong file format");
                    InfoBar.create(R.string.error_01, 0);
                } else if (Global.get().isImage(f)) {
                    Global.get().bufFile = f;
                    LoadBar.create(18);
                } else {
                    Log.e("load_result", "Wrong file format");
                    InfoBar.create(getString(R.string.error_01)+"\n["+f.toString()+"]", 0);
                }
            }
            if (resultCode == RESULT_CANCELED) Log.v("load_result", "Cancel");
        }
		super.onActivityResult(requestCode, resultCode, resultIntent);
    }
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The app's chosen language overrides the system locale on every configuration change.
		newConfig.setLocale(new Locale(Global.get().LOCALES[Global.get().LANGUAGE]));  
		resources.updateConfiguration(newConfig, null);
        edit_view.rotate();
		mHandler.postDelayed(startConf, 100);
	}

    Runnable splashOpenBar = new Runnable() { @Override public void run() {
        try {
            Global.get().opened_goto_show = false;
            Global.get().lastFiles(true);
            if (!Global.get().current.isFinishing()) OpenAsList.create();
        } catch (Exception e) {}
    }};

	@Override
	protected void onPause() {
        saveScale();
        if (play_state) {
            play_state = false;
            refreshPlayState();
        }
		if (manage) cancelManage();
		checkLoad();
        Global.get().savePalette(Global.get().getTempFile("palette"), true, false);
        Global.get().saveConf();
        // All pending runnables and messages are dropped so none fire while paused; onResume posts
        // them again.
        mHandler.removeCallbacksAndMessages(null);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
        // Global.close is passed through to the save, and onResume always clears it.
        saveCurrentFrame(Global.get().close);
		super.onDestroy();
	}

	@Override
	protected void onResume() {
        super.onResume();
        Global.get().close = false;
        // previous is taken from current before this activity replaces it, so the checks below see
        // the screen that was just left.
        if (Global.get().current != this) {
            Global.get().previous = Global.get().current;
            Global.get().current = this;
        }
        if (play_state) {
            play_state = false;
            refreshPlayState();
        }
        Global.get().fixBackgroundRepeat(frame);
        // Returning from ColorAct, ConfigAct or another EditAct reloads the undo bitmap; ColorAct
        // also rebuilds the palette row.
        if (Global.get().previous.getLocalClassName().equals("ColorAct")) {
            edit_view.loadUndoBitmap();
            mHandler.postDelayed(buildColor, 200);
        } else if (Global.get().previous.getLocalClassName().equals("ConfigAct") || Global.get().previous.getLocalClassName().equals("EditAct")) edit_view.loadUndoBitmap();

        // The frame row is only rebuilt when it is empty or still shows the loading placeholder
        // and no load is running.
        if (lay_sv_anims.getChildCount() == 0 || lay_sv_anims.getChildAt(0).equals(load_view)) {
            if (loading == null) {
                mHandler.removeCallbacks(buildAnim);
                mHandler.postDelayed(buildAnim, 250);
            }
        }
        if (lay_sv_colors.getChildCount() == 0 || lay_sv_colors.getChildAt(0).equals(findViewById(R.id.text_load)))  {
            mHandler.removeCallbacks(buildColor);
            mHandler.postDelayed(buildColor, 200);
        }
        edit_view.rotate();
		Global.get().HWAcheck(edit_view);
        // The delay is capped at 100 ms by taking MAX_FPS as at least 10.
        mHandler.postDelayed(mRunnable, 1000/Math.max(10,Global.get().MAX_FPS));
        edit_view.setBrushColor(Global.get().getColor(-1));
        // A load left from before is restarted from scratch rather than resumed.
        if (loading != null) {
            checkLoad();
            loading = new loadSamples().execute();
        }
        if (getIntent().hasExtra("open")) {
            open_type = getIntent().getIntExtra("open",0);
            if (open_type > 0) {
                mHandler.postDelayed(openAction, 550);
                // The extra is removed so the open action runs only once, not on every resume.
                getIntent().removeExtra("open");
            }
        }
        // Once set, previous equals current, so the next resume compares against this activity
        // unless another one takes current first.
        Global.get().previous = Global.get().current;
	}

	@Override
	public void onBackPressed() {
		// With the back action set to 3, back always leaves at once, before cancelling manage mode
		// or playback.
		if (Global.get().conf_noundo_action == 3) super.onBackPressed();
		else if (manage) cancelManage();
        else if (play_state) {
            play_state = false;
            refreshPlayState();
        } else if (edit_view.checkSelection()) {}
		else if (Global.get().number == -1) {
	    	switch (Global.get().conf_noundo_action) {
    		case 0:
    			closeApp();
    			break;
    		case 1:
    			Global.get().loadUndo(edit_view);
    			break;
    		} 
		} else Global.get().loadUndo(edit_view);
    }
}
