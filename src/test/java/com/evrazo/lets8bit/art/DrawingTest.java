/*
 * Drives the pixel editor EditAct through the inputs a user gives (button clicks, one- and
 * two-finger touches, key presses) and checks the result pixel by pixel on the current layer's
 * bitmap. The helpers turn image pixels into window points through the canvas scale, scroll and
 * on-screen position, so a stroke from pixel (x0, y0) to (x1, y1) is a down, a single move and an
 * up dispatched to the activity, followed by an idle wait. Each test starts its own editor and
 * reads the shared state Global.get() for the tool, the palette and the undo counter. A value of
 * -1 is opaque white and 0 is fully transparent. The selection handles are only placed when the
 * window is drawn, so drawScreen must run before any handle position is read.
 */
package com.evrazo.lets8bit.art;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.SeekBar;

import org.junit.Test;

/** The editor's drawing jobs, driven through the buttons, the canvas and the keys of EditAct. */
public class DrawingTest extends AppCase {

	@Test
	public void brushStrokePaintsSelectedColour() throws Exception {
		EditAct a = startEditor();
		click(a, R.id.but_line);
		click(a, R.id.but_brush);
		// The swatch helper selects colour 2 and returns it, so the stroke must paint exactly that
		// colour on row 2 from column 2 to 8 and leave the pixels beside both ends and below
		// untouched.
		int black = swatch(a, 2);
		stroke(a, 2, 2, 8, 2);
		for (int x = 2; x <= 8; x++) assertEquals(black, px(a, x, 2));
		assertEquals(0, px(a, 1, 2));
		assertEquals(0, px(a, 9, 2));
		assertEquals(0, px(a, 5, 3));
	}

	@Test
	public void brushBarSizeAlphaShapeAndBlendApplyToNextStroke() throws Exception {
		EditAct a = startEditor();
		// This first stroke, made with the editor's starting tool, leaves the white line on row 5
		// that the square below must replace rather than blend with.
		stroke(a, 0, 5, 12, 5);
		swatch(a, 2);
		click(a, R.id.but_brush); // the selected tool again opens its options
		View bar = top();
		((SeekBar) bar.findViewById(R.id.seek_size)).setProgress(99);
		((SeekBar) bar.findViewById(R.id.seek_alpha)).setProgress(50);
		bar.findViewById(R.id.text_shape).performClick();
		bar.findViewById(R.id.bm_normal).performClick();
		// The bar's settings only reach the brush once this button confirms them.
		bar.findViewById(R.id.but).performClick();
		idle(100);
		// A single tap is enough: the expected square spans columns 4 to 8 and rows 3 to 7, two
		// pixels either side of the tapped pixel (6, 5), and the white line stays visible just
		// outside it at columns 3 and 9.
		tapAt(a, 6, 5);
		// A 5 px square of half-transparent black that replaces (normal mode) the white line under it.
		for (int y = 3; y <= 7; y++)
			for (int x = 4; x <= 8; x++) assertEquals(x + "," + y, 0x7f000000, px(a, x, y));
		assertEquals(0xffffffff, px(a, 3, 5));
		assertEquals(0xffffffff, px(a, 9, 5));
		assertEquals(0, px(a, 6, 2));
	}

	@Test
	public void lineRectangleCircleAndSprayDrawTheirShapes() throws Exception {
		EditAct a = startEditor();
		click(a, R.id.but_line);
		stroke(a, 1, 2, 10, 2);
		// Both end pixels are painted and the pixels one step past the end and one row below are
		// not, so the line covers exactly its ten pixels.
		for (int x = 1; x <= 10; x++) assertEquals(-1, px(a, x, 2));
		assertEquals(0, px(a, 11, 2));
		assertEquals(0, px(a, 5, 3));

		click(a, R.id.but_square); // filled
		stroke(a, 2, 5, 6, 8);
		// Filled rectangle from (2, 5) to (6, 8): 5 columns by 4 rows gives 20 pixels, all of them
		// inside the counted window [0, 8) x [4, 10).
		assertEquals(20, count(a, 0, 4, 8, 10));
		click(a, R.id.but_square);
		top().findViewById(R.id.text_fill).performClick(); // outline
		top().findViewById(R.id.but).performClick();
		stroke(a, 10, 5, 16, 10);
		// Outline mode: two opposite corners and the middle of the top edge are painted while the
		// inside pixel (13, 7) stays empty.
		assertEquals(-1, px(a, 10, 5));
		assertEquals(-1, px(a, 16, 10));
		assertEquals(-1, px(a, 13, 5));
		assertEquals(0, px(a, 13, 7));

		click(a, R.id.but_circle);
		stroke(a, 20, 2, 28, 10);
		// Both the centre and the leftmost point of the bounding box 20..28 are painted, so the
		// circle is drawn filled, while the box corners stay clear.
		assertEquals(-1, px(a, 24, 6));
		assertEquals(-1, px(a, 20, 6));
		assertEquals(0, px(a, 20, 2));
		assertEquals(0, px(a, 28, 10));

		click(a, R.id.but_spray);
		click(a, R.id.but_spray);
		((SeekBar) top().findViewById(R.id.seek_size)).setProgress(150);
		((SeekBar) top().findViewById(R.id.seek_intensity)).setProgress(100);
		top().findViewById(R.id.but).performClick();
		stroke(a, 15, 22, 15, 22);
		// A spray at the single pixel (15, 22) must lay more than ten dots, and the inner window
		// must hold every dot of the larger window around it, so none land far from the touch.
		int inside = count(a, 9, 16, 22, 29);
		assertTrue(inside > 10);
		assertEquals(inside, count(a, 0, 14, 32, 32));
	}

