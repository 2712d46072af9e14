/*
 * Drives the whole app under Robolectric: each test starts it through Start.launch or AppCase's
 * helpers, acts on views, popups and hardware keys, and lets the main looper run in simulated
 * time. It then checks the activities queued to start, the "conf" shared preferences, files on
 * external storage and fields of Global. The private helpers play the system's part: permission
 * answers, the lifecycle after finish, touch strokes and opening the settings screen. Restart
 * tests depend on destroy() joining Global's thread before relaunch(), so whatever the close wrote
 * is on disk when the next start reads it.
 */
package com.evrazo.lets8bit.art;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

/** The app as a whole: start, files handed in by other apps, settings, about, what's new, rate prompt, close. */
public class AppTest extends AppCase {

	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	private static SharedPreferences prefs() {
		// Mode 0 is MODE_PRIVATE; tests write keys here directly to set up counters, language and
		// version before a start.
		return app().getSharedPreferences("conf", 0);
	}

	/**
	 * Starts the app again, as a user does once storage is granted: StartAct goes on to the editor
	 * (given an intent of another app, or null for the launcher). Returns the activity in front.
	 */
	private static Activity relaunch(Intent intent) throws Exception {
		while (shadowOf(app()).getNextStartedActivity() != null) ;
		// The loop above empties the shadow's queue of started activities, so a later
		// getNextStartedActivity sees only intents queued by this start.
		return Start.launch(intent, false);
	}

	/** The system's part when an activity has finished: pause, stop, destroy; then waits for the saving thread. */
	private static void destroy(Activity activity) throws Exception {
		// Pause, stop and destroy are called in the order the system uses once an activity has
		// finished; Robolectric does not run them by itself after finish().
		Instrumentation system = InstrumentationRegistry.getInstrumentation();
		system.callActivityOnPause(activity);
		system.callActivityOnStop(activity);
		system.callActivityOnDestroy(activity);
		// Global.get() may already be null here, hence the check; joining waits for any work the
		// destroy started, and idle then runs callbacks it posted.
		if (Global.get() != null && Global.get().thread != null) Global.get().thread.join();
		idle(100);
	}

