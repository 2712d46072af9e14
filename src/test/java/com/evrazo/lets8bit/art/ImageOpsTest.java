package com.evrazo.lets8bit.art;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.widget.EditText;

import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Effects, resize, canvas size, rotate, mirror and project info, run from their popups. */
public class ImageOpsTest extends AppCase {

	/**
	 * Colours as ARGB ints; T_ is 0, a fully clear pixel, and later arrays use 0 and T_ alike.
	 */
	static final int R_ = 0xFFFF0000, G_ = 0xFF00FF00, B_ = 0xFF0000FF, W_ = 0xFFFFFFFF,
			K_ = 0xFF000000, T_ = 0, Y_ = 0xFFFFFF00, C_ = 0xFF00FFFF, M_ = 0xFFFF00FF;
	/** The 4x2 image: top row red, green, blue, white; bottom row black, clear, yellow, cyan. */
	static final int[] PIX = {R_, G_, B_, W_, K_, T_, Y_, C_};

	/** A new 4x2 project as SizeBar's OK makes it, with PIX drawn on it as one tool stroke. */
	EditAct project4x2() throws Exception {
		EditAct edit = startEditor();
		Global.get().image_width = 4;
		Global.get().image_height = 2;
		LoadBar.create(7);
		// Waits so the load is done before the first stroke is drawn.
		idle(1000);
		draw(edit, PIX);
		return edit;
	}

	/** Draws the pixels on the current layer as a tool stroke does: undo step, pixels, resave. */
	static void draw(EditAct edit, int[] pixels) {
		// The undo step is saved before the pixels change and resaved after, in the order the
		// javadoc gives for a tool stroke.
		Global.get().saveUndo(edit.edit_view);
		// The row stride and width are the project width, and the row count comes from the array:
		// 8 pixels at width 4 give 2 rows.
		edit.edit_view.bitmap.setPixels(pixels, 0, Global.get().image_width, 0, 0, Global.get().image_width, pixels.length / Global.get().image_width);
		Global.get().resaveUndo(edit.edit_view);
	}

	/** Adds a blank frame with the frame button and draws a yellow pixel at its top left. */
	static void addFrameWithDot(EditAct edit) {
		edit.findViewById(R.id.but_add_frame).performClick();
		idle(1000);
		draw(edit, new int[]{Y_, 0, 0, 0, 0, 0, 0, 0});
	}

	/** Opens the menu, Transform, then the given entry of the transform list. */
	static void openResize(EditAct edit, int item) throws Exception {
		edit.findViewById(R.id.but_conf).performClick();
		idle(100);
		tap(R.id.text_resize);
		tap(item);
	}

	/** Sets a yes/no row of the popup on top to the wanted state by tapping it. */
	static void set(int id, boolean now, boolean want) throws Exception {
		// A tap only toggles the row, so the current value must be passed in to reach a fixed
		// state.
		if (now != want) tap(id);
	}

	/** Types a size with "keep proportions" off, then taps OK. */
	static void size(int w, int h) throws Exception {
		set(R.id.text_aspect, Global.get().conf_aspect, false);
		// Keep proportions is off first, so typing one field does not rewrite the other.
		type(R.id.edit_width, String.valueOf(w));
		type(R.id.edit_height, String.valueOf(h));
		tap(R.id.text_ok);
		idle(1000);
	}