	@Test
	public void fillStopsAtRegionEdgesFourOrEightConnected() throws Exception {
		EditAct a = startEditor();
		click(a, R.id.but_line);
		// The corner-to-corner diagonal is a wall for a 4-connected fill, but an 8-connected fill
		// slips through the gaps between diagonal neighbours such as (1, 0) and (0, 1).
		stroke(a, 0, 0, 31, 31);
		click(a, R.id.but_fill);
		int black = swatch(a, 2);
		tapAt(a, 20, 5);
		assertEquals(black, px(a, 20, 5));
		assertEquals(black, px(a, 31, 0));
		assertEquals(-1, px(a, 10, 10));
		assertEquals(0, px(a, 5, 20)); // a diagonal line closes a 4-connected region

		// Undo first, so the 8-connected fill starts from the same picture as the 4-connected one;
		// the line pixel (10, 10) stays white in both cases.
		click(a, R.id.but_undo);
		click(a, R.id.but_fill);
		top().findViewById(R.id.text_fill).performClick(); // 8-connected
		top().findViewById(R.id.but).performClick();
		tapAt(a, 20, 5);
		assertEquals(black, px(a, 5, 20));
		assertEquals(black, px(a, 0, 31));
		assertEquals(-1, px(a, 10, 10));

		// A second fill of an area already in the fill colour is refused with a message and must
		// not add an undo step, so the counter is compared before and after.
		int steps = Global.get().number;
		tapAt(a, 20, 5);
		assertEquals("The area already has this colour.", title());
		assertEquals(steps, Global.get().number);
	}

	@Test
	public void fillOfLargeImageGoesThroughLoadBar() throws Exception {
		EditAct a = startEditor();
		// A new 250 by 250 picture makes the fill large enough to run behind the load bar.
		click(a, R.id.but_load);
		tap(R.id.text_new);
		((EditText) top().findViewById(R.id.edit_width)).setText("250");
		((EditText) top().findViewById(R.id.edit_height)).setText("250");
		tap(R.id.text_ok);
		idle(1000);
		assertEquals(250, a.edit_view.bitmap.getWidth());
		click(a, R.id.but_fill);
		// Right after the touch the bar is showing and the pixel is still unfilled; only after the
		// idle wait has the fill reached the far corner (0, 249).
		touch(a, MotionEvent.ACTION_DOWN, 100, 100);
		touch(a, MotionEvent.ACTION_UP, 100, 100);
		assertTrue(LoadBar.pw.isShowing());
		assertEquals(0, px(a, 100, 100));
		idle(1000);
		assertFalse(LoadBar.pw.isShowing());
		assertEquals(-1, px(a, 100, 100));
		assertEquals(-1, px(a, 0, 249));
	}

	@Test
	public void loadBarStartedAgainBeforeTheFirstEndsClosesBothPopups() throws Exception {
		startEditor();
		// The first popup is kept before the second create replaces LoadBar.pw, so the test can
		// check that both windows end up closed.
		LoadBar.create(64);
		PopupWindow first = LoadBar.pw;
		LoadBar.create(64);
		idle(1000);
		assertFalse(first.isShowing());
		assertFalse(LoadBar.pw.isShowing());
	}

