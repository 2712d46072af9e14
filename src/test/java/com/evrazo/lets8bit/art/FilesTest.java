/*
 * Tests the editor's file flows with Robolectric: new image, save and save-as in each export mode,
 * opening a picked or recent file, adding its frames, reference images, sharing, and the project
 * data stored at the end of the file. The helpers act as a user would: swatch picks a colour, dot
 * taps one image pixel on the canvas, click and ok wait for the bars they start, and browse picks
 * a file through ExplorerAct and hands its result back to the editor. Most tests read the written
 * PNG back with BitmapFactory and compare single pixels, or read the project state from Global.
 * Many of them rely on the default 32 x 32 canvas of a new editor.
 */
package com.evrazo.lets8bit.art;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Issue 9: new image, save, save as / export, open, import, reference image, recent files, share. */
public class FilesTest extends AppCase {

	/** Picks palette swatch i and returns its colour. */
	static int swatch(EditAct edit, int i) {
		edit.findViewById(-859045888 + i).performClick();
		idle(50);
		return Global.get().getColor(-1);
	}

	/** Taps the canvas over image pixel (px, py) with the current tool. */
	static void dot(EditAct edit, int px, int py) {
		EditView v = edit.edit_view;
		// Turns the centre of an image pixel into view coordinates with the view's target scale
		// and offset; for example px 1 with targetScale 10 and targetX 0 gives x = 15.
		float x = (px + .5f) * v.targetScale - v.targetX, y = (py + .5f) * v.targetScale - v.targetY;
		long t = SystemClock.uptimeMillis();
		// A down event and an up event 20 ms apart at the same point make a single tap with the
		// current tool.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x, y, 0));
		idle(100);
	}

	/** Clicks a button of the editor and waits for what it starts (a LoadBar runs within 400 ms). */
	static void click(EditAct edit, int id) {
		edit.findViewById(id).performClick();
		// The 700 ms idle covers the 400 ms in which a LoadBar may start.
		idle(700);
	}

	/** Moves a seek bar of the window shown last. */
	static void seek(int id, int progress) throws Exception {
		((SeekBar) top().findViewById(id)).setProgress(progress);
	}

	/** Taps OK in the window shown last and lets the LoadBar it starts finish. */
	static void ok() throws Exception {
		tap(R.id.text_ok);
		idle(1000);
	}

	static File sd(String name) {
		return new File(Environment.getExternalStorageDirectory(), name);
	}

	static File anim(String name) {
		return new File(Global.get().ANIM_DIR, name);
	}