	/** A short brush stroke across the middle of the canvas. */
	private static void stroke(EditAct edit) {
		View view = edit.edit_view;
		// Down at the view centre, a move 40 pixels right, then up; the event times rise by 50 ms
		// so the view sees one ordered gesture.
		float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x + 40, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x + 40, y, 0));
		idle(100);
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private static File download(String name) {
		File dir = new File(Environment.getExternalStorageDirectory(), "Download");
		// mkdirs makes the folder on each test's fresh storage so the file can be written.
		dir.mkdirs();
		return new File(dir, name);
	}

	/** The system's answer to the permission request StartAct made last. */
	private static void answer(StartAct start, int result) {
		// The shadow records the request as an activity started for result; its intent carries the
		// permission names that were asked for.
		ShadowActivity.IntentForResult ask = shadowOf(start).getNextStartedActivityForResult();
		String[] perms = ask.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
		// Only a grant changes the app's permissions, so a denial leaves WRITE_EXTERNAL_STORAGE
		// ungranted for the retry.
		if (result == PackageManager.PERMISSION_GRANTED) shadowOf(app()).grantPermissions(perms);
		shadowOf(start).receiveResult(ask.intent, Activity.RESULT_OK, new Intent()
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, perms)
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result, result}));
		// Three seconds of looper time let the work that follows the answer finish before the test
		// checks it.
		idle(3000);
	}

	@Test
	public void firstStartAsksForStorageThenBuildsFoldersAndPalettes() throws Exception {
		// setup() runs create, start and resume, so the permission request is already made when
		// the next line reads it.
		StartAct start = Robolectric.buildActivity(StartAct.class).setup().get();
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(start).getLastRequestedPermission().requestedPermissions[0]);
		// denied: the retry button shows and asks again
		answer(start, PackageManager.PERMISSION_DENIED);
		View retry = start.findViewById(R.id.text_retry);
		assertEquals(View.VISIBLE, retry.getVisibility());
		assertEquals(start.getString(R.string.permision_requared), text(start.getWindow().getDecorView(), R.id.text_load));
		assertFalse(start.isFinishing());
		// The retry hides itself again and makes a new request, which the next answer() call picks
		// up.
		retry.performClick();
		assertEquals(View.INVISIBLE, retry.getVisibility());
		// granted: the folders and default palettes are made and the editor opens
		answer(start, PackageManager.PERMISSION_GRANTED);
		assertEquals(EditAct.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
		assertTrue(start.isFinishing());
		File dir = new File(Environment.getExternalStorageDirectory(), "Draw Pixel Art");
		assertTrue(new File(dir, "App state").isDirectory());
		// After the grant the default palette folder holds exactly 15 files.
		assertEquals(15, new File(dir, "Palettes/Default").list().length);
		// a first install keeps its version without news
		assertEquals(Global.get().versioncode, prefs().getInt("versioncode", 0));
	}

	@Test
	public void closeSavesWorkAndTheNextStartRestoresIt() throws Exception {
		EditAct edit = startEditor();
		stroke(edit);
		int drawn = painted(edit.edit_view.bitmap);
		assertTrue(drawn > 0);
		// the fourth swatch of the palette strip is picked
		edit.findViewById(-859045888 + 3).performClick();
		// The selected colour is kept as the zero-based swatch index, so the fourth swatch gives
		// 3.
		assertEquals(3, Global.get().sel_color);
		edit.findViewById(R.id.but_conf).performClick();
		idle(100);
		tap(R.id.text_close);
		assertTrue(edit.isFinishing());
		destroy(edit);
		// Global is gone after the close, so the next start must rebuild it from storage, not from
		// memory.
		assertNull(Global.get());

		EditAct again = (EditAct) relaunch(null);
		assertEquals(drawn, painted(again.edit_view.bitmap));
		assertEquals(3, Global.get().sel_color);
	}

	@Test
	public void closeByKeysSavesTheFrame() throws Exception {
		EditAct edit = startEditor();
		// BACK with nothing to undo closes only when the setting says so
		Global.get().conf_noundo_action = 2;
		key(edit, KeyEvent.KEYCODE_BACK);
		assertFalse(edit.isFinishing());
		Global.get().conf_noundo_action = 0;
		// With the setting at 0, the first BACK undoes the stroke (painted becomes 0) and the
		// second, with nothing left to undo, closes.
		stroke(edit);
		key(edit, KeyEvent.KEYCODE_BACK);
		assertFalse(edit.isFinishing());
		assertEquals(0, painted(edit.edit_view.bitmap));
		key(edit, KeyEvent.KEYCODE_BACK);
		assertTrue(edit.isFinishing());
		destroy(edit);

		edit = (EditAct) relaunch(null);
		stroke(edit);
		// ESCAPE closes at once even with an unsaved stroke on the canvas.
		key(edit, KeyEvent.KEYCODE_ESCAPE);
		assertTrue(edit.isFinishing());
		// The temp file is looked up before destroy because Global.get() is null afterwards.
		File temp = Global.get().getTempFile("bitmap0000");
		destroy(edit);
		assertEquals(painted(edit.edit_view.bitmap), painted(BitmapFactory.decodeFile(temp.getPath())));
	}

	@Test
	public void imageFromAnotherAppOpensAsANewImage() throws Exception {
		File image = download("cat.png");
		// A 5 by 3 opaque green image; the pixel checked later at (4, 2) is its bottom-right
		// corner, so a match proves the full size came through.
		Bitmap cat = Bitmap.createBitmap(5, 3, Bitmap.Config.ARGB_8888);
		cat.eraseColor(0xFF00FF00);
		try (FileOutputStream out = new FileOutputStream(image)) {
			cat.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		EditAct edit = (EditAct) Start.launch(new Intent(Intent.ACTION_VIEW, Uri.fromFile(image)), false);
		assertEquals("Open image as", text(top(), R.id.text_title));
		tap(R.id.text_new);
		// One second of looper time lets the image load into the editor.
		idle(1000);
		assertEquals(5, edit.edit_view.bitmap.getWidth());
		assertEquals(0xFF00FF00, edit.edit_view.bitmap.getPixel(4, 2));
	}

	@Test
	public void paletteFromAnotherAppOpensTheColourEditorAndOtherFilesAreRefused() throws Exception {
		File palette = download("sea.hex");
		try (FileOutputStream out = new FileOutputStream(palette)) {
			out.write("ff0000\n00ff00\n0000ff\n".getBytes());
		}
		// ACTION_SEND hands the file in EXTRA_STREAM, unlike ACTION_VIEW which carries it as the
		// intent's data.
		Activity edit = Start.launch(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(palette)), false);
		assertEquals(ColorAct.class.getName(), shadowOf(edit).getNextStartedActivity().getComponent().getClassName());
		assertEquals(3, Global.get().max_colors);
		// The third line, 0000ff, becomes colour index 2 with full alpha added.
		assertEquals(0xFF0000FF, Global.get().color[2]);

		File other = download("notes.doc");
		other.createNewFile();
		relaunch(new Intent(Intent.ACTION_VIEW, Uri.fromFile(other)));
		// A file that is neither image nor palette leaves only the error_01 message on top.
		assertEquals(app().getString(R.string.error_01), text(top(), R.id.text_title));
	}

	@Test
	public void openFilePathResolvesFileAndContentUris() throws Exception {
		startEditor();
		File image = download("a b.png");
		image.createNewFile();
		assertEquals(image, Global.get().getOpenFilePath(new Intent().setData(Uri.fromFile(image))));
		// content URIs whose path ends in a path on storage: the app's own provider, another app's
		Uri own = FileProvider.getUriForFile(app(), app().getPackageName() + ".provider", image);
		assertEquals(image, Global.get().getOpenFilePath(new Intent().setData(own)));
		Uri other = Uri.parse("content://org.other.files/root/sdcard/Download/a%20b.png");
		// The foreign URI's path ends in sdcard/Download/a%20b.png; the %20 must decode to the
		// space in the file name for the match.
		assertEquals(image, Global.get().getOpenFilePath(new Intent().putExtra(Intent.EXTRA_STREAM, other)));
		assertNull(Global.get().getOpenFilePath(new Intent()));
	}

	/** Opens the settings with a long press on the settings button. */
	private static ConfigAct settings(EditAct edit) {
		edit.findViewById(R.id.but_conf).performLongClick();
		// Robolectric only queues the started intent, so the test builds ConfigAct from it itself.
		ConfigAct conf = Robolectric.buildActivity(ConfigAct.class, shadowOf(edit).getNextStartedActivity()).setup().get();
		idle(500);
		return conf;
	}

	/** The settings row with the given label, scrolled into view. */
	private static View row(ConfigAct conf, int label) {
		ListView list = conf.findViewById(R.id.list_confs);
		String name = conf.getString(label);
		// A ListView only has children for visible rows, so the scan moves the selection 4 rows at
		// a time and lets layout run before reading the children.
		for (int p = 0; p < list.getCount(); p += 4) {
			list.setSelection(p);
			idle(100);
			for (int i = 0; i < list.getChildCount(); i++)
				if (text(list.getChildAt(i), R.id.text_name).equals(name)) return list.getChildAt(i);
		}
		// No row carried the label; the error names it.
		throw new AssertionError(name);
	}

	@Test
	public void settingChangedIsUsedAndSurvivesARestart() throws Exception {
		EditAct edit = startEditor();
		ConfigAct conf = settings(edit);
		View back = row(conf, R.string.conf_16);
		assertEquals(conf.getString(R.string.edit_nu_0), text(back, R.id.text_secname));
		back.findViewById(R.id.but_right).performClick();
		back.findViewById(R.id.but_right).performClick();
		// Two clicks move the value from 0 to 2, shown as edit_nu_3; after the restart
		// conf_noundo_action reads 2.
		assertEquals(conf.getString(R.string.edit_nu_3), text(back, R.id.text_secname));
		row(conf, R.string.conf_33).performClick();
		assertFalse(Global.get().conf_show_cursor);
		row(conf, R.string.service_00).findViewById(R.id.but_right).performClick();
		assertEquals(conf.getString(R.string.horizontally), text(row(conf, R.string.service_00), R.id.text_secname));
		// the last row, the number of recent files
		assertEquals("5", text(row(conf, R.string.service_09), R.id.text_secname));
		conf.findViewById(R.id.but_mode).performClick();
		assertTrue(conf.isFinishing());
		// the editor turns, and the back key with nothing to undo now does nothing
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, edit.getRequestedOrientation());
		key(edit, KeyEvent.KEYCODE_BACK);
		// At 2, BACK with nothing to undo leaves the editor open, as in closeByKeysSavesTheFrame.
		assertFalse(edit.isFinishing());

		edit.findViewById(R.id.but_conf).performClick();
		idle(100);
		tap(R.id.text_close);
		destroy(edit);
		edit = (EditAct) relaunch(null);
		assertEquals(2, Global.get().conf_noundo_action);
		assertFalse(Global.get().conf_show_cursor);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, edit.getRequestedOrientation());
		conf = settings(edit);
		assertEquals(conf.getString(R.string.edit_nu_3), text(row(conf, R.string.conf_16), R.id.text_secname));
	}

	@Test
	public void resetRestoresDefaultSettings() throws Exception {
		EditAct edit = startEditor();
		edit.findViewById(R.id.but_conf).performClick();
		idle(100);
		// Here the settings open from the menu's text_conf entry rather than a long press.
		tap(R.id.text_conf);
		ConfigAct conf = Robolectric.buildActivity(ConfigAct.class, shadowOf(edit).getNextStartedActivity()).setup().get();
		idle(500);
		row(conf, R.string.conf_16).findViewById(R.id.but_right).performClick();
		// One click on the right button moves the setting from 0 to 1.
		assertEquals(1, Global.get().conf_noundo_action);
		conf.findViewById(R.id.but_reset).performClick();
		idle(100);
		tap(R.id.text_no);
		// Answering no to the reset question leaves the changed value in place.
		assertEquals(1, Global.get().conf_noundo_action);
		conf.findViewById(R.id.but_reset).performClick();
		idle(100);
		tap(R.id.text_ok);
		assertEquals(0, Global.get().conf_noundo_action);
		assertEquals(0, prefs().getInt("conf_noundo_action", 0));
		// Resetting clears the settings but keeps the stored version code, so no news follows the
		// next start.
		assertEquals(Global.get().versioncode, prefs().getInt("versioncode", 0));
	}

	@Test
	public void recentFilesCountChangedBeforeAThemeChangeResizesTheLists() throws Exception {
		EditAct edit = startEditor();
		edit.findViewById(R.id.but_conf).performLongClick();
		ActivityController<ConfigAct> screen = Robolectric.buildActivity(ConfigAct.class, shadowOf(edit).getNextStartedActivity()).setup();
		idle(500);
		row(screen.get(), R.string.service_09).findViewById(R.id.but_right).performClick();
		assertEquals(10, Global.get().LAST_FILES);
		// the theme change rebuilds the screen, as the system does
		ConfigAct conf = screen.recreate().get();
		idle(500);
		conf.findViewById(R.id.but_mode).performClick();
		// Both lists end up one longer than LAST_FILES: 10 recent files give 11 entries.
		assertEquals(11, Global.get().file_name.length);
		assertEquals(11, Global.get().color_dir.length);
	}

	@Test
	public void aPopupOpenedAgainStaysOneAndTheMenuKeepsItsPlaceAndWindowFlags() throws Exception {
		EditAct edit = startEditor();
		AboutBar.create();
		PopupWindow about = AboutBar.pw;
		AboutBar.create();
		// A second create while the popup exists keeps the same PopupWindow instead of stacking
		// another.
		assertSame(about, AboutBar.pw);
		about.dismiss();
		edit.findViewById(R.id.but_conf).performClick();
		idle(100);
		WindowManager.LayoutParams menu = (WindowManager.LayoutParams) top().getLayoutParams();
		// The menu sits at panel_offset plus button_margins on both axes, truncated to int as
		// window coordinates are.
		int offset = (int) (Global.get().panel_offset + Global.get().button_margins);
		assertEquals(offset, menu.x);
		assertEquals(offset, menu.y);
		assertTrue((menu.flags & WindowManager.LayoutParams.FLAG_SPLIT_TOUCH) != 0);
		assertTrue((menu.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0);
	}

	@Test
	public void aboutShowsVersionLinksAndNews() throws Exception {
		EditAct edit = startEditor();
		edit.findViewById(R.id.but_conf).performClick();
		idle(100);
		tap(R.id.text_about);
		assertEquals("Version 1.0", text(top(), R.id.text_version));
		tap(R.id.text_rate);
		Intent rate = shadowOf(edit).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, rate.getAction());
		assertEquals("market", rate.getData().getScheme());
		tap(R.id.but_blog);
		assertEquals("https", shadowOf(edit).getNextStartedActivity().getData().getScheme());
		tap(R.id.text_version);
		assertEquals("What's new in 1.0", text(top(), R.id.text_title));
		assertTrue(text(top(), R.id.text_list).startsWith("Layers:"));
	}

	@Test
	public void whatsNewAfterAnUpdateThenTheEditor() throws Exception {
		EditAct edit = startEditor();
		key(edit, KeyEvent.KEYCODE_ESCAPE);
		destroy(edit);
		// the app is updated; the chosen language has no news of its own
		PackageInfo info = shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName());
		// Raising the installed version above the stored one makes the next start show news.
		info.versionCode = 2;
		info.versionName = "1.1";
		prefs().edit().putInt("LANGUAGE", 1).commit();
		Activity start = relaunch(null);
		// The start stays on StartAct while the news popup is open; the editor is only queued
		// after OK.
		assertTrue(start instanceof StartAct);
		assertEquals("What's new in 1.1", text(top(), R.id.text_title));
		assertTrue(text(top(), R.id.text_list).startsWith("Layers:"));
		// The new version code is stored as soon as the news shows.
		assertEquals(2, prefs().getInt("versioncode", 0));
		tap(R.id.text_ok);
		idle(100);
		assertEquals(EditAct.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
	}

	/** Starts the editor again (as a theme change or a new task does) and returns the window on top after the rate check. */
	private static View editorAgain() throws Exception {
		// Built directly, without Start, so only the editor's own start-up logic, the rate check
		// included, runs.
		Robolectric.buildActivity(EditAct.class).setup();
		idle(1000);
		return top();
	}

	@Test
	public void ratePromptAfterCountedStarts() throws Exception {
		prefs().edit().putInt("app_start_count", 1).commit();
		startEditor();
		// The start counted 1 down to 0, which shows the prompt that text_next answers.
		assertEquals(0, prefs().getInt("app_start_count", 99));
		tap(R.id.text_next);
		// Next puts the counter back to 10 and closes the prompt.
		assertEquals(10, prefs().getInt("app_start_count", 99));
		assertFalse(LikeBar.pw.isShowing());
	}

	@Test
	public void rateCounterRules() throws Exception {
		EditAct edit = startEditor();
		// A fresh install leaves 19 after its first editor start.
		assertEquals(19, prefs().getInt("app_start_count", 99));
		// counts down without asking while above zero
		prefs().edit().putInt("app_start_count", 2).commit();
		assertNull(editorAgain().findViewById(R.id.text_next));
		// Above zero the counter only goes down by one per start, here 2 to 1, and no prompt
		// appears.
		assertEquals(1, prefs().getInt("app_start_count", 99));
		// at zero it asks; rate opens the store and never asks again
		prefs().edit().putInt("app_start_count", 0).commit();
		editorAgain();
		tap(R.id.text_ok);
		// Rating sets -10, and the store opens through a market: link.
		assertEquals(-10, prefs().getInt("app_start_count", 99));
		assertEquals("market", shadowOf(edit).getNextStartedActivity().getData().getScheme());
		assertNull(editorAgain().findViewById(R.id.text_next));
		// A negative counter stays as it is on later starts, so the prompt does not come back.
		assertEquals(-10, prefs().getInt("app_start_count", 99));
		// never
		prefs().edit().putInt("app_start_count", 0).commit();
		editorAgain();
		tap(R.id.text_no);
		// Never also leaves the counter at -10.
		assertEquals(-10, prefs().getInt("app_start_count", 99));
	}
}