	@Test
	public void swapTurnsEveryPixelOfTouchedColourIntoSelectedColour() throws Exception {
		EditAct a = startEditor();
		click(a, R.id.but_line);
		stroke(a, 1, 1, 10, 1);
		stroke(a, 1, 20, 10, 20);
		click(a, R.id.but_swap);
		int red = swatch(a, 4);
		// Tapping one pixel of the upper line also recolours the lower line, which it does not
		// touch, while transparent pixels stay as they are: the swap works on a colour, not a
		// region.
		tapAt(a, 3, 1);
		assertEquals(red, px(a, 10, 1));
		assertEquals(red, px(a, 1, 20));
		assertEquals(0, px(a, 5, 10));
	}

	@Test
	public void swapInAllFramesChangesEveryFrameAndUndoesAsProject() throws Exception {
		EditAct a = startEditor();
		// Frame 0 gets pixel (1, 1) and the added frame 1 gets pixel (2, 2); the temp frame files
		// are decoded to see that the all-frames swap reached both.
		tapAt(a, 1, 1);
		click(a, R.id.but_add_frame);
		idle(1000);
		assertEquals(2, Global.get().max_anims);
		tapAt(a, 2, 2);
		click(a, R.id.but_swap);
		click(a, R.id.but_swap);
		top().findViewById(R.id.text_fill).performClick(); // apply to all frames
		top().findViewById(R.id.but).performClick();
		int red = swatch(a, 4);
		tapAt(a, 2, 2);
		idle(1000);
		assertEquals(red, px(a, 2, 2));
		assertEquals(red, frameFile(0).getPixel(1, 1));
		assertEquals(red, frameFile(1).getPixel(2, 2));

		click(a, R.id.but_undo); // the whole project comes back from its undo file
		idle(1000);
		assertEquals(-1, frameFile(0).getPixel(1, 1));
		assertEquals(-1, frameFile(1).getPixel(2, 2));
	}

	@Test
	public void dropperPicksColourAddsSwatchAndReturnsToPreviousTool() throws Exception {
		EditAct a = startEditor();
		swatch(a, 2);
		// With the brush set to half alpha in normal mode, the tap leaves 0x7f000000 at (3, 3) for
		// the dropper to pick up.
		click(a, R.id.but_tool_ext);
		((SeekBar) top().findViewById(R.id.seek_alpha)).setProgress(50);
		top().findViewById(R.id.bm_normal).performClick();
		top().findViewById(R.id.but).performClick();
		tapAt(a, 3, 3);
		int colours = Global.get().max_colors;
		click(a, R.id.but_drop);
		tapAt(a, 3, 3);
		// With adding on, picking adds one swatch holding the picked colour and puts the tool back
		// to the brush, tool 0.
		assertEquals(colours + 1, Global.get().max_colors);
		assertEquals(0x7f000000, Global.get().getColor(-1));
		assertEquals(0, Global.get().tool);

		// Without adding, the picked colour replaces the selected swatch once the user agrees.
		Global.get().conf_dropper_add = false;
		swatch(a, 1);
		click(a, R.id.but_drop);
		tapAt(a, 3, 3);
		// Until the question is answered swatch 1 keeps its old value; only the OK sets it to the
		// picked colour, and the palette size stays as it was.
		assertEquals(0xff7f7f7f, Global.get().color[1]);
		tap(R.id.text_ok);
		assertEquals(0x7f000000, Global.get().color[1]);
		assertEquals(colours + 1, Global.get().max_colors);
		assertEquals(0, Global.get().tool);
	}

	@Test
	public void selectionLiftsMovesAndCommits() throws Exception {
		EditAct a = startEditor();
		click(a, R.id.but_square);
		stroke(a, 8, 8, 11, 11);
		click(a, R.id.but_select);
		stroke(a, 4, 4, 20, 20);
		assertTrue(a.edit_view.fillAction);
		// Selecting a box around the 4 by 4 square lifts it into a floating selection, so the
		// layer itself counts no painted pixels.
		assertEquals(0, count(a, 0, 0, 32, 32)); // lifted off the layer
		drawScreen(a);
		// The drag of (8, 4) moves the selection by half, (4, 2), so the square from (8, 8) lands
		// on (12, 10); switching tool commits it there with all 16 pixels.
		stroke(a, 12, 12, 20, 16); // a drag inside moves by half the drag
		click(a, R.id.but_brush);
		assertFalse(a.edit_view.fillAction);
		assertEquals(16, count(a, 12, 10, 16, 14));
		assertEquals(16, count(a, 0, 0, 32, 32));
	}