	/** Writes a PNG of w x h whose pixels are the given colours row by row (missing ones transparent). */
	static File png(File f, int w, int h, int... pixels) throws Exception {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		// Pixel i goes to (i % w, i / w), so with w 4, i 5 lands at (1,1); pixels not given keep
		// createBitmap's zero, fully transparent.
		for (int i = 0; i < pixels.length; i++) b.setPixel(i % w, i / w, pixels[i]);
		try (FileOutputStream out = new FileOutputStream(f)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return f;
	}

	static Bitmap read(File f) {
		// decodeFile returns null if the file is missing or cannot be decoded, so a test reading a
		// file that was never written fails on the null.
		return BitmapFactory.decodeFile(f.getPath());
	}

	/** Picks a file as a user does: FileBar browse, ExplorerAct, the file; the editor then shows OpenAsList. */
	static void browse(EditAct edit, File f) throws Exception {
		click(edit, R.id.but_load);
		// The browse item is clicked with no idle, so the started request can be taken right away.
		top().findViewById(R.id.text_browse).performClick();
		ShadowActivity.IntentForResult request = shadowOf(edit).getNextStartedActivityForResult();
		assertEquals(ExplorerAct.class.getName(), request.intent.getComponent().getClassName());
		ExplorerAct explorer = Robolectric.buildActivity(ExplorerAct.class, request.intent).setup().get();
		// pickFile is called directly instead of tapping a row, so the file can lie outside
		// ANIM_DIR, for example on external storage.
		explorer.pickFile(f);
		shadowOf(edit).receiveResult(request.intent, shadowOf(explorer).getResultCode(), shadowOf(explorer).getResultIntent());
		// Gives the editor time to handle the result and show OpenAsList.
		idle(600);
	}

	static void assertBlank(Bitmap b) {
		for (int y = 0; y < b.getHeight(); y++)
			for (int x = 0; x < b.getWidth(); x++) assertEquals(0, b.getPixel(x, y));
	}

	@Test
	public void newImageOfChosenSize() throws Exception {
		EditAct edit = startEditor();
		// Picks a colour and draws with it, so the drawing counts as changed and is saved before
		// the new image.
		int black = swatch(edit, 2);
		dot(edit, 1, 1);
		click(edit, R.id.but_load);
		tap(R.id.text_new);
		assertEquals(edit.getString(R.string.confirm_open_image), title());
		tap(R.id.text_ok); // saves the drawing first, then asks for the size
		tap(R.id.text_aspect);
		type(R.id.edit_width, "48");
		type(R.id.edit_height, "24");
		ok();
		// The new image has one frame and one layer of the chosen 48 x 24 size, with nothing drawn
		// on it.
		assertEquals(1, Global.get().max_anims);
		assertEquals(1, Global.get().max_layers);
		assertEquals(48, edit.edit_view.bitmap.getWidth());
		assertEquals(24, edit.edit_view.bitmap.getHeight());
		assertBlank(edit.edit_view.bitmap);
		assertEquals("New 1.png", Global.get().file_name[0]);
		// The earlier drawing went to New.png, and the new image took the name New 1.png.
		assertEquals(black, read(anim("New.png")).getPixel(1, 1));
	}

	/** Two frames and two layers with a named, blended, half transparent layer and frame rates. */
	static void twoByTwo(EditAct edit) {
		swatch(edit, 2);
		dot(edit, 1, 1);
		click(edit, R.id.but_add_layer);
		swatch(edit, 4);
		dot(edit, 2, 2);
		// Layer name, mode and alpha, the frame rate and the speed are set on Global directly,
		// with no bar, so that the save tests can check they are written and read back.
		Global.get().layer_name[1] = "Ink";
		Global.get().layer_mode[1] = 2;
		Global.get().layer_alpha[1] = 50;
		click(edit, R.id.but_add_frame);
		// Drawn after the frame is added, so the dot lands on the second frame;
		// projectSavedAndOpenedBack finds it on that frame's layer 1.
		dot(edit, 3, 3);
		Global.get().anim_rate[1] = 20;
		Global.get().animation_speed = 30;
	}

	@Test
	public void projectSavedAndOpenedBack() throws Exception {
		EditAct edit = startEditor();
		twoByTwo(edit);
		int black = Global.get().getColor(2), red = Global.get().getColor(4);
		// The Q key opens the save bar with its name field.
		edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_Q));
		idle(300);
		type(R.id.edit_name, "Two");
		ok();
		// On the 32 x 32 canvas the sheet is 2 frames by 3 rows (two layers and the composed row):
		// 64 x 96.
		File f = anim("Two.png");
		Bitmap sheet = read(f);
		assertEquals(64, sheet.getWidth()); // a column per frame
		assertEquals(96, sheet.getHeight()); // a row per layer and the composed row
		// Saved before: FileBar save writes the same file again.
		dot(edit, 4, 4);
		click(edit, R.id.but_load);
		tap(R.id.text_save);
		idle(1000);
		// The new dot at (4,4) on frame 1 is found 32 pixels to the right, in row 0, the top
		// layer.
		assertEquals(red, read(f).getPixel(32 + 4, 4));

