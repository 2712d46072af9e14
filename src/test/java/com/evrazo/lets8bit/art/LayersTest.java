package com.evrazo.lets8bit.art;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.SeekBar;

import org.junit.Test;

import java.io.File;

/** Layers in the editor: the layer column, LayerList, MoveList and MergeList. */
public class LayersTest extends AppCase {

	// Colours of the default palette's swatches 0..4.
	static final int WHITE = 0xffffffff, GREY = 0xff7f7f7f, BLACK = 0xff000000, PINK = 0xffff7f7f, RED = 0xffff0000;

	/** Taps swatch i, then taps the canvas at image pixel (x, y) with the brush. */
	static void dot(EditAct edit, int swatch, int x, int y) {
		edit.but_color[swatch].performClick();
		EditView v = edit.edit_view;
		// Centre of image pixel (x, y) in view coordinates; e.g. x = 2 at scale 10 with targetX 0
		// gives 25.
		float sx = (x + 0.5f) * v.targetScale - v.targetX, sy = (y + 0.5f) * v.targetScale - v.targetY;
		long t = SystemClock.uptimeMillis();
		// Down and up at the same point, 50 ms apart, make one brush tap. The idle between lets
		// the view handle the down first.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, sx, sy, 0));
		idle(50);
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, sx, sy, 0));
		idle(300);
	}

	/** Clicks a button of the editor and lets the work it starts (LoadBar, thumbnails) finish. */
	static void click(EditAct edit, int id) {
		edit.findViewById(id).performClick();
		idle(1000);
	}

	/** Taps a button in the popup shown last and lets the work it starts finish. */
	static void press(int id) throws Exception {
		tap(id);
		idle(1000);
	}

	/** Drags a seek bar of the popup shown last to the given fraction of its length. */
	static void drag(int id, float at) throws Exception {
		SeekBar bar = (SeekBar) top().findViewById(id);
		// The point lies on the track inside the padding; at = 0.5 is its middle, which later
		// reads as alpha 50.
		float x = bar.getPaddingLeft() + at * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
		long t = SystemClock.uptimeMillis();
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
		idle(100);
	}

	/** Taps layer i in the layer column, confirming that the undo history goes when asked. */
	static void pickLayer(EditAct edit, int i, boolean asks) throws Exception {
		edit.but_layer[i].performClick();
		idle(300);
		// Switching to another layer may ask to clear the undo history; OK is only pressed when
		// the caller expects that question.
		if (asks) press(R.id.text_ok);
		assertEquals(i, Global.get().sel_layer);
	}

	/** Opens LayerList as the user does: a tap on the layer that is already selected. */
	static void layerList(EditAct edit) {
		// A tap on the selected layer opens LayerList, while a tap on another layer selects it.
		edit.but_layer[Global.get().sel_layer].performClick();
		idle(300);
	}

	/** Pixel (x, y) of a project file in the app's state folder; 0 when the file is missing. */
	static int file(String name, int x, int y) {
		File f = Global.get().getTempFile(name);
		// A missing file reads as 0, the same as a clear pixel, so an absent layer counts as
		// empty.
		return f.exists() ? BitmapFactory.decodeFile(f.getPath()).getPixel(x, y) : 0;
	}

	/** Pixel (x, y) of layer l of frame f as stored. */
	static int layer(int f, int l, int x, int y) {
		// The name is the frame number, then the layer number, each from fillZeros, e.g.
		// layer00010000 for frame 1, layer 0.
		return file("layer" + Global.get().fillZeros(f) + Global.get().fillZeros(l), x, y);
	}

	/** Pixel (x, y) of the composed frame f as stored (what thumbnails, playback and saving use). */
	static int frame(int f, int x, int y) {
		return file("bitmap" + Global.get().fillZeros(f), x, y);
	}

	static int canvas(EditAct edit, int x, int y) {
		return edit.edit_view.bitmap.getPixel(x, y);
	}

	/**
	 * Two frames and two layers made by the app: frame 0 has a grey dot at (1,1) (drawn while the
	 * project had one layer, so frame 0 is never opened with layers); frame 1 has a black dot at
	 * (2,2) on layer 0 and a pink dot at (3,3) on layer 1, which is selected.
	 */
	EditAct twoByTwo() throws Exception {
		EditAct edit = startEditor();
		dot(edit, 1, 1, 1);
		click(edit, R.id.but_add_frame);
		dot(edit, 2, 2, 2);
		click(edit, R.id.but_add_layer);
		dot(edit, 3, 3, 3);
		assertEquals(2, Global.get().max_anims);
		assertEquals(2, Global.get().max_layers);
		return edit;
	}

	@Test
	public void addShowAndSwitchLayers() throws Exception {
		EditAct edit = startEditor();
		dot(edit, 1, 1, 1);
		click(edit, R.id.but_add_layer);
		assertEquals(2, Global.get().max_layers);
		assertEquals(1, Global.get().sel_layer);
		assertEquals(View.VISIBLE, edit.lay_layers.getVisibility());
		// The canvas shows only the selected layer, so the grey dot on layer 0 is not on it.
		assertEquals(0, canvas(edit, 1, 1));
		dot(edit, 2, 2, 2);

		// but_layers hides and shows the layer column.
		click(edit, R.id.but_layers);
		assertEquals(View.GONE, edit.lay_layers.getVisibility());
		click(edit, R.id.but_layers);
		assertEquals(View.VISIBLE, edit.lay_layers.getVisibility());

		// Another layer: the app warns that the undo history goes, then shows that layer.
		edit.but_layer[0].performClick();
		idle(300);
		// Picking another layer first asks to clear the undo history.
		assertEquals(edit.getString(R.string.clear_undos), title());
		press(R.id.text_ok);
		assertEquals(0, Global.get().sel_layer);
		assertEquals(GREY, canvas(edit, 1, 1));
		assertEquals(0, canvas(edit, 2, 2));
		assertEquals(GREY, layer(0, 0, 1, 1));
		assertEquals(BLACK, layer(0, 1, 2, 2));
		// The composed frame holds both layers' dots.
		assertEquals(BLACK, frame(0, 2, 2));
		assertEquals(GREY, frame(0, 1, 1));
	}

	@Test
	public void copyRemoveAndAddBlankLayers() throws Exception {
		// Two frames with one layer: grey (1,1) and black (2,2); frame 1 is selected.
		EditAct edit = startEditor();
		dot(edit, 1, 1, 1);
		click(edit, R.id.but_add_frame);
		dot(edit, 2, 2, 2);

		// Copy the only layer (LayerList from a long press on but_layers): the copy goes on top
		// in both frames.
		edit.findViewById(R.id.but_layers).performLongClick();
		idle(300);
		press(R.id.text_copy);
		assertEquals(2, Global.get().max_layers);
		assertEquals(1, Global.get().sel_layer);
		// The copy is in both frames, each holding its own frame's pixels.
		assertEquals(BLACK, layer(1, 1, 2, 2));
		assertEquals(GREY, layer(0, 1, 1, 1));
		assertEquals(BLACK, canvas(edit, 2, 2));
		dot(edit, 3, 3, 3);

		// Remove the copy after the warning.
		layerList(edit);
		tap(R.id.text_remove);
		assertTrue(title().startsWith(edit.getString(R.string.remove_layer)));
		press(R.id.text_ok);
		assertEquals(1, Global.get().max_layers);
		assertEquals(0, Global.get().sel_layer);
		// The pink dot lived only on the removed copy, so it is gone from the composed frame.
		assertEquals(0, frame(1, 3, 3));
		assertEquals(BLACK, frame(1, 2, 2));
		assertEquals(GREY, frame(0, 1, 1));

		// A blank layer goes on top and is selected.
		layerList(edit);
		press(R.id.text_blank);
		assertEquals(2, Global.get().max_layers);
		assertEquals(1, Global.get().sel_layer);
		assertEquals(0, canvas(edit, 2, 2));
		assertEquals(2, edit.lay_sv_layers.getChildCount());
	}

	@Test
	public void moveAndMergeLayers() throws Exception {
		EditAct edit = twoByTwo();

		// Move the pink layer down (in all frames): it becomes layer 0 and stays selected.
		layerList(edit);
		tap(R.id.text_manage);
		press(R.id.text_down);
		// The selection follows the moved layer to index 0.
		assertEquals(0, Global.get().sel_layer);
		assertEquals(PINK, layer(1, 0, 3, 3));
		assertEquals(BLACK, layer(1, 1, 2, 2));
		assertEquals(GREY, layer(0, 1, 1, 1));
		assertEquals(PINK, canvas(edit, 3, 3));

		// Merge it with the layer above: one layer is left, and each frame keeps its picture.
		layerList(edit);
		tap(R.id.text_merge);
		press(R.id.text_up);
		assertEquals(1, Global.get().max_layers);
		assertEquals(1, edit.lay_sv_layers.getChildCount());
		assertEquals(PINK, canvas(edit, 3, 3));
		assertEquals(BLACK, canvas(edit, 2, 2));
		assertEquals(GREY, frame(0, 1, 1));
		// After the merge only one layer file is left for frame 1.
		assertFalse(Global.get().getTempFile("layer00010001").exists());
	}

	@Test
	public void copyToFramesHideBlendAlphaAndRename() throws Exception {
		EditAct edit = twoByTwo();

		// Copy the pink layer into frame 0 as well.
		layerList(edit);
		press(R.id.text_copy_to_frames);
		assertEquals(PINK, layer(0, 1, 3, 3));
		assertEquals(GREY, frame(0, 1, 1));
		assertEquals(PINK, frame(0, 3, 3));

		// Hide it, pick lighten, half alpha and a new name; all are kept when the popup closes.
		layerList(edit);
		tap(R.id.but_hide);
		tap(R.id.bm_lighten);
		drag(R.id.seek_alpha, 0.5f);
		EditText name = (EditText) top().findViewById(R.id.edit_name);
		// The '|' comes back as a space in the stored name.
		name.setText("Ink|1");
		name.onEditorAction(EditorInfo.IME_ACTION_DONE);
		idle(1000);
		// While hidden, the value is 5 above the 1 it has once the layer is shown again.
		assertEquals(1 + 5, Global.get().layer_mode[1]);
		assertEquals(50, Global.get().layer_alpha[1]);
		assertEquals("Ink 1", Global.get().layer_name[1]);
		// A hidden layer adds nothing to any composed frame.
		assertEquals(0, frame(1, 3, 3));
		assertEquals(0, frame(0, 3, 3));

		// Shown again: the pink dot comes back at half alpha.
		layerList(edit);
		tap(R.id.but_hide);
		LayerList.pw.dismiss();
		idle(1000);
		assertEquals(1, Global.get().layer_mode[1]);
		// Alpha 50 of 100 on 0xFF gives 0x7F.
		assertEquals(0x7f, Color.alpha(frame(1, 3, 3)));
		assertEquals(0xff, Color.red(frame(1, 3, 3)));
	}

	@Test
	public void mergeModes() throws Exception {
		// Five layers on one frame: grey (1,1), black (2,2), pink (3,3), red (4,4), white (5,5).
		EditAct edit = startEditor();
		dot(edit, 1, 1, 1);
		int[] swatch = {2, 3, 4, 0};
		for (int i = 0; i < 4; i++) {
			click(edit, R.id.but_add_layer);
			dot(edit, swatch[i], 2 + i, 2 + i);
		}

		// Bottom: layers 0..1 into layer 0.
		pickLayer(edit, 1, true);
		layerList(edit);
		tap(R.id.text_merge);
		// Bottom merges layers 0 and 1 into layer 0, so pink, red and white move down one index.
		press(R.id.text_bottom);
		assertEquals(4, Global.get().max_layers);
		assertEquals(0, Global.get().sel_layer);
		assertEquals(GREY, layer(0, 0, 1, 1));
		assertEquals(BLACK, layer(0, 0, 2, 2));
		assertEquals(PINK, layer(0, 1, 3, 3));
		assertEquals(WHITE, layer(0, 3, 5, 5));

		// Up: red with white above it.
		pickLayer(edit, 2, false);
		layerList(edit);
		tap(R.id.text_merge);
		press(R.id.text_up);
		assertEquals(3, Global.get().max_layers);
		assertEquals(2, Global.get().sel_layer);
		assertEquals(RED, layer(0, 2, 4, 4));
		assertEquals(WHITE, layer(0, 2, 5, 5));

		// Down: pink into the layer below it.
		pickLayer(edit, 1, false);
		layerList(edit);
		tap(R.id.text_merge);
		press(R.id.text_down);
		assertEquals(2, Global.get().max_layers);
		assertEquals(0, Global.get().sel_layer);
		assertEquals(PINK, layer(0, 0, 3, 3));
		assertEquals(GREY, layer(0, 0, 1, 1));
		// Red was not part of this merge and is not on layer 0.
		assertEquals(0, layer(0, 0, 4, 4));

		// Top: the bottom layer with everything above it leaves one layer.
		layerList(edit);
		tap(R.id.text_merge);
		press(R.id.text_top);
		assertEquals(1, Global.get().max_layers);
		int[] at = {GREY, BLACK, PINK, RED, WHITE};
		for (int i = 0; i < 5; i++) {
			assertEquals(at[i], canvas(edit, 1 + i, 1 + i));
			assertEquals(at[i], frame(0, 1 + i, 1 + i));
		}
	}

	@Test
	public void mergeVisibleLeavesHiddenOutAndKeepsAlpha() throws Exception {
		EditAct edit = twoByTwo();
		click(edit, R.id.but_add_layer);
		dot(edit, 4, 4, 4);
		// The red layer is hidden, the black one at half alpha.
		layerList(edit);
		tap(R.id.but_hide);
		LayerList.pw.dismiss();
		idle(1000);
		pickLayer(edit, 0, false);
		layerList(edit);
		drag(R.id.seek_alpha, 0.5f);
		LayerList.pw.dismiss();
		idle(1000);

		layerList(edit);
		tap(R.id.text_merge);
		press(R.id.text_all);
		assertEquals(1, Global.get().max_layers);
		// The black dot keeps its layer's half alpha and the hidden red layer is left out.
		assertEquals(0x7f000000, frame(1, 2, 2));
		assertEquals(PINK, frame(1, 3, 3));
		assertEquals(0, frame(1, 4, 4));
		// Alpha belongs to the layer, so frame 0's grey on layer 0 is at half alpha too.
		assertEquals(0x7f, Color.alpha(frame(0, 1, 1)));
		assertEquals(0x7f000000, canvas(edit, 2, 2));
	}

	@Test
	public void mergeInAllFramesKeepsEachFrameAndUndoes() throws Exception {
		// Frame 0: grey (1,1), drawn with one layer and never opened with layers; frame 1: red (4,4)
		// on layer 2 of 3; frame 2: blank and selected.
		EditAct edit = startEditor();
		dot(edit, 1, 1, 1);
		click(edit, R.id.but_add_frame);
		click(edit, R.id.but_add_layer);
		click(edit, R.id.but_add_layer);
		dot(edit, 4, 4, 4);
		click(edit, R.id.but_add_frame);

		layerList(edit);
		tap(R.id.text_merge);
		press(R.id.text_down);
		// With frame 2 on layer 2 of 3, a merge down leaves 2 layers in every frame, including
		// frame 0, which never had layer files of its own.
		assertEquals(2, Global.get().max_layers);
		assertEquals(1, Global.get().sel_layer);
		assertEquals(GREY, layer(0, 0, 1, 1));
		assertEquals(GREY, frame(0, 1, 1));
		assertEquals(RED, layer(1, 1, 4, 4));
		assertEquals(RED, frame(1, 4, 4));

		// Undo brings back the three layers of every frame.
		click(edit, R.id.but_undo);
		idle(1000);
		assertEquals(3, Global.get().max_layers);
		assertEquals(RED, layer(1, 2, 4, 4));
		assertEquals(0, layer(1, 1, 4, 4));
		assertEquals(GREY, frame(0, 1, 1));
	}

	@Test
	public void moveLayerInAllFramesOrInTheCurrentOne() throws Exception {
		// Frame 0: grey layer 0 (1,1), black layer 1 (2,2); frame 1 is its duplicate plus pink (3,3)
		// on layer 1, which is named "Ink".
		EditAct edit = startEditor();
		dot(edit, 1, 1, 1);
		click(edit, R.id.but_add_layer);
		dot(edit, 2, 2, 2);
		// With this on, the new frame starts as a copy of the current one.
		Global.get().conf_copy_add = true;
		click(edit, R.id.but_add_frame);
		dot(edit, 3, 3, 3);
		layerList(edit);
		((EditText) top().findViewById(R.id.edit_name)).setText("Ink");
		LayerList.pw.dismiss();
		idle(1000);

		// Only in the current frame: the names stay with their places.
		layerList(edit);
		tap(R.id.text_manage);
		// The tap turns "all frames" off for this move.
		tap(R.id.text_all);
		assertFalse(Global.get().conf_all_frames);
		press(R.id.text_bottom);
		assertEquals(0, Global.get().sel_layer);
		assertEquals(PINK, layer(1, 0, 3, 3));
		assertEquals(GREY, layer(1, 1, 1, 1));
		assertEquals(GREY, layer(0, 0, 1, 1));
		assertEquals(BLACK, layer(0, 1, 2, 2));
		// Moving in one frame leaves the names where they were.
		assertEquals("Ink", Global.get().layer_name[1]);

		// In all frames: the name moves with the layer.
		layerList(edit);
		tap(R.id.text_manage);
		// A second tap turns "all frames" back on.
		tap(R.id.text_all);
		press(R.id.text_top);
		assertEquals(1, Global.get().sel_layer);
		assertEquals(PINK, layer(1, 1, 3, 3));
		assertEquals(GREY, layer(1, 0, 1, 1));
		assertEquals(BLACK, layer(0, 0, 2, 2));
		assertEquals(GREY, layer(0, 1, 1, 1));
		assertEquals("Ink", Global.get().layer_name[0]);

		// Undo brings back the order from before the move in all frames.
		click(edit, R.id.but_undo);
		idle(1000);
		// This is the order after the current-frame move, not the one from before it.
		assertEquals(PINK, layer(1, 0, 3, 3));
		assertEquals(GREY, layer(1, 1, 1, 1));
		assertEquals(GREY, layer(0, 0, 1, 1));
		assertEquals(BLACK, layer(0, 1, 2, 2));
	}

	@Test
	public void lastLayerAndLastFrameStay() throws Exception {
		EditAct edit = startEditor();
		dot(edit, 1, 1, 1);
		edit.but_layer[0].performClick();
		idle(300);
		tap(R.id.text_remove);
		// The last layer cannot be removed; error_43 is shown and the count stays 1.
		assertEquals(edit.getString(R.string.error_43), title());
		tap(R.id.text_ok);
		assertEquals(1, Global.get().max_layers);

		edit.but_anim[0].performClick();
		idle(300);
		tap(R.id.text_remove);
		// The last frame cannot be removed either (error_29).
		assertEquals(edit.getString(R.string.error_29), title());
		tap(R.id.text_ok);
		assertEquals(1, Global.get().max_anims);
		// Both lists are still open after the messages and are closed by hand.
		FrameList.pw.dismiss();
		LayerList.pw.dismiss();

		// Back to one layer by removing the other: what is drawn next stays when a layer is added.
		click(edit, R.id.but_add_layer);
		dot(edit, 2, 2, 2);
		layerList(edit);
		tap(R.id.text_remove);
		press(R.id.text_ok);
		assertEquals(1, Global.get().max_layers);
		dot(edit, 3, 3, 3);
		click(edit, R.id.but_add_layer);
		// Drawing after the removal went onto the one layer left, and it is stored when a layer is
		// added.
		assertEquals(PINK, layer(0, 0, 3, 3));
		assertEquals(GREY, layer(0, 0, 1, 1));
		assertEquals(0, layer(0, 0, 2, 2));
		assertEquals(PINK, frame(0, 3, 3));
	}

	@Test
	public void noFramePastTheLimit() throws Exception {
		EditAct edit = startEditor();
		// A project at the cap of 10000 frames gets no other one.
		Global.get().max_anims = Global.get().MAX_SAMPLES;
		edit.findViewById(R.id.but_add_frame).performClick();
		idle(300);
		assertEquals(String.format(edit.getString(R.string.error_26), Global.get().MAX_SAMPLES), title());
		tap(R.id.text_ok);
		assertEquals(Global.get().MAX_SAMPLES, Global.get().max_anims);
		// The refused frame leaves no file behind.
		assertFalse(Global.get().getTempFile("bitmap0001").exists());
	}

	@Test
	public void layerStripScrollsToTheNewTopLayer() throws Exception {
		EditAct edit = startEditor();
		// Eleven adds on top of the first layer make 12 layers, with the top one, index 11,
		// selected.
		for (int i = 0; i < 11; i++) click(edit, R.id.but_add_layer);
		assertEquals(11, Global.get().sel_layer);
		// The top layer is the first row of the strip, so the strip shows its start.
		for (int i = 0; i < 10; i++) {
			FramesTest.screen(edit);
			idle(100);
		}
		assertEquals(0, edit.findViewById(R.id.sv_layers).getScrollY());
	}

	@Test
	public void alphaBarShowsTheStoredAlpha() throws Exception {
		EditAct edit = twoByTwo();
		layerList(edit);
		// A layer that was never changed has alpha 100, and the bar opens there.
		assertEquals(100, ((SeekBar) top().findViewById(R.id.seek_alpha)).getProgress());
	}
}
