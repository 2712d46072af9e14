/*
 * Drives the built-in file browser, ExplorerAct, the way the editor and the palette screen start
 * it, using Robolectric. The tree() helper builds a small folder under ANIM_DIR. The started()
 * helper takes the intent that the caller asked a result for, builds the browser from that intent,
 * and stores the caller and request. The answer() helper later sends the browser's result back to
 * that same caller, so it needs started() to have run first. Rows are found by their title text
 * among the list's laid-out children. Two tests queue AsyncTask work instead of running it, so the
 * listing and thumbnail tasks run at a chosen moment.
 */
package com.evrazo.lets8bit.art;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The file browser as its callers start it: browse, pick, rename, delete, and the palettes folder mode. */
public class ExplorerTest extends AppCase {

	/**
	 * home is ANIM_DIR and art is its Art subfolder; tree() sets both, and the tests compare them
	 * with the browser's header path and check files inside them.
	 */
	private File home, art;
	/**
	 * Set by started() and read by answer(), so a result goes back to the same activity and
	 * request that launched the browser.
	 */
	private Activity caller;
	private ShadowActivity.IntentForResult request;

	/** Makes the tree the tests browse: Art/ with Sub/ (holding old.png), hero.png (4x4 red) and warm.plt. */
	private void tree() throws Exception {
		// Builds Art/Sub, hero.png, Sub/old.png and warm.plt under ANIM_DIR; the tests expect to
		// see those names when they open Art.
		home = new File(Global.get().ANIM_DIR);
		art = new File(home, "Art");
		// mkdirs also creates Art, so the image writes and the palette copy below already have
		// their folders.
		new File(art, "Sub").mkdirs();
		png(new File(art, "hero.png"), 4, 4);
		png(new File(art, "Sub/old.png"), 2, 2);
		// Files.copy throws if warm.plt already exists, so tree() runs once per test on a fresh
		// folder.
		Files.copy(new File(Global.get().DEF_COLOR_DIR, "GAMEBOY.plt").toPath(), new File(art, "warm.plt").toPath());
	}