	@Test
	public void selectionCommitByDoubleTapOutsideIsOneUndoStep() throws Exception {
		EditAct a = startEditor();
		click(a, R.id.but_square);
		stroke(a, 8, 8, 11, 11);
		click(a, R.id.but_select);
		stroke(a, 4, 4, 20, 20);
		drawScreen(a);
		stroke(a, 12, 12, 20, 16);
		int steps = Global.get().number;
		// The point (12, 34) lies below the picture, so the taps hit neither the selection nor its
		// handles; only the later double tap commits.
		tapAt(a, 12, 34); // below the picture, clear of the handles: one tap leaves it floating
		assertTrue(a.edit_view.fillAction);
		touch(a, MotionEvent.ACTION_DOWN, 12, 34);
		touch(a, MotionEvent.ACTION_UP, 12, 34);
		idle(50);
		tapAt(a, 12, 34);
		assertFalse(a.edit_view.fillAction);
		assertEquals(16, count(a, 12, 10, 16, 14));
		// Committing adds no step to the counter, and one undo puts the square back at (8, 8), so
		// lifting, moving and committing undo together.
		assertEquals(steps, Global.get().number);
		click(a, R.id.but_undo);
		assertEquals(16, count(a, 8, 8, 12, 12));
		assertEquals(16, count(a, 0, 0, 32, 32));
	}

	@Test
	public void selectionHandlesRotateMirrorAndStretch() throws Exception {
		EditAct a = startEditor();
		EditView v = a.edit_view;
		click(a, R.id.but_line);
		stroke(a, 12, 16, 20, 16);
		click(a, R.id.but_select);
		stroke(a, 10, 10, 22, 22);
		drawScreen(a);
		// The selection centre in window coordinates, the pivot from which the rotation angle is
		// measured.
		float cx = screen(a, v.bRectF.centerX() * v.targetScale, 0), cy = screen(a, v.bRectF.centerY() * v.targetScale, 1);
		drag(a, handle(a, v.sel0X, 0), handle(a, v.sel0Y, 1), cx + 6, cy + 80); // rotate, to about 86 degrees: snaps to 90
		assertEquals(90f, v.selangle, 0f);
		click(a, R.id.but_line);
		// The nine-pixel line on row 16 from column 12 to 20, turned a quarter, becomes column 16
		// from row 12 to 20, and the whole-canvas count shows nothing was left behind.
		assertEquals(9, count(a, 16, 12, 17, 21));
		assertEquals(9, count(a, 0, 0, 32, 32));

		click(a, R.id.but_select);
		stroke(a, 14, 10, 22, 22);
		drawScreen(a);
		float hx = handle(a, v.sel55X, 0), hy = handle(a, v.sel55Y, 1);
		drag(a, hx, hy, hx + 60, hy); // mirror, dragged sideways
		click(a, R.id.but_line);
		// Mirroring the box from column 14 to 22 moves the vertical line from column 16 to column
		// 20, still nine pixels.
		assertEquals(9, count(a, 20, 12, 21, 21));
		assertEquals(9, count(a, 0, 0, 32, 32));

		click(a, R.id.but_select);
		stroke(a, 14, 10, 22, 22);
		drawScreen(a);
		hx = sx(a, v.bRect.centerX());
		// The bottom stretch handle sits 32 view pixels below the selection's bottom edge at the
		// current scale, centred on the selection horizontally.
		hy = screen(a, v.bRect.bottom * v.targetScale + 32, 1);
		drag(a, hx, hy, hx, hy + 42); // the bottom stretch handle, dragged down
		click(a, R.id.but_line);
		// Stretching down lengthens the line: column 20 gains pixels, no pixel lands outside it,
		// and (20, 24) lies beyond the line's old end at row 20.
		assertTrue(count(a, 20, 0, 21, 32) > 9);
		assertEquals(count(a, 20, 0, 21, 32), count(a, 0, 0, 32, 32));
		assertEquals(-1, px(a, 20, 24));
	}

	@Test
	public void copyCutPasteClearAndSelectAll() throws Exception {
		EditAct a = startEditor();
		click(a, R.id.but_square);
		stroke(a, 8, 8, 11, 11);
		click(a, R.id.but_select);
		click(a, R.id.but_copy);
		// Copy with no selection only shows this message; the following stroke then selects the
		// square.
		assertEquals("Nothing is selected.", title());
		stroke(a, 6, 6, 14, 14);
		click(a, R.id.but_copy);
		// The copy is kept in the temp file named clipboard, which cut and paste then use.
		assertTrue(Global.get().getTempFile("clipboard").exists());
		click(a, R.id.but_cut);
		assertFalse(a.edit_view.fillAction);
		assertEquals(0, count(a, 0, 0, 32, 32));
		click(a, R.id.but_paste);
		idle(600);
		// Pasting brings the square back as a floating selection, so the brush click is what
		// commits its 16 pixels to the layer.
		assertTrue(a.edit_view.fillAction);
		click(a, R.id.but_brush);
		assertEquals(16, count(a, 0, 0, 32, 32));

		click(a, R.id.but_select);
		// With nothing selected the clear button selects everything, which lifts the whole layer;
		// a second press clears that selection, so committing leaves the layer empty.
		click(a, R.id.but_clear); // nothing selected: select all
		assertTrue(a.edit_view.fillAction);
		assertEquals(0, count(a, 0, 0, 32, 32));
		click(a, R.id.but_clear); // clear the selection
		assertFalse(a.edit_view.fillAction);
		click(a, R.id.but_brush);
		assertEquals(0, count(a, 0, 0, 32, 32));
	}