		click(edit, R.id.but_load);
		tap(R.id.text_new);
		// Starts a new one-layer image first, so the values checked below can only come from
		// reading Two.png back.
		ok();
		assertEquals(1, Global.get().max_layers);
		click(edit, R.id.but_load);
		top().findViewById(-243400704 + 1).performClick(); // the recent file
		idle(600);
		// Opening the recent file shows OpenAsList, and text_go opens it as a project.
		tap(R.id.text_go);
		idle(1000);
		Global g = Global.get();
		assertEquals("Two.png", g.file_name[0]);
		assertEquals(2, g.max_anims);
		assertEquals(2, g.max_layers);
		assertEquals(32, g.image_width);
		// Layer 0 was never named and keeps the default alpha of 100 and frame rate of 10; the
		// values set in twoByTwo come back as set.
		assertNull(g.layer_name[0]);
		assertEquals("Ink", g.layer_name[1]);
		assertEquals(2, g.layer_mode[1]);
		assertEquals(50, g.layer_alpha[1]);
		assertEquals(100, g.layer_alpha[0]);
		assertEquals(30, g.animation_speed);
		assertEquals(10, g.anim_rate[0]);
		assertEquals(20, g.anim_rate[1]);
		// getLayers(f)[l] is layer l of frame f; each dot appears only on the layer and frame it
		// was drawn on.
		assertEquals(black, g.getLayers(0)[0].getPixel(1, 1));
		assertEquals(red, g.getLayers(0)[1].getPixel(2, 2));
		assertEquals(0, g.getLayers(0)[0].getPixel(2, 2));
		assertEquals(red, g.getLayers(1)[1].getPixel(3, 3));
		assertEquals(red, g.getLayers(1)[1].getPixel(4, 4));
		assertEquals(0, g.getLayers(1)[0].getPixel(3, 3));
	}

	@Test
	public void spriteSheetOfLayersExportedWithFramesPerRowAndOpenedBack() throws Exception {
		EditAct edit = startEditor();
		int black = swatch(edit, 2);
		dot(edit, 0, 0);
		click(edit, R.id.but_add_layer);
		dot(edit, 0, 1);
		click(edit, R.id.but_add_frame);
		dot(edit, 1, 0);
		click(edit, R.id.but_add_frame);
		dot(edit, 2, 0);
		click(edit, R.id.but_load);
		tap(R.id.text_save_as);
		assertEquals(edit.getString(R.string.save_project), ((TextView) top().findViewById(R.id.text_secname)).getText().toString());
		tap(R.id.text_secname); // project -> sprite sheet
		// Three frames at 2 per row need 2 rows, so the sheet is 64 x 64.
		seek(R.id.seek_scale, 1); // 2 frames per row
		type(R.id.edit_name, "Sheet");
		ok();
		Bitmap sheet = read(anim("Sheet.png"));
		assertEquals(64, sheet.getWidth());
		assertEquals(64, sheet.getHeight());
		assertEquals(black, sheet.getPixel(0, 0));
		assertEquals(black, sheet.getPixel(0, 1)); // layers are composed
		// Frame 1's dot at (1,0) is at x 33 in the first row; frame 2 starts the second row, so
		// its (2,0) is at (2,32).
		assertEquals(black, sheet.getPixel(32 + 1, 0));
		assertEquals(black, sheet.getPixel(2, 32));
		assertEquals(0, sheet.getPixel(1, 32));
		assertEquals(0, sheet.getPixel(32, 32)); // no fourth frame

		// The same name again asks before replacing the file.
		dot(edit, 5, 5);
		click(edit, R.id.but_load);
		tap(R.id.text_save_as);
		tap(R.id.text_secname);
		seek(R.id.seek_scale, 1);
		type(R.id.edit_name, "Sheet");
		ok();
		// The same name shows error_08 with the full path and waits; until OK the old file stays,
		// so (5,37), frame 2's (5,5), is still empty.
		assertEquals(String.format(edit.getString(R.string.error_08), anim("Sheet.png").getAbsolutePath()), title());
		assertEquals(0, read(anim("Sheet.png")).getPixel(5, 37));
		ok();
		assertEquals(black, read(anim("Sheet.png")).getPixel(5, 37));

		// Opened back it is a one-layer project of three frames.
		browse(edit, anim("Sheet.png"));
		tap(R.id.text_go);
		idle(1000);
		// Opened back, the sheet is three frames of 32 x 32 with the layers already composed into
		// one.
		assertEquals(3, Global.get().max_anims);
		assertEquals(1, Global.get().max_layers);
		assertEquals(32, Global.get().image_width);
		assertEquals(black, edit.frames[1].getPixel(1, 0));
		assertEquals(black, edit.frames[2].getPixel(5, 5));
		assertEquals(0, edit.frames[1].getPixel(2, 0));
	}

	@Test
	public void currentFrameExportedScaledWithGrid() throws Exception {
		EditAct edit = startEditor();
		int black = swatch(edit, 2);
		dot(edit, 1, 1);
		click(edit, R.id.but_load);
		tap(R.id.text_save_as);
		tap(R.id.text_secname); // sprite sheet -> current frame
		assertEquals(edit.getString(R.string.save_image), ((TextView) top().findViewById(R.id.text_secname)).getText().toString());
		// 32 x 32 at 3x gives 96 x 96; image pixel (1,1) covers x and y 3 to 5, and with the grid
		// on, its first column and row are left empty.
		seek(R.id.seek_scale, 2); // 3x
		tap(R.id.text_grid);
		type(R.id.edit_name, "Frame");
		ok();
		Bitmap b = read(anim("Frame.png"));
		assertEquals(96, b.getWidth());
		assertEquals(96, b.getHeight());
		assertEquals(black, b.getPixel(4, 4));
		assertEquals(black, b.getPixel(5, 5));
		assertEquals(0, b.getPixel(3, 4)); // grid line
		assertEquals(0, b.getPixel(6, 6));

		// Again under the same name: asked first, then replaced without the grid.
		click(edit, R.id.but_load);
		tap(R.id.text_save_as);
		tap(R.id.text_secname);
		seek(R.id.seek_scale, 2);
		// The second tap on text_grid turns the grid off, so after the replace (3,4) is drawn too.
		tap(R.id.text_grid);
		type(R.id.edit_name, "Frame");
		ok();
		assertEquals(String.format(edit.getString(R.string.error_08), anim("Frame.png").getAbsolutePath()), title());
		ok();
		assertEquals(black, read(anim("Frame.png")).getPixel(3, 4));
	}

	@Test
	public void everyFrameExportedAsItsOwnFile() throws Exception {
		EditAct edit = startEditor();
		int black = swatch(edit, 2);
		dot(edit, 1, 1);
		click(edit, R.id.but_add_frame);
		dot(edit, 2, 2);
		click(edit, R.id.but_load);
		tap(R.id.text_save_as);
		tap(R.id.text_secname);
		tap(R.id.text_secname); // -> every frame
		assertEquals(edit.getString(R.string.save_all), ((TextView) top().findViewById(R.id.text_secname)).getText().toString());
		type(R.id.edit_name, "Each");
		ok();
		// Each frame is written to an Each subfolder, numbered from 0001; two frames give exactly
		// two files.
		Bitmap f1 = read(anim("Each/Each - frame0001.png")), f2 = read(anim("Each/Each - frame0002.png"));
		assertEquals(32, f1.getWidth());
		assertEquals(black, f1.getPixel(1, 1));
		assertEquals(0, f1.getPixel(2, 2));
		assertEquals(black, f2.getPixel(2, 2));
		assertEquals(0, f2.getPixel(1, 1));
		assertFalse(anim("Each/Each - frame0003.png").exists());
	}

	@Test
	public void fileAsSelectionExportedScaled() throws Exception {
		EditAct edit = startEditor();
		int a = 0xFF112233, b = 0xFF445566;
		// A 4 x 2 checkerboard: row 0 is a b a b and row 1 is b a b a.
		File clip = png(sd("clip.png"), 4, 2, a, b, a, b, b, a, b, a);
		browse(edit, clip);
		tap(R.id.text_selection);
		idle(1000);
		// Opened as a selection, the picture is held by the selection tool (tool 5) as selbitmap,
		// with fillAction set, not as the canvas.
		assertTrue(edit.edit_view.fillAction);
		assertEquals(5, Global.get().tool);
		assertEquals(4, edit.edit_view.selbitmap.getWidth());
		assertEquals(b, edit.edit_view.selbitmap.getPixel(0, 1));

		click(edit, R.id.but_load);
		tap(R.id.text_save_as);
		assertEquals(edit.getString(R.string.save_selection), ((TextView) top().findViewById(R.id.text_secname)).getText().toString());
		seek(R.id.seek_scale, 1); // 2x
		type(R.id.edit_name, "Part");
		ok();
		// The selection is exported with " - selection" added to the name, at 2x: 8 x 4.
		Bitmap out = read(anim("Part - selection.png"));
		assertEquals(8, out.getWidth());
		assertEquals(4, out.getHeight());
		// At 2x, output (1,1) comes from source (0,0) = a, (2,1) from (1,0) = b and (0,2) from
		// (0,1) = b.
		assertEquals(a, out.getPixel(1, 1));
		assertEquals(b, out.getPixel(2, 1));
		assertEquals(b, out.getPixel(0, 2));
	}

	@Test
	public void projectExportAsksBeforeReplacing() throws Exception {
		EditAct edit = startEditor();
		int black = swatch(edit, 2);
		click(edit, R.id.but_add_layer);
		dot(edit, 1, 1);
		click(edit, R.id.but_load);
		tap(R.id.text_save_as);
		type(R.id.edit_name, "Proj");
		ok();
		assertEquals(black, read(anim("Proj.png")).getPixel(1, 1)); // top layer comes first
		dot(edit, 2, 2);
		click(edit, R.id.but_load);
		tap(R.id.text_save_as);
		type(R.id.edit_name, "Proj");
		ok();
		// Saving the project under the same name again shows error_08 with the path, and after OK
		// the file holds the new dot at (2,2).
		assertEquals(String.format(edit.getString(R.string.error_08), anim("Proj.png").getAbsolutePath()), title());
		ok();
		assertEquals(black, read(anim("Proj.png")).getPixel(2, 2));
	}

	@Test
	public void imageOpenedAsNewOneFrameImage() throws Exception {
		EditAct edit = startEditor();
		int c = 0xFF336699;
		// A 20 x 10 image whose only colours are a transparent (0,0) and c at (1,0).
		File f = png(sd("pic.png"), 20, 10, 0, c);
		browse(edit, f);
		tap(R.id.text_new);
		idle(1000);
		Global g = Global.get();
		assertEquals("pic.png", g.file_name[0]);
		// The file keeps its place on external storage, and anim_was_saved stays false since it
		// was opened, not saved.
		assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath(), g.file_dir[0]);
		assertFalse(g.anim_was_saved);
		assertEquals(1, g.max_anims);
		assertEquals(1, g.max_layers);
		assertEquals(20, edit.edit_view.bitmap.getWidth());
		assertEquals(10, edit.edit_view.bitmap.getHeight());
		assertEquals(c, edit.edit_view.bitmap.getPixel(1, 0));
		assertEquals(0, edit.edit_view.bitmap.getPixel(0, 0));
		// Saving a file from outside the app's folder asks first, then writes it in place.
		int black = swatch(edit, 2);
		dot(edit, 2, 2);
		click(edit, R.id.but_load);
		tap(R.id.text_save);
		assertEquals(edit.getString(R.string.confirm_save), title());
		ok();
		Bitmap saved = read(f);
		assertEquals(20, saved.getWidth());
		// The saved file keeps its 20 px width and c at (1,0), and it adds the new black dot at
		// (2,2).
		assertEquals(c, saved.getPixel(1, 0));
		assertEquals(black, saved.getPixel(2, 2));
	}

	@Test
	public void pickedFileOpensAfterSavingTheChangesFirst() throws Exception {
		EditAct edit = startEditor();
		int black = swatch(edit, 2);
		dot(edit, 1, 1);
		browse(edit, png(sd("a.png"), 20, 10, 0xFF336699));
		tap(R.id.text_go);
		// With changes not yet saved, opening asks first, and OK saves the drawing as New.png
		// before going on.
		assertEquals(edit.getString(R.string.confirm_open_image), title());
		tap(R.id.text_ok); // Save
		assertEquals(black, read(anim("New.png")).getPixel(1, 1));
		ok(); // the picked file's frames, in OpenSpriteBar
		assertEquals("a.png", Global.get().file_name[0]);
		assertEquals(20, edit.edit_view.bitmap.getWidth());

		dot(edit, 2, 2);
		browse(edit, png(sd("b.png"), 12, 6, 0xFF996633));
		tap(R.id.text_new);
		// As a new image, the picked file opens right after the save with no OpenSpriteBar step.
		tap(R.id.text_ok); // Save
		idle(1000);
		assertEquals("b.png", Global.get().file_name[0]);
		assertEquals(12, edit.edit_view.bitmap.getWidth());
		assertEquals(0xFF996633, edit.edit_view.bitmap.getPixel(0, 0));
	}

	@Test
	public void plainSheetSplitByOpenSpriteBar() throws Exception {
		EditAct edit = startEditor();
		int[] c = {0xFFFF0000, 0xFF00FF00, 0xFF0000FF};
		int[] px = new int[48];
		// px[i*16] puts each colour at the first pixel of a 16 px block: i 1 gives index 16, pixel
		// (16,0).
		for (int i = 0; i < 3; i++) px[i * 16] = c[i];
		File f = png(sd("sheet.png"), 48, 16, px);
		browse(edit, f);
		tap(R.id.text_go);
		assertEquals("1", ((TextView) top().findViewById(R.id.text_fn)).getText().toString()); // the whole image as one frame
		type(R.id.edit_width, "16");
		// A frame width of 16 splits the 48 px wide image into 48 / 16 = 3 frames.
		assertEquals("3", ((TextView) top().findViewById(R.id.text_fn)).getText().toString());
		ok();
		Global g = Global.get();
		assertEquals("sheet.png", g.file_name[0]);
		assertEquals(3, g.max_anims);
		assertEquals(1, g.max_layers);
		assertEquals(16, g.image_width);
		assertEquals(16, g.image_height);
		for (int i = 0; i < 3; i++) {
			assertEquals(16, edit.frames[i].getWidth());
			assertEquals(c[i], edit.frames[i].getPixel(0, 0));
			// Each frame holds only its own block, so (1,0) stays transparent.
			assertEquals(0, edit.frames[i].getPixel(1, 0));
		}
	}

	@Test
	public void framesOfAFileAddedToTheProject() throws Exception {
		EditAct edit = startEditor();
		int black = swatch(edit, 2);
		dot(edit, 1, 1);
		int a = 0xFFFF0000, b = 0xFF0000FF;
		int[] px = new int[64 * 32];
		// px[0] and px[32] are (0,0) and (32,0), the first pixel of each 32 px half, which match
		// the project's 32 px frames.
		px[0] = a;
		px[32] = b;
		browse(edit, png(sd("more.png"), 64, 32, px));
		tap(R.id.text_add2);
		assertEquals("2", ((TextView) top().findViewById(R.id.text_fn)).getText().toString());
		ok();
		// The one existing frame and the two added ones make 3.
		assertEquals(3, Global.get().max_anims);
		assertEquals(32, Global.get().image_width);
		Bitmap[] frames = Global.get().getFrames();
		assertEquals(black, frames[0].getPixel(1, 1));
		assertEquals(a, frames[1].getPixel(0, 0));
		assertEquals(b, frames[2].getPixel(0, 0));
		assertEquals(0, frames[2].getPixel(1, 1));
	}

	@Test
	public void framesOfOtherSizeStretchedOrCropped() throws Exception {
		EditAct edit = startEditor();
		int black = swatch(edit, 2);
		dot(edit, 0, 0);
		dot(edit, 31, 31);
		int a = 0xFFFF0000;
		// A 16 x 16 image with only (0,0) set; stretched to 32 it doubles, so a covers (1,1) but
		// not (2,2).
		File small = png(sd("small.png"), 16, 16, a);
		// Stretched into the project's size, only the new frame changes.
		browse(edit, small);
		tap(R.id.text_add2);
		ok();
		assertEquals(2, Global.get().max_anims);
		assertEquals(32, Global.get().image_width);
		Bitmap[] frames = Global.get().getFrames();
		assertEquals(32, frames[1].getWidth());
		assertEquals(a, frames[1].getPixel(1, 1));
		assertEquals(0, frames[1].getPixel(2, 2));
		// Stretching changes only the added frame; frame 0 keeps its dot at (31,31).
		assertEquals(black, frames[0].getPixel(31, 31));
		// Cropped, all frames take the new size, placed by the chosen corner.
		browse(edit, small);
		tap(R.id.text_add2);
		tap(R.id.text_crop);
		tap(R.id.text_secname); // all frames
		tap(R.id.pos_00);
		ok();
		assertEquals(3, Global.get().max_anims);
		// After the crop every frame is 16 wide; frame 0 keeps its (0,0) dot, while its (31,31)
		// dot lies outside.
		assertEquals(16, Global.get().image_width);
		frames = Global.get().getFrames();
		for (Bitmap f : frames) assertEquals(16, f.getWidth());
		assertEquals(black, frames[0].getPixel(0, 0));
		assertEquals(a, frames[2].getPixel(0, 0));
	}

	@Test
	public void referenceImageShownAndRemoved() throws Exception {
		EditAct edit = startEditor();
		int c = 0xFF336699;
		browse(edit, png(sd("ref.png"), 20, 10, c));
		tap(R.id.text_reference);
		idle(1000);
		Global g = Global.get();
		assertNotNull(g.reference);
		assertEquals(20, g.reference.getWidth());
		assertEquals(c, g.reference.getPixel(0, 0));
		// The reference is kept as a temp file, and removing it deletes that file and clears
		// g.reference.
		assertTrue(g.getTempFile("reference").exists());
		assertEquals(32, edit.edit_view.bitmap.getWidth()); // the image itself is kept
		click(edit, R.id.but_load);
		// While a reference is loaded, the load menu's text_def item reads remove_reference.
		assertEquals(edit.getString(R.string.remove_reference), ((TextView) top().findViewById(R.id.text_def)).getText().toString());
		tap(R.id.text_def);
		assertNull(g.reference);
		assertFalse(g.getTempFile("reference").exists());
	}

	/** The file the chooser the app started last would send. */
	static Uri shared(Activity act) {
		// Takes the next started activity off the queue, so each call reads a later share.
		Intent chooser = shadowOf(act).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		return send.getParcelableExtra(Intent.EXTRA_STREAM);
	}

	@Test
	public void savedFileShared() throws Exception {
		EditAct edit = startEditor();
		swatch(edit, 2);
		dot(edit, 1, 1);
		click(edit, R.id.but_load);
		tap(R.id.text_save_as);
		tap(R.id.text_inter); // share
		type(R.id.edit_name, "Shared");
		ok();
		// peek leaves the chooser in the queue, so shared() below can still take it.
		Intent chooser = shadowOf(edit).peekNextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		// Only the part before " http" is compared: the file name and then the app name in
		// brackets.
		assertEquals("Shared.png [" + edit.getString(R.string.app_name) + "]", send.getStringExtra(Intent.EXTRA_TEXT).split(" http")[0]);
		Uri uri = shared(edit);
		assertEquals("content", uri.getScheme());
		assertEquals("com.evrazo.lets8bit.art.provider", uri.getAuthority());
		assertEquals("/external_files/Draw Pixel Art/Shared.png", uri.getPath()); // the provider's name for the file
		// The current frame exported with sharing on sends that export.
		click(edit, R.id.but_load);
		tap(R.id.text_save_as);
		// One tap on text_secname picks the current frame, and with sharing still on, that export
		// is what gets sent.
		tap(R.id.text_secname);
		type(R.id.edit_name, "One");
		ok();
		assertEquals("/external_files/Draw Pixel Art/One.png", shared(edit).getPath());
	}

	@Test
	public void recentFilesListedAndOpened() throws Exception {
		EditAct edit = startEditor();
		swatch(edit, 2);
		dot(edit, 1, 1);
		click(edit, R.id.but_load);
		// Save on a drawing that was never saved asks for a name, as save-as does.
		tap(R.id.text_save);
		type(R.id.edit_name, "A");
		ok();
		dot(edit, 2, 2);
		click(edit, R.id.but_load);
		tap(R.id.text_save_as);
		type(R.id.edit_name, "B");
		ok();
		click(edit, R.id.but_load);
		// The recent entry ends with the count (2), and the list shows the newest file first: B,
		// then A.
		assertTrue(((TextView) top().findViewById(R.id.text_resend)).getText().toString().endsWith("(2)"));
		TextView first = top().findViewById(-243400704 + 1), second = top().findViewById(-243400704 + 2);
		assertEquals("B", first.getText().toString());
		assertEquals("A", second.getText().toString());
		second.performClick();
		idle(600);
		// Choosing a recent entry sets opened_file to that file before anything is opened.
		assertEquals(anim("A.png"), Global.get().opened_file);
		tap(R.id.text_go);
		ok(); // OpenSpriteBar: one frame of the whole image
		assertEquals("A.png", Global.get().file_name[0]);
		assertEquals(Global.get().getColor(2), edit.frames[0].getPixel(1, 1));
		assertEquals(0, edit.frames[0].getPixel(2, 2));
	}

	@Test
	public void projectTrailerFields() throws Exception {
		EditAct edit = startEditor();
		twoByTwo(edit);
		click(edit, R.id.but_load);
		tap(R.id.text_save);
		type(R.id.edit_name, "Tail");
		ok();
		// The project data ends the PNG: the fields, "i" with their length, one char giving that
		// length, then "n2w32h32sprite" and its length 14. The fields here are 29 chars, so index
		// is "i29" and its length char is 3. Ink|2|50, 30 and 10|20 are the layer name, mode and
		// alpha, the speed and the frame rates that twoByTwo sets.
		String data = "|2|?|0|100|Ink|2|50|30|10|20|";
		String index = "i" + data.length();
		String expected = data + index + (char) index.length() + "n2w32h32sprite" + (char) 14;
		byte[] bytes = Files.readAllBytes(anim("Tail.png").toPath());
		// Every char of the trailer is ASCII, so its byte count equals its char count, and it can
		// be cut from the end of the file.
		String tail = new String(bytes, bytes.length - expected.length(), expected.length(), StandardCharsets.UTF_8);
		assertEquals(expected, tail);
		int[] check = Global.get().checkSpriteIndex(anim("Tail.png"));
		assertEquals(2, check[0]);
		assertEquals(32, check[1]);
		assertEquals(32, check[2]);
		assertEquals(expected.length(), check[3]); // where the fields start, from the end
		assertEquals(2, check[4]); // the layer count
	}

	@Test
	public void badNamesRefused() throws Exception {
		EditAct edit = startEditor();
		click(edit, R.id.but_load);
		tap(R.id.text_save_as);
		// Counts the files first, so that none of the refused names can be found to have written
		// one.
		int files = new File(Global.get().ANIM_DIR).list().length;
		for (String name : new String[]{"a/b", "a:b", "a*b", "a?b", "a\"b", "a<b", "a>b", "a|b", "a\\b", "", "  "}) {
			View bar = top();
			((EditText) bar.findViewById(R.id.edit_name)).setText(name);
			bar.findViewById(R.id.text_ok).performClick();
			idle(1000);
			// Each bad name, the empty one and the one of spaces too, gives error_12, and OK
			// dismisses it before the next try.
			assertEquals(name, edit.getString(R.string.error_12), title());
			tap(R.id.text_ok);
		}
		assertEquals(files, new File(Global.get().ANIM_DIR).list().length);
	}

	@Test
	public void imageLargerThanMaxPxRefused() throws Exception {
		EditAct edit = startEditor();
		click(edit, R.id.but_load);
		tap(R.id.text_new);
		tap(R.id.text_aspect);
		type(R.id.edit_width, "2897");
		type(R.id.edit_height, "2896"); // 8389712 pixels, MAX_PX is 8388608
		tap(R.id.text_ok);
		// A refused size leaves the canvas and image_width at the old 32.
		assertEquals(String.format(edit.getString(R.string.error_03), "8"), title());
		assertEquals(32, Global.get().image_width);
		assertEquals(32, edit.edit_view.bitmap.getWidth());
	}

	@Test
	public void oneRowSheetStaysOneRowAfterFramesAdded() throws Exception {
		EditAct edit = startEditor();
		Global g = Global.get();
		click(edit, R.id.but_add_frame);
		// Two 32 px frames in one row make 64, and after a third frame the sheet is 96 x 32, still
		// one row.
		assertEquals(64, g.getProjectBitmap(2, 32, 32, 1).getWidth());
		click(edit, R.id.but_add_frame);
		Bitmap sheet = g.getProjectBitmap(3, 32, 32, 1);
		assertEquals(96, sheet.getWidth());
		assertEquals(32, sheet.getHeight());
	}

	@Test
	public void contentThatCannotBeCopiedGivesNoPath() throws Exception {
		EditAct edit = startEditor();
		// A file URI for a file that does not exist gives null instead of a path.
		assertNull(GenericFileProvider.getFilePathFromURI(edit, Uri.fromFile(sd("gone.png"))));
	}
}