	static int[] pixels(Bitmap b) {
		int[] p = new int[b.getWidth() * b.getHeight()];
		b.getPixels(p, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
		return p;
	}

	/** The pixels of a frame (bitmapFFFF) or layer (layerFFFFLLLL) file in the temp folder. */
	static int[] file(String name, int w, int h) {
		File f = Global.get().getTempFile(name);
		assertTrue(name, f.exists());
		Bitmap b = BitmapFactory.decodeFile(f.getAbsolutePath());
		assertEquals(name + " width", w, b.getWidth());
		assertEquals(name + " height", h, b.getHeight());
		return pixels(b);
	}

	/** A w x h image holding PIX at (x, y), clear elsewhere. */
	static int[] placed(int w, int h, int x, int y) {
		int[] p = new int[w * h];
		// Source pixel i goes to row y + i / 4, column x + i % 4; e.g. i = 5 at (1, 1) in a 6-wide
		// image lands on index (1 + 1) * 6 + 1 + 1 = 14.
		for (int i = 0; i < PIX.length; i++) p[(y + i / 4) * w + x + i % 4] = PIX[i];
		return p;
	}

	@Test
	public void effectsOnCurrentLayerOrEveryFrameAndLayer() throws Exception {
		EditAct edit = project4x2();
		addFrameWithDot(edit);
		// Invert from the tools list, on the current frame only.
		edit.findViewById(R.id.but_tool_ext).performLongClick();
		idle(100);
		tap(R.id.text_effect);
		set(R.id.text_all, Global.get().conf_all_frames, false);
		tap(R.id.text_invert);
		idle(1000);
		// Saved first so bitmap0001 holds the canvas as it is now.
		edit.saveCurrentFrame();
		// Inverting yellow 0xFFFFFF00 gives 0xFF0000FF: colour channels flip and alpha stays.
		// Frame 0 keeps PIX because only the current frame was picked.
		assertArrayEquals(new int[]{0xFF0000FF, 0, 0, 0, 0, 0, 0, 0}, file("bitmap0001", 4, 2));
		assertArrayEquals(PIX, file("bitmap0000", 4, 2));
		// A second layer on frame 1, then black and white from the transform list on all frames.
		edit.findViewById(R.id.but_add_layer).performClick();
		idle(1000);
		draw(edit, new int[]{0, 0, 0, 0, 0, 0, 0, R_});
		openResize(edit, R.id.text_effect);
		set(R.id.text_all, Global.get().conf_all_frames, true);
		tap(R.id.text_bw);
		idle(1000);
		// Every coloured pixel of PIX turns white, black stays black and the clear pixel stays
		// clear.
		assertArrayEquals(new int[]{W_, W_, W_, W_, K_, T_, W_, W_}, file("bitmap0000", 4, 2));
		assertArrayEquals(new int[]{W_, 0, 0, 0, 0, 0, 0, 0}, file("layer00010000", 4, 2));
		assertArrayEquals(new int[]{0, 0, 0, 0, 0, 0, 0, W_}, file("layer00010001", 4, 2));
		// The composed frame 1 holds both layers: white at index 0 from layer 0 and at index 7
		// from layer 1.
		assertArrayEquals(new int[]{W_, 0, 0, 0, 0, 0, 0, W_}, file("bitmap0001", 4, 2));
		// The canvas shows only the selected layer 1.
		assertArrayEquals(new int[]{0, 0, 0, 0, 0, 0, 0, W_}, pixels(edit.edit_view.bitmap));
	}

	@Test
	public void stretchScalesEveryFrameAndLayerAndUndoTakesItBack() throws Exception {
		EditAct edit = project4x2();
		addFrameWithDot(edit);
		edit.findViewById(R.id.but_add_layer).performClick();
		idle(1000);
		draw(edit, new int[]{0, 0, 0, 0, 0, 0, 0, R_});
		openResize(edit, R.id.text_stretch);
		size(8, 4);
		int[] big = new int[32];
		// Each source pixel becomes a 2x2 block. For i = 22 (row 2, column 6) this gives PIX[(2 /
		// 2) * 4 + 6 / 2] = PIX[7], cyan.
		for (int i = 0; i < 32; i++) big[i] = PIX[(i / 8 / 2) * 4 + (i % 8) / 2];
		assertArrayEquals(big, file("bitmap0000", 8, 4));
		int[] dot = new int[32], red = new int[32];
		// The yellow dot at (0, 0) fills columns 0-1 of rows 0-1. The red pixel at (3, 1) fills
		// columns 6-7 of rows 2-3, indices 22, 23, 30 and 31.
		dot[0] = dot[1] = dot[8] = dot[9] = Y_;
		red[22] = red[23] = red[30] = red[31] = R_;
		assertArrayEquals(dot, file("layer00010000", 8, 4));
		assertArrayEquals(red, file("layer00010001", 8, 4));
		assertArrayEquals(red, pixels(edit.edit_view.bitmap));
		assertEquals(-1, Global.get().number);
		// The history was reset to the project as it was before: one undo gives the 4x2 image back.
		edit.findViewById(R.id.but_undo).performClick();
		idle(2000);
		assertEquals(4, Global.get().image_width);
		assertArrayEquals(PIX, file("bitmap0000", 4, 2));
		assertArrayEquals(new int[]{0, 0, 0, 0, 0, 0, 0, R_}, pixels(edit.edit_view.bitmap));
	}

	@Test
	public void canvasSizeKeepsPixelsAtEachAnchorCorner() throws Exception {
		EditAct edit = project4x2();
		// Each entry is an anchor id and the (x, y) where PIX should land when 4x2 grows to 6x4.
		// The 2 added columns and rows all go before the image when the coordinate is 2.
		int[][] corners = {{R.id.pos_00, 0, 0}, {R.id.pos_02, 2, 0}, {R.id.pos_20, 0, 2}, {R.id.pos_22, 2, 2}};
		for (int[] c : corners) {
			openResize(edit, R.id.text_crop);
			tap(c[0]);
			size(6, 4);
			assertArrayEquals("grown at " + c[1] + "," + c[2], placed(6, 4, c[1], c[2]), file("bitmap0000", 6, 4));
			openResize(edit, R.id.text_crop);
			tap(c[0]);
			// Cropping back at the same anchor removes the same room, so PIX must come back whole.
			size(4, 2);
			assertArrayEquals("cropped at " + c[1] + "," + c[2], PIX, file("bitmap0000", 4, 2));
		}
		assertArrayEquals(PIX, pixels(edit.edit_view.bitmap));
	}

	@Test
	public void rotate90ClockwiseTurnsEveryFrameAndEnlargesCanvas() throws Exception {
		EditAct edit = project4x2();
		addFrameWithDot(edit);
		openResize(edit, R.id.text_rotate);
		set(R.id.text_all, Global.get().conf_all_frames, true);
		set(R.id.text_reframe, Global.get().conf_reframe, true);
		set(R.id.text_clockwise, Global.get().clockwise, true);
		type(R.id.edit_angle, "90");
		tap(R.id.text_ok);
		idle(1000);
		assertEquals(2, Global.get().image_width);
		assertEquals(4, Global.get().image_height);
		// Clockwise, new row r is old column r read bottom to top: column 0 (K below R) gives K,
		// R, and so on down to C, W.
		assertArrayEquals(new int[]{K_, R_, T_, G_, Y_, B_, C_, W_}, file("bitmap0000", 2, 4));
		int[] dot = {0, Y_, 0, 0, 0, 0, 0, 0};
		// The dot at (0, 0) of the 4x2 frame moves to (1, 0) of the 2x4 one.
		assertArrayEquals(dot, file("bitmap0001", 2, 4));
		assertArrayEquals(dot, pixels(edit.edit_view.bitmap));
	}

	@Test
	public void mirrorAllFramesHorizontallyThenCurrentFrameVertically() throws Exception {
		EditAct edit = project4x2();
		addFrameWithDot(edit);
		openResize(edit, R.id.text_mirror);
		set(R.id.text_all, Global.get().conf_all_frames, true);
		set(R.id.text_hor, Global.get().mirror_hor, true);
		set(R.id.text_ver, Global.get().mirror_ver, false);
		tap(R.id.text_ok);
		idle(1000);
		// A horizontal flip reverses each row.
		int[] flipped = {W_, B_, G_, R_, C_, Y_, T_, K_};
		assertArrayEquals(flipped, file("bitmap0000", 4, 2));
		assertArrayEquals(new int[]{0, 0, 0, Y_, 0, 0, 0, 0}, file("bitmap0001", 4, 2));
		openResize(edit, R.id.text_mirror);
		set(R.id.text_all, Global.get().conf_all_frames, false);
		set(R.id.text_hor, Global.get().mirror_hor, false);
		set(R.id.text_ver, Global.get().mirror_ver, true);
		tap(R.id.text_ok);
		idle(1000);
		// The vertical flip of frame 1 only moves its dot from (3, 0) to (3, 1), index 7. Frame 0
		// keeps its earlier flip.
		assertArrayEquals(new int[]{0, 0, 0, 0, 0, 0, 0, Y_}, pixels(edit.edit_view.bitmap));
		edit.saveCurrentFrame();
		assertArrayEquals(new int[]{0, 0, 0, 0, 0, 0, 0, Y_}, file("bitmap0001", 4, 2));
		assertArrayEquals(flipped, file("bitmap0000", 4, 2));
	}

	@Test
	public void projectInfoShowsNameFolderSizeFramesAndLayers() throws Exception {
		EditAct edit = project4x2();
		addFrameWithDot(edit);
		edit.findViewById(R.id.but_add_layer).performClick();
		idle(1000);
		edit.findViewById(R.id.but_conf).performClick();
		idle(100);
		tap(R.id.text_info);
		String info = title();
		assertTrue(info, info.contains(edit.getString(R.string.file_name) + "\nNew.png\n"));
		assertTrue(info, info.contains(edit.getString(R.string.file_path) + "\n" + Global.get().ANIM_DIR + "\n"));
		assertTrue(info, info.contains(edit.getString(R.string.frame_size) + " 4x2 px"));
		assertTrue(info, info.contains(edit.getString(R.string.number_of_frames) + " 2\n"));
		assertTrue(info, info.contains(edit.getString(R.string.number_of_layers) + " 2\n"));
		assertTrue(info, info.contains(String.format(edit.getString(R.string.mem_frames), Global.get().getMaxAnims() - 2)));
	}

	/** Canvas size anchors: the centre puts half the added room on each side. */
	@Test
	public void canvasSizeCentreAnchorSplitsTheRoom() throws Exception {
		EditAct edit = project4x2();
		openResize(edit, R.id.text_crop);
		tap(R.id.pos_11);
		size(6, 4);
		// 6x4 adds 2 columns and 2 rows, so the centre anchor puts 1 on each side and PIX starts
		// at (1, 1).
		assertArrayEquals(placed(6, 4, 1, 1), file("bitmap0000", 6, 4));
		assertArrayEquals(placed(6, 4, 1, 1), pixels(edit.edit_view.bitmap));
	}

	/**
	 * Without reframe the turn stays inside the old canvas; counter-clockwise turns the other way; a
	 * turn of the current frame keeps the project's size even when reframe was left on.
	 */
	@Test
	public void rotateWithAndWithoutReframe() throws Exception {
		EditAct edit = project4x2();
		addFrameWithDot(edit);
		openResize(edit, R.id.text_rotate);
		set(R.id.text_all, Global.get().conf_all_frames, true);
		set(R.id.text_reframe, Global.get().conf_reframe, false);
		type(R.id.edit_angle, "90");
		tap(R.id.text_ok);
		idle(1000);
		// The turned 2x4 image is centred on the 4x2 canvas, and only its rows 1 and 2 (T G, Y B)
		// fit, at columns 1-2. Frame 1's dot turns into row 0, which falls outside, so that frame
		// ends up clear.
		assertArrayEquals(new int[]{0, 0, G_, 0, 0, Y_, B_, 0}, file("bitmap0000", 4, 2));
		assertArrayEquals(new int[]{0, 0, 0, 0, 0, 0, 0, 0}, file("bitmap0001", 4, 2));

		openResize(edit, R.id.text_rotate);
		set(R.id.text_reframe, Global.get().conf_reframe, true);
		set(R.id.text_clockwise, Global.get().clockwise, false);
		type(R.id.edit_angle, "90");
		tap(R.id.text_ok);
		idle(1000);
		// Counter-clockwise, new row r is old column 3 - r read top to bottom: column 2 (G over B)
		// gives row 1 and column 1 (0 over Y) gives row 2.
		int[] turned = {0, 0, G_, B_, 0, Y_, 0, 0};
		assertArrayEquals(turned, file("bitmap0000", 2, 4));

		// Only frame 1 turns; reframe stays on but its row is hidden without "all frames".
		draw(edit, new int[]{0, 0, 0, Y_, 0, 0, 0, 0});
		openResize(edit, R.id.text_rotate);
		set(R.id.text_all, Global.get().conf_all_frames, false);
		set(R.id.text_clockwise, Global.get().clockwise, true);
		type(R.id.edit_angle, "90");
		tap(R.id.text_ok);
		idle(1000);
		assertTrue(Global.get().conf_reframe);
		assertEquals(2, Global.get().image_width);
		assertEquals(4, Global.get().image_height);
		int[] dot = {0, 0, 0, 0, 0, Y_, 0, 0};
		assertArrayEquals(dot, pixels(edit.edit_view.bitmap));
		edit.saveCurrentFrame();
		assertArrayEquals(dot, file("bitmap0001", 2, 4));
		assertArrayEquals(turned, file("bitmap0000", 2, 4));
	}

	/** Effects keep each pixel's alpha; 8-bit drops alpha below half and snaps channels to 0/127/255. */
	@Test
	public void effectsOnTransparentPixels() throws Exception {
		EditAct edit = project4x2();
		draw(edit, new int[]{T_, 0x40FF0000, 0xC03090E0, 0xFF20C840, K_, W_, T_, M_});
		openResize(edit, R.id.text_effect);
		set(R.id.text_all, Global.get().conf_all_frames, false);
		tap(R.id.text_8bit);
		idle(1000);
		// 0x40FF0000 has alpha below half and goes clear. 0xC03090E0 becomes opaque with 0x30,
		// 0x90, 0xE0 snapped to 0, 0x7F, 0xFF. 0xFF20C840 becomes 0xFF00FF7F. Opaque black, white
		// and magenta already sit on the levels.
		assertArrayEquals(new int[]{0, 0, 0xFF007FFF, 0xFF00FF7F, K_, W_, T_, M_}, pixels(edit.edit_view.bitmap));

		// Undo puts back the pixels drawn before the 8-bit effect.
		edit.findViewById(R.id.but_undo).performClick();
		idle(500);
		openResize(edit, R.id.text_effect);
		tap(R.id.text_invert);
		idle(1000);
		Bitmap b = edit.edit_view.bitmap;
		assertEquals(0, b.getPixel(0, 0));
		assertEquals(0x40, Color.alpha(b.getPixel(1, 0)));
		// A range, because the channels of a partly clear pixel can round when stored.
		assertTrue(Color.red(b.getPixel(1, 0)) < 8 && Color.blue(b.getPixel(1, 0)) > 247);
		assertEquals(0xC0, Color.alpha(b.getPixel(2, 0)));
		// 0xFF20C840 inverted channel by channel: 0x20 to 0xDF, 0xC8 to 0x37, 0x40 to 0xBF.
		assertEquals(0xFFDF37BF, b.getPixel(3, 0));
		assertEquals(0xFF00FF00, b.getPixel(3, 1));

		openResize(edit, R.id.text_effect);
		tap(R.id.text_bw);
		idle(1000);
		b = edit.edit_view.bitmap;
		assertEquals(0, b.getPixel(0, 0));
		assertEquals(0x40, Color.alpha(b.getPixel(1, 0)));
		assertEquals(Color.red(b.getPixel(1, 0)), Color.blue(b.getPixel(1, 0)));
		// The inverted 0xFFDF37BF becomes grey 0xDF, the value of its largest channel.
		assertEquals(0xFFDFDFDF, b.getPixel(3, 0));
	}

	/** Bad numbers show a message and keep the popup; no-op values change nothing. */
	@Test
	public void resizeBarRejectsBadValues() throws Exception {
		EditAct edit = project4x2();
		boolean all = Global.get().conf_all_frames;
		openResize(edit, R.id.text_stretch);
		// For stretch, a tap on "all frames" only shows error_40 and leaves the setting as it was.
		tap(R.id.text_all);
		assertEquals(edit.getString(R.string.error_40), title());
		tap(R.id.text_ok);
		assertEquals(all, Global.get().conf_all_frames);
		// An empty width gives error_11, and after OK the popup is still open.
		type(R.id.edit_width, "");
		tap(R.id.text_ok);
		assertEquals(edit.getString(R.string.error_11), title());
		tap(R.id.text_ok);
		assertTrue(ResizeBar.pw.isShowing());
		size(0, 2);
		// Only the start of error_03 is compared.
		assertTrue(title(), title().startsWith(edit.getString(R.string.error_03).substring(0, 10)));
		tap(R.id.text_ok);
		// The current size is a no-op: the popup closes and no undo file is written.
		size(4, 2);
		assertFalse(ResizeBar.pw.isShowing());
		assertFalse(Global.get().getTempFile(Global.get().file_name[0] + ".undo").exists());

		openResize(edit, R.id.text_rotate);
		// 400 degrees is rejected with error_20; 360 closes the popup and leaves size and pixels
		// as they were.
		type(R.id.edit_angle, "400");
		tap(R.id.text_ok);
		assertEquals(edit.getString(R.string.error_20), title());
		tap(R.id.text_ok);
		type(R.id.edit_angle, "360");
		tap(R.id.text_ok);
		idle(1000);
		assertFalse(ResizeBar.pw.isShowing());
		assertEquals(4, Global.get().image_width);
		assertArrayEquals(PIX, pixels(edit.edit_view.bitmap));
	}

	@Test
	public void resizeOfManyLargeFramesRefusedForMemory() throws Exception {
		EditAct edit = startEditor();
		Global g = Global.get();
		// 512 frames of 4096x2049 need 16 GiB; their pixel count is past the int range.
		g.max_anims = 512;
		// ALPHA_8 keeps this one bitmap at one byte a pixel, about 8 MB.
		g.opened_bitmap = Bitmap.createBitmap(4096, 2049, Bitmap.Config.ALPHA_8);
		// 512 * 4096 * 2049 = 4 297 064 448 pixels, more than the int maximum of 2 147 483 647.
		g.resizeBitmapsForFrame(true, false);
		String message = edit.getString(R.string.error_34);
		// Compared only up to the first '%', since the filled-in values are not known here.
		assertTrue(title(), title().startsWith(message.substring(0, message.indexOf('%'))));
	}

	@Test
	public void frameFileThatIsNoImageGivesNoThumbnail() throws Exception {
		startEditor();
		File f = Global.get().getTempFile("broken");
		Files.write(f.toPath(), "no image".getBytes(StandardCharsets.US_ASCII));
		// A file that does not decode as an image gives null, not an exception.
		assertNull(Global.get().getFrameSample(f));
	}

	/** Turning "keep proportions" on with the height field empty keeps the old ratio whole. */
	@Test
	public void sizeBarLockWithAnEmptyHeightKeepsTheOldRatio() throws Exception {
		EditAct edit = startEditor();
		edit.findViewById(R.id.but_load).performClick();
		idle(100);
		tap(R.id.text_new);
		set(R.id.text_aspect, Global.get().conf_aspect, false);
		type(R.id.edit_height, "");
		type(R.id.edit_width, "16");
		// The ratio is taken while the height field is empty; per the comment below it stays
		// 32x32.
		tap(R.id.text_aspect);
		// the height follows the width 16 at the old 32x32 ratio
		type(R.id.edit_height, "20");
		// The typed 20 is replaced, since the height follows the width 16 at a 1:1 ratio.
		assertEquals("16", ((EditText) top().findViewById(R.id.edit_height)).getText().toString());
	}
}