	@Test
	public void magicWandSelectsTouchedColourRegion() throws Exception {
		EditAct a = startEditor();
		click(a, R.id.but_line);
		// Two five-pixel segments on row 12, split by the gap at columns 5 to 7, so the wand on
		// (1, 12) must lift only the left one.
		stroke(a, 0, 12, 4, 12);
		stroke(a, 8, 12, 12, 12);
		click(a, R.id.but_magicwand);
		tapAt(a, 1, 12);
		assertEquals(5, Global.get().tool);
		assertTrue(a.edit_view.fillAction);
		assertEquals(0, count(a, 0, 0, 5, 32));
		assertEquals(5, count(a, 8, 0, 13, 32));
		click(a, R.id.but_brush);
		// After committing, both segments are back on the layer: 5 + 5 pixels.
		assertEquals(10, count(a, 0, 0, 32, 32));
	}

	@Test
	public void eraserAndClearCanvas() throws Exception {
		EditAct a = startEditor();
		click(a, R.id.but_square);
		stroke(a, 2, 2, 9, 9);
		click(a, R.id.but_alpha);
		click(a, R.id.but_brush);
		stroke(a, 3, 3, 3, 8);
		for (int y = 3; y <= 8; y++) assertEquals(0, px(a, 3, y));
		// The filled square from (2, 2) to (9, 9) has 8 x 8 = 64 pixels; the eraser stroke clears
		// six of them in column 3.
		assertEquals(64 - 6, count(a, 0, 0, 32, 32));

		// A long press on the eraser button asks to clear the whole canvas, and a single undo
		// brings back all 58 pixels.
		a.findViewById(R.id.but_alpha).performLongClick();
		idle(100);
		assertEquals("Clear the canvas?", title());
		tap(R.id.text_ok);
		assertEquals(0, count(a, 0, 0, 32, 32));
		click(a, R.id.but_undo);
		assertEquals(64 - 6, count(a, 0, 0, 32, 32));
	}

	@Test
	public void toolListChoosesTool() throws Exception {
		EditAct a = startEditor();
		a.findViewById(R.id.but_tool_ext).performLongClick();
		idle(100);
		tap(R.id.text_circle);
		tap(R.id.text_ok);
		stroke(a, 2, 2, 10, 10);
		assertEquals(-1, px(a, 6, 6));
		assertEquals(0, px(a, 2, 2));
	}

	@Test
	public void undoRedoStepsButtonsAndMessages() throws Exception {
		EditAct a = startEditor();
		Button undo = a.findViewById(R.id.but_undo), redo = a.findViewById(R.id.but_redo);
		// A fresh editor has nothing to undo or redo, so both buttons are hidden.
		assertEquals(View.GONE, undo.getVisibility());
		assertEquals(View.GONE, redo.getVisibility());
		tapAt(a, 1, 1);
		tapAt(a, 2, 2);
		assertEquals(View.VISIBLE, undo.getVisibility());
		// The mark tells an empty direction: after two taps undo is shown plain and redo marked,
		// since nothing has been undone yet.
		assertFalse(marked(undo, R.drawable.ic_undo));
		assertTrue(marked(redo, R.drawable.ic_redo));

		click(a, R.id.but_undo);
		assertEquals(0, px(a, 2, 2));
		assertEquals(-1, px(a, 1, 1));
		assertFalse(marked(redo, R.drawable.ic_redo));
		click(a, R.id.but_undo);
		assertEquals(0, px(a, 1, 1));
		assertTrue(marked(undo, R.drawable.ic_undo));
		click(a, R.id.but_undo);
		assertEquals("Nothing to undo.", title());

		click(a, R.id.but_redo);
		click(a, R.id.but_redo);
		assertEquals(-1, px(a, 1, 1));
		assertEquals(-1, px(a, 2, 2));
		assertTrue(marked(redo, R.drawable.ic_redo));
		click(a, R.id.but_redo);
		assertEquals("Nothing to redo.", title());
	}