	/**
	 * Fills a w x h bitmap with opaque red and writes it as PNG; the thumbnail and open tests
	 * check that pixels read back as 0xFFFF0000.
	 */
	private static void png(File file, int w, int h) throws Exception {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		b.eraseColor(0xFFFF0000);
		try (FileOutputStream out = new FileOutputStream(file)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/** Long-presses the editor's load button and starts the browser it asks for. */
	private ExplorerAct browse() throws Exception {
		// The editor comes first because the long press on its load button is what asks for the
		// browser.
		EditAct edit = startEditor();
		tree();
		edit.findViewById(R.id.but_load).performLongClick();
		return started(edit);
	}

	private ExplorerAct started(Activity from) {
		caller = from;
		// Takes the next started-for-result intent from the caller, and fails unless that intent
		// names ExplorerAct.
		request = shadowOf(from).getNextStartedActivityForResult();
		assertEquals(ExplorerAct.class.getName(), request.intent.getComponent().getClassName());
		// setup() runs the browser through create, start and resume; the idle then gives the first
		// folder listing time to fill the list.
		ExplorerAct explorer = Robolectric.buildActivity(ExplorerAct.class, request.intent).setup().get();
		idle(500);
		return explorer;
	}

	/** Hands the browser's result back to the activity that started it. */
	private void answer(ExplorerAct explorer) {
		// The browser must already have called finish, with its result set, before that result is
		// handed back.
		assertTrue(explorer.isFinishing());
		// Passes the original request intent so that the caller's onActivityResult sees the
		// request it made, along with the browser's result code and data.
		shadowOf(caller).receiveResult(request.intent, shadowOf(explorer).getResultCode(), shadowOf(explorer).getResultIntent());
		idle(1000);
	}

	private static List<String> names(ExplorerAct explorer) {
		// Reads each list child's title, so only rows that are laid out as children are counted,
		// not every adapter item.
		ListView list = explorer.findViewById(R.id.list_files);
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++)
			names.add(((TextView) list.getChildAt(i).findViewById(R.id.text_title)).getText().toString());
		return names;
	}

	private static View row(ExplorerAct explorer, String name) {
		ListView list = explorer.findViewById(R.id.list_files);
		// If no row has that name, indexOf gives -1 and getChildAt returns null, so the callers'
		// click fails at once.
		return list.getChildAt(names(explorer).indexOf(name));
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private static void tapRow(ExplorerAct explorer, String name) {
		row(explorer, name).performClick();
		idle(500);
	}

	private static void pressRow(ExplorerAct explorer, String name) {
		row(explorer, name).performLongClick();
		idle(100);
	}

	@Test
	public void browseFoldersWithInfoAndThumbnails() throws Exception {
		ExplorerAct explorer = browse();
		// text_name in the window shows the folder being shown, and that starts at ANIM_DIR.
		assertEquals(home.getPath(), text(explorer.getWindow().getDecorView(), R.id.text_name));
		assertEquals(List.of("App state", "Art", "Palettes"), names(explorer));

		tapRow(explorer, "Art");
		assertEquals(art.getPath(), text(explorer.getWindow().getDecorView(), R.id.text_name));
		// folders first, then files by name
		assertEquals(List.of("Sub", "hero.png", "warm.plt"), names(explorer));
		assertEquals("Image 4x4", text(row(explorer, "hero.png"), R.id.text_conf));
		assertTrue(text(row(explorer, "hero.png"), R.id.text_size).matches("\\d+ B"));
		assertEquals("Palette", text(row(explorer, "warm.plt"), R.id.text_conf));
		assertEquals("4", text(row(explorer, "warm.plt"), R.id.text_frames));
		// the thumbnails come once the list has been shown
		View root = explorer.getWindow().getDecorView();
		Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		for (int i = 0; i < 20; i++) {
			root.draw(new Canvas(screen));
			idle(100);
		}
		// Reads the row image after the draw loop above; its top-left pixel must be the red that
		// png() wrote.
		Bitmap thumb = ((BitmapDrawable) ((ImageView) row(explorer, "hero.png").findViewById(R.id.image)).getDrawable()).getBitmap();
		assertNotNull(thumb);
		assertEquals(0xFFFF0000, thumb.getPixel(0, 0));

		// the back key goes up a folder, the home button goes home, the back button goes up
		explorer.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		explorer.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idle(500);
		assertEquals(home.getPath(), text(explorer.getWindow().getDecorView(), R.id.text_name));
		tapRow(explorer, "Art");
		tapRow(explorer, "Sub");
		// Two taps went down to Art/Sub, so the back button must bring the header back to Art.
		explorer.findViewById(R.id.but_back).performClick();
		idle(500);
		assertEquals(art.getPath(), text(explorer.getWindow().getDecorView(), R.id.text_name));
		// The home button jumps straight from Art to ANIM_DIR, and the root listing comes back.
		explorer.findViewById(R.id.but_home).performClick();
		idle(500);
		assertEquals(List.of("App state", "Art", "Palettes"), names(explorer));

		// the mode button cancels
		explorer.findViewById(R.id.but_mode).performClick();
		assertTrue(explorer.isFinishing());
		// Closing through the mode button must leave RESULT_CANCELED, so the caller opens nothing.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(explorer).getResultCode());
	}

	@Test
	public void pickedImageOpensInTheEditor() throws Exception {
		ExplorerAct explorer = browse();
		tapRow(explorer, "Art");
		tapRow(explorer, "hero.png");
		assertEquals(Activity.RESULT_OK, shadowOf(explorer).getResultCode());
		Intent result = shadowOf(explorer).getResultIntent();
		// The picked file comes back as a content URI rather than a file path.
		assertEquals("content", result.getData().getScheme());
		answer(explorer);
		// the editor offers to open it; as a new image it becomes the canvas
		tap(R.id.text_new);
		idle(1000);
		// caller is the EditAct that started() recorded; answer() has just passed it the picked
		// file.
		EditAct edit = (EditAct) caller;
		// A width of 4 and a red pixel at (3,3) show that hero.png itself, 4x4 red, replaced the
		// canvas.
		assertEquals(4, edit.edit_view.bitmap.getWidth());
		assertEquals(0xFFFF0000, edit.edit_view.bitmap.getPixel(3, 3));
		assertEquals("hero.png", Global.get().file_name[0]);
	}

	@Test
	public void longPressPicksOrRenamesKeepingTheExtension() throws Exception {
		ExplorerAct explorer = browse();
		tapRow(explorer, "Art");
		pressRow(explorer, "hero.png");
		// a file offers pick, rename and delete
		assertEquals(View.VISIBLE, top().findViewById(R.id.text_pick).getVisibility());
		assertEquals(View.GONE, top().findViewById(R.id.text_folder).getVisibility());
		assertEquals(View.GONE, top().findViewById(R.id.text_delete_folder).getVisibility());
		tap(R.id.text_rename);
		EditText name = top().findViewById(R.id.edit_name);
		// The rename field holds the name without ".png", and the extension comes back when the
		// rename is applied, as knight.png shows.
		assertEquals("hero", name.getText().toString());
		name.setText("knight");
		tap(R.id.text_ok);
		idle(500);
		assertTrue(new File(art, "knight.png").exists());
		assertFalse(new File(art, "hero.png").exists());
		// The list is read again after the rename, so the new name sorts among the files.
		assertEquals(List.of("Sub", "knight.png", "warm.plt"), names(explorer));

		pressRow(explorer, "knight.png");
		tap(R.id.text_pick);
		assertEquals(Activity.RESULT_OK, shadowOf(explorer).getResultCode());
		// Picking from the long-press menu returns the same result as a tap, and the path shows
		// the renamed file.
		assertTrue(shadowOf(explorer).getResultIntent().getData().getPath().endsWith("/Art/knight.png"));
	}

	@Test
	public void renameRejectsReservedCharactersEmptyNameAndARenameThatFails() throws Exception {
		ExplorerAct explorer = browse();
		tapRow(explorer, "Art");
		pressRow(explorer, "hero.png");
		tap(R.id.text_rename);
		View bar = top();
		// Each bad name goes through the same rename bar; after the error is dismissed that bar
		// must be on top again, or the next round would type into the wrong window.
		for (String bad : new String[]{"a*b", "a/b", "a\\b", "a?b", "a\"b", "a:b", "a>b", "a<b", "a|b", "",
				"a".repeat(300)}) { // the last is longer than a file name may be, so the rename fails
			((EditText) bar.findViewById(R.id.edit_name)).setText(bad);
			bar.findViewById(R.id.text_ok).performClick();
			idle(100);
			// every bad name, the empty one too, and the failed rename are told
			assertEquals(bad, "Invalid file name.", text(top(), R.id.text_title));
			tap(R.id.text_ok);
			assertEquals(bad, bar, top());
			// File.list gives no fixed order, so the names are sorted before comparing; the folder
			// must be unchanged after every attempt.
			assertEquals(bad, List.of("Sub", "hero.png", "warm.plt"), List.of(art.list()).stream().sorted().toList());
		}
	}

	@Test
	public void deleteFileAsksThenDeletes() throws Exception {
		ExplorerAct explorer = browse();
		tapRow(explorer, "Art");
		pressRow(explorer, "hero.png");
		tap(R.id.text_delete);
		// Only the end of the confirmation text is checked; answering No must leave the file in
		// place.
		assertTrue(text(top(), R.id.text_title).endsWith("This cannot be undone."));
		tap(R.id.text_no);
		assertTrue(new File(art, "hero.png").exists());

		pressRow(explorer, "hero.png");
		tap(R.id.text_delete);
		tap(R.id.text_ok);
		idle(500);
		assertFalse(new File(art, "hero.png").exists());
		// After deleting, a notice names the file, and the list drops its row.
		assertEquals("Deleted: hero.png", text(top(), R.id.text_title));
		assertEquals(List.of("Sub", "warm.plt"), names(explorer));
	}

	@Test
	public void folderMenuDeletesWithContents() throws Exception {
		ExplorerAct explorer = browse();
		tapRow(explorer, "Art");
		pressRow(explorer, "Sub");
		// a folder offers open and delete folder
		assertEquals(View.GONE, top().findViewById(R.id.text_pick).getVisibility());
		assertEquals(View.GONE, top().findViewById(R.id.text_rename).getVisibility());
		// Deleting the folder also removes Sub/old.png inside it, because Sub must no longer
		// exist.
		tap(R.id.text_delete_folder);
		tap(R.id.text_ok);
		idle(500);
		assertFalse(new File(art, "Sub").exists());
		assertEquals("Folder deleted: Sub", text(top(), R.id.text_title));
		assertEquals(List.of("hero.png", "warm.plt"), names(explorer));
	}

	@Test
	public void appStateFolderWarns() throws Exception {
		ExplorerAct explorer = browse();
		String warning = explorer.getString(R.string.temp_folder_info);
		// A long press on App state shows this warning before any menu.
		pressRow(explorer, "App state");
		assertEquals(warning, text(top(), R.id.text_title));
		tap(R.id.text_ok);
		// the folder menu opens it, with the warning again
		tap(R.id.text_folder);
		idle(500);
		assertEquals(warning, text(top(), R.id.text_title));
		// The editor's own state is stored there, so opening the folder lists bitmap0000.
		assertTrue(names(explorer).contains("bitmap0000"));
	}

	@Test
	public void defaultPalettesFolderOffersOnlyClose() throws Exception {
		EditAct edit = startEditor();
		// Opens the palette editor, then its load menu, whose text_def item starts the browser on
		// the default palettes.
		edit.findViewById(R.id.but_palette_editor).performClick();
		ColorAct color = Robolectric.buildActivity(ColorAct.class, shadowOf(edit).getNextStartedActivity()).setup().get();
		idle(1000);
		color.findViewById(R.id.but_load).performClick();
		idle(100);
		tap(R.id.text_def);
		ExplorerAct explorer = started(color);
		// In this mode the browser cannot leave the palettes folder, so both of its navigation
		// buttons are hidden.
		assertEquals(View.GONE, explorer.findViewById(R.id.but_home).getVisibility());
		assertEquals(View.GONE, explorer.findViewById(R.id.but_back).getVisibility());
		assertEquals("Amstrad CPC.plt", names(explorer).get(0));
		// no long press menu here
		View popup = top();
		// performLongClick returns false when no listener takes the press, and the window on top
		// stays the same.
		assertFalse(row(explorer, "Amstrad CPC.plt").performLongClick());
		assertEquals(popup, top());

		tapRow(explorer, "Amstrad CPC.plt");
		answer(explorer);
		idle(1000);
		assertEquals("Amstrad CPC.plt", Global.get().color_name[0]);
		// The palette is loaded with as many colours as its entry in DEF_PAL, found by its
		// position in COLOR_DEF.
		assertEquals(Global.get().DEF_PAL[List.of(Global.get().COLOR_DEF).indexOf("Amstrad CPC.plt")].length, Global.get().max_colors);
	}

	@Test
	public void browseWithoutAGetContentAppOpensTheBuiltInExplorer() throws Exception {
		EditAct edit = startEditor();
		// conf_browser is turned off so that the load menu offers browse.
		Global.get().conf_browser = false;
		// no installed app takes the get-content request
		shadowOf(edit.getApplication()).checkActivities(true);
		edit.findViewById(R.id.but_load).performClick();
		idle(100);
		tap(R.id.text_browse);
		assertEquals(ExplorerAct.class.getName(), shadowOf(edit).getNextStartedActivityForResult().intent.getComponent().getClassName());
		// the brush bar's paste of the selection tool
		edit.findViewById(R.id.but_select).performClick();
		idle(100);
		edit.findViewById(R.id.but_select).performClick();
		idle(100);
		tap(R.id.text_paste);
		assertEquals(ExplorerAct.class.getName(), shadowOf(edit).getNextStartedActivityForResult().intent.getComponent().getClassName());
		// the palette screen
		ColorAct color = ColorTest.openPalette(edit);
		color.findViewById(R.id.but_load).performClick();
		idle(100);
		tap(R.id.text_browse);
		assertEquals(ExplorerAct.class.getName(), shadowOf(color).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	@Test
	public void listingStillRunningWhenResumedShowsEachEntryOnce() throws Exception {
		EditAct edit = startEditor();
		tree();
		edit.findViewById(R.id.but_load).performLongClick();
		Intent intent = shadowOf(edit).getNextStartedActivityForResult().intent;
		List<Runnable> tasks = new ArrayList<>();
		// AsyncTask work is stored in tasks instead of running, so the first listing is still
		// pending during the pause and resume below.
		ShadowPausedAsyncTask.overrideExecutor(tasks::add);
		ActivityController<ExplorerAct> browser = Robolectric.buildActivity(ExplorerAct.class, intent).setup();
		// A full pause, stop, restart, start and resume cycle while the listing waits; resuming
		// may start a listing of its own.
		browser.pause().stop().restart().start().resume();
		// The inline executor is restored before the queued tasks run, so any task they start runs
		// at once.
		ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
		for (Runnable task : tasks) task.run();
		idle(500);
		// Each root entry must appear once, even with the queued listing finishing after the
		// resume.
		assertEquals(List.of("App state", "Art", "Palettes"), names(browser.get()));
	}

	@Test
	public void thumbnailsStillLoadAfterALongPressOnARow() throws Exception {
		ExplorerAct explorer = browse();
		List<Runnable> tasks = new ArrayList<>();
		// Queues the listing and the thumbnail loader so that each can be run by hand.
		ShadowPausedAsyncTask.overrideExecutor(tasks::add);
		tapRow(explorer, "Art");
		// Runs only the listing, so the rows exist but their thumbnails wait.
		tasks.remove(0).run(); // the listing
		View root = explorer.getWindow().getDecorView();
		Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		// Draws until drawing the rows queues a task, which is the thumbnail loader, or gives up
		// after 20 rounds.
		for (int i = 0; i < 20 && tasks.isEmpty(); i++) {
			root.draw(new Canvas(screen));
			idle(100);
		}
		// the thumbnail loader is waiting to run when a row is long-pressed and released
		View row = row(explorer, "hero.png");
		long t = SystemClock.uptimeMillis();
		// A down event, 1000 ms of idle time, then an up event at the same point form a long
		// press, and the file menu opens.
		row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		idle(1000);
		row.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 5, 5, 0));
		assertEquals(View.VISIBLE, top().findViewById(R.id.text_pick).getVisibility());
		// The loader runs on a daemon thread so that a hang cannot keep the JVM alive; the join
		// with a 3000 ms timeout, then isAlive, checks that it finished after the long press.
		Thread loader = new Thread(tasks.remove(0));
		loader.setDaemon(true);
		loader.start();
		loader.join(3000);
		assertFalse(loader.isAlive());
	}
}