	@Test
	public void undoDropsStepsOlderThanTheRing() throws Exception {
		EditAct a = startEditor();
		// Twelve taps, then ten undos: the taps at columns 0 and 1 stay, so the ring holds ten
		// steps and the oldest two can no longer be undone.
		for (int x = 0; x < 12; x++) tapAt(a, x, 10);
		for (int i = 0; i < 10; i++) click(a, R.id.but_undo);
		assertEquals(2, count(a, 0, 0, 32, 32)); // MAX_UNDO steps back
		assertEquals(-1, px(a, 1, 10));
		click(a, R.id.but_undo);
		assertEquals("Nothing to undo.", title());
	}

	@Test
	public void undoPastMemoryReopensProjectFromUndoFile() throws Exception {
		EditAct a = startEditor();
		tapAt(a, 1, 1);
		click(a, R.id.but_add_frame);
		idle(1000);
		assertEquals(2, Global.get().max_anims);
		tapAt(a, 2, 2);
		click(a, R.id.but_undo);
		assertEquals(0, px(a, 2, 2));
		// This undo goes back past the added frame, so the whole project is reopened from its undo
		// file and the frame count drops from 2 to 1.
		click(a, R.id.but_undo);
		idle(1000);
		assertEquals(1, Global.get().max_anims);
		assertEquals(-1, px(a, 1, 1));
		click(a, R.id.but_redo);
		idle(1000);
		assertEquals(2, Global.get().max_anims);
		// the project keeps its own name and folder, not the temp copy's
		assertEquals(Global.get().ANIM_DIR, Global.get().file_dir[0]);
		assertEquals("New.png", Global.get().file_name[0]);
	}

	@Test
	public void secondFingerCancelsStroke() throws Exception {
		EditAct a = startEditor();
		float x = sx(a, 5), y = sy(a, 5);
		// A stroke is begun, a second finger goes down and up mid-stroke, then the first lifts;
		// the canvas must stay empty and the undo counter must remain at -1.
		a.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, x, y));
		a.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, x + 40, y));
		a.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x + 40, y, x + 100, y));
		a.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, x + 40, y, x + 100, y));
		a.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x + 40, y, x + 100, y));
		a.dispatchTouchEvent(event(MotionEvent.ACTION_UP, x + 40, y));
		idle(400);
		assertEquals(0, count(a, 0, 0, 32, 32));
		assertEquals(-1, Global.get().number);
	}

	@Test
	public void navigationChangesViewNotPixels() throws Exception {
		EditAct a = startEditor();
		EditView v = a.edit_view;
		tapAt(a, 16, 16);
		Bitmap before = v.bitmap.copy(Bitmap.Config.ARGB_8888, false);
		float scale = v.targetScale;

		// The fingers start 20 pixels apart and end 140 apart, a pinch outwards.
		a.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 150, 200));
		a.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 150, 200, 170, 200));
		a.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, 150, 200, 250, 200));
		a.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, 150, 200, 290, 200));
		a.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 150, 200, 290, 200));
		a.dispatchTouchEvent(event(MotionEvent.ACTION_UP, 150, 200));
		idle(300);
		assertTrue(v.targetScale > scale); // pinched open
		int tx = v.targetX;
		// Both fingers move 40 pixels left together, which must raise targetX by exactly 40.
		a.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 150, 200));
		a.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 150, 200, 200, 200));
		a.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, 110, 200, 160, 200));
		a.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 110, 200, 160, 200));
		a.dispatchTouchEvent(event(MotionEvent.ACTION_UP, 110, 200));
		idle(300);
		assertEquals(tx + 40, v.targetX); // panned with two fingers

		// The scale button switches between scale 1 and another scale; the minus and plus keys
		// then step the scale down and up.
		click(a, R.id.but_scale);
		assertEquals(1f, v.targetScale, 0f);
		click(a, R.id.but_scale);
		assertNotEquals(1f, v.targetScale, 0f);
		scale = v.targetScale;
		key(a, KeyEvent.KEYCODE_MINUS);
		assertTrue(v.targetScale < scale);
		scale = v.targetScale;
		key(a, KeyEvent.KEYCODE_PLUS);
		assertTrue(v.targetScale > scale);

		// The mode button cycles mode_edit from 2 to 0 to 1, hiding the main bar and showing the
		// tool bar, and none of the view changes may alter the picture.
		assertEquals(2, Global.get().mode_edit);
		click(a, R.id.but_mode);
		assertEquals(0, Global.get().mode_edit);
		assertEquals(View.GONE, a.findViewById(R.id.lay_main).getVisibility());
		click(a, R.id.but_mode);
		assertEquals(1, Global.get().mode_edit);
		assertEquals(View.VISIBLE, a.findViewById(R.id.lay_tools).getVisibility());
		assertTrue(before.sameAs(v.bitmap));
	}

	@Test
	public void easyScrollDrawsWithCursorAndTouchPad() throws Exception {
		EditAct a = startEditor();
		EditView v = a.edit_view;
		click(a, R.id.but_scroll);
		assertEquals(View.VISIBLE, a.touch.getVisibility());
		assertEquals(View.VISIBLE, a.cursor.getVisibility());
		pad(a);
		// A press on the pad draws at the cursor; the drag of 40 pixels to the left then moves the
		// cursor right, and the second press must draw a white run on row y0 from the old cursor
		// column to the new one.
		int x0 = v.brashX, y0 = v.brashY;
		a.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 160, 200));
		a.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, 120, 200));
		a.dispatchTouchEvent(event(MotionEvent.ACTION_UP, 120, 200));
		idle(300);
		pad(a);
		assertTrue(v.brashX > x0 + 3);
		for (int x = x0; x <= v.brashX; x++) assertEquals(-1, px(a, x, y0));
		click(a, R.id.but_scroll);
		assertEquals(View.GONE, a.touch.getVisibility());
	}

	@Test
	public void keysDoWhatTheirButtonsDo() throws Exception {
		EditAct a = startEditor();
		// Each pair is a key code and the tool index it must select; a digit key and a letter key
		// lead to the same tool.
		int[][] tools = {{KeyEvent.KEYCODE_2, 1}, {KeyEvent.KEYCODE_1, 0}, {KeyEvent.KEYCODE_L, 1}, {KeyEvent.KEYCODE_B, 0},
			{KeyEvent.KEYCODE_3, 6}, {KeyEvent.KEYCODE_S, 6}, {KeyEvent.KEYCODE_4, 7}, {KeyEvent.KEYCODE_C, 7},
			{KeyEvent.KEYCODE_5, 8}, {KeyEvent.KEYCODE_P, 8}, {KeyEvent.KEYCODE_6, 2}, {KeyEvent.KEYCODE_F, 2},
			{KeyEvent.KEYCODE_7, 3}, {KeyEvent.KEYCODE_W, 3}, {KeyEvent.KEYCODE_8, 4}, {KeyEvent.KEYCODE_D, 4},
			{KeyEvent.KEYCODE_9, 5}, {KeyEvent.KEYCODE_E, 5}, {KeyEvent.KEYCODE_0, 9}, {KeyEvent.KEYCODE_M, 9}};
		for (int[] k : tools) {
			key(a, k[0]);
			assertEquals(k[1], Global.get().tool);
		}
		key(a, KeyEvent.KEYCODE_1);
		// X toggles mode_brush between 1 and 0, checked after choosing tool 0 with key 1.
		key(a, KeyEvent.KEYCODE_X);
		assertEquals(1, Global.get().mode_brush);
		key(a, KeyEvent.KEYCODE_X);
		assertEquals(0, Global.get().mode_brush);

		tapAt(a, 4, 4);
		// DEL clears the tapped pixel again, and with that step gone BACK finds nothing to undo.
		key(a, KeyEvent.KEYCODE_DEL);
		assertEquals(0, px(a, 4, 4));
		key(a, KeyEvent.KEYCODE_SHIFT_RIGHT);
		assertEquals("Tool options", title());
		key(a, KeyEvent.KEYCODE_BACK); // nothing left to undo: back closes the editor
		assertTrue(a.isFinishing());
	}

	// --- helpers: a user's touches, taps and keys, and what the screen shows ---

	static void click(EditAct a, int id) {
		// Every helper that changes the editor waits afterwards so posted work has run before the
		// test checks anything.
		a.findViewById(id).performClick();
		idle(100);
	}

	static int swatch(EditAct a, int i) {
		// Clicking a swatch also makes its colour the drawing colour, so the returned value is
		// what the next tool paints with.
		a.but_color[i].performClick();
		idle(100);
		return Global.get().color[i];
	}

	/** Window point of view coordinate p (x when i is 0, y when 1) of the canvas, after its scroll. */
	static float screen(EditAct a, float p, int i) {
		int[] at = new int[2];
		a.edit_view.getLocationInWindow(at);
		// Subtracting the scroll gives the on-screen view point, and adding the view's window
		// offset turns it into the coordinates dispatchTouchEvent on the activity expects.
		return p - (i == 0 ? a.edit_view.targetX : a.edit_view.targetY) + at[i];
	}

	/** Window point at the centre of image pixel x (or y) at the view's scale and scroll. */
	static float sx(EditAct a, int x) {
		// For example at scale 8 and no scroll, pixel 5 maps to 44 view pixels plus the view's
		// left offset in the window.
		return screen(a, (x + 0.5f) * a.edit_view.targetScale, 0);
	}

	static float sy(EditAct a, int y) {
		return screen(a, (y + 0.5f) * a.edit_view.targetScale, 1);
	}

	/** A touch on the screen with one or two fingers at (x, y) pairs in window coordinates. */
	static MotionEvent event(int action, float... xy) {
		// Each x, y pair becomes one pointer; the pointer ids are 0, 1 and so on in order, which
		// the POINTER_DOWN and POINTER_UP actions address through index 1.
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			pp[i] = new MotionEvent.PointerProperties();
			pp[i].id = i;
			pc[i] = new MotionEvent.PointerCoords();
			pc[i].x = xy[2 * i];
			pc[i].y = xy[2 * i + 1];
		}
		long t = SystemClock.uptimeMillis();
		// All events carry the same down and event time; the remaining arguments leave meta state,
		// buttons, device, edge flags, source and flags at 0 with a precision of 1.
		return MotionEvent.obtain(t, t, action, n, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	static void touch(EditAct a, int action, int x, int y) {
		a.dispatchTouchEvent(event(action, sx(a, x), sy(a, y)));
	}

	static void stroke(EditAct a, int x0, int y0, int x1, int y1) {
		// A single move from start to end is all a stroke sends, so the tools must join the two
		// points themselves.
		touch(a, MotionEvent.ACTION_DOWN, x0, y0);
		touch(a, MotionEvent.ACTION_MOVE, x1, y1);
		touch(a, MotionEvent.ACTION_UP, x1, y1);
		idle(400);
	}

	static void tapAt(EditAct a, int x, int y) {
		stroke(a, x, y, x, y);
	}

	/** Window point at the centre of a selection handle icon whose corner is at view coordinate p. */
	static float handle(EditAct a, float p, int i) {
		return screen(a, p + 16, i);
	}

	/** One finger from screen point (x0, y0) to (x, y). */
	static void drag(EditAct a, float x0, float y0, float x, float y) {
		// The drag is followed by a window draw so the handles sit at their new places for the
		// next handle lookup.
		a.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, x0, y0));
		a.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, x, y));
		a.dispatchTouchEvent(event(MotionEvent.ACTION_UP, x, y));
		idle(400);
		drawScreen(a);
	}

	/** A press on the easy-scroll touch pad. */
	static void pad(EditAct a) {
		int[] at = new int[2];
		a.touch.getLocationInWindow(at);
		// The pad is pressed at its centre, taken from its window location and size.
		float x = at[0] + a.touch.getWidth() / 2f, y = at[1] + a.touch.getHeight() / 2f;
		a.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, x, y));
		a.dispatchTouchEvent(event(MotionEvent.ACTION_UP, x, y));
		idle(100);
	}

	/** The display draws a frame of the window, which places the selection handles. */
	static void drawScreen(EditAct a) {
		View root = a.getWindow().getDecorView();
		// The drawing goes to an off-screen bitmap of the window's size; only the placing of the
		// handles it causes matters.
		root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	static int px(EditAct a, int x, int y) {
		return a.edit_view.bitmap.getPixel(x, y);
	}

	/** Painted pixels in [x0, x1) x [y0, y1) of the current layer. */
	static int count(EditAct a, int x0, int y0, int x1, int y1) {
		int n = 0;
		// Any non-zero pixel counts, so a half-transparent pixel counts as painted like an opaque
		// one.
		for (int y = y0; y < y1; y++)
			for (int x = x0; x < x1; x++)
				if (px(a, x, y) != 0) n++;
		return n;
	}

	/** True when the button shows its icon greyed with the mark colour. */
	static boolean marked(Button b, int icon) {
		Bitmap shown = ((BitmapDrawable) b.getCompoundDrawables()[1]).getBitmap();
		// The icon is taken from the top drawable and compared with the plain resource bitmap; any
		// difference counts as marked.
		return !shown.sameAs(((BitmapDrawable) b.getResources().getDrawable(icon)).getBitmap());
	}

	static Bitmap frameFile(int f) {
		// The frame file name is "bitmap" followed by the frame number as padded by fillZeros.
		return BitmapFactory.decodeFile(Global.get().getTempFile("bitmap" + Global.get().fillZeros(f)).getPath());
	}
}
