package com.evrazo.lets8bit.art;

import static com.evrazo.lets8bit.art.LayersTest.BLACK;
import static com.evrazo.lets8bit.art.LayersTest.GREY;
import static com.evrazo.lets8bit.art.LayersTest.PINK;
import static com.evrazo.lets8bit.art.LayersTest.canvas;
import static com.evrazo.lets8bit.art.LayersTest.click;
import static com.evrazo.lets8bit.art.LayersTest.dot;
import static com.evrazo.lets8bit.art.LayersTest.drag;
import static com.evrazo.lets8bit.art.LayersTest.frame;
import static com.evrazo.lets8bit.art.LayersTest.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.View;

import org.junit.Test;

/** Frames in the editor: the frame strip, FrameList, manage mode, frame keys and onion skin. */
public class FramesTest extends AppCase {

	/** Three frames made by the app: grey (1,1), black (2,2), pink (3,3); frame 2 is selected. */
	EditAct threeFrames() throws Exception {
		EditAct edit = startEditor();
		dot(edit, 1, 1, 1);
		click(edit, R.id.but_add_frame);
		dot(edit, 2, 2, 2);
		click(edit, R.id.but_add_frame);
		dot(edit, 3, 3, 3);
		assertEquals(3, Global.get().max_anims);
		return edit;
	}

	/** Opens FrameList as the user does: a tap on the frame that is already selected. */
	static void frameList(EditAct edit) {
		// A tap on a frame that is not selected switches to it, so only the selected frame's
		// button opens FrameList.
		edit.but_anim[Global.get().sel_anim].performClick();
		idle(300);
	}

	static void key(EditAct edit, int code) {
		// A full press, down then up, as a real key sends.
		edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		idle(300);
	}

	@Test
	public void addSwitchAndStepThroughFrames() throws Exception {
		EditAct edit = startEditor();
		dot(edit, 1, 1, 1);
		click(edit, R.id.but_add_frame);
		assertEquals(2, Global.get().max_anims);
		assertEquals(1, Global.get().sel_anim);
		assertEquals(0, canvas(edit, 1, 1));
		dot(edit, 2, 2, 2);

		// With "copy on add" the new frame is a duplicate of the selected one.
		Global.get().conf_copy_add = true;
		click(edit, R.id.but_add_frame);
		assertEquals(3, Global.get().max_anims);
		assertEquals(2, Global.get().sel_anim);
		assertEquals(BLACK, canvas(edit, 2, 2));
		assertEquals(BLACK, frame(2, 2, 2));
		assertEquals(3, edit.lay_sv_anims.getChildCount());
		dot(edit, 3, 3, 3);

		// A tap on frame 0 warns that the undo history goes, then shows frame 0.
		edit.but_anim[0].performClick();
		idle(300);
		assertEquals(edit.getString(R.string.clear_undos), title());
		press(R.id.text_ok);
		assertEquals(0, Global.get().sel_anim);
		assertEquals(GREY, canvas(edit, 1, 1));
		assertEquals(PINK, frame(2, 3, 3));

		// With "add after" the new frame goes right after the selected one: grey, grey, black,
		// black and pink.
		Global.get().conf_add_after = true;
		click(edit, R.id.but_add_frame);
		assertEquals(4, Global.get().max_anims);
		assertEquals(1, Global.get().sel_anim);
		assertEquals(GREY, frame(1, 1, 1));
		assertEquals(PINK, frame(3, 3, 3));

		// With the volume keys set to step frames, ] and [ go to the next and previous frame.
		Global.get().conf_edit_volume = 1;
		key(edit, KeyEvent.KEYCODE_RIGHT_BRACKET);
		assertEquals(2, Global.get().sel_anim);
		assertEquals(BLACK, canvas(edit, 2, 2));
		// Frame 2 is the black frame without the pink dot: the pink dot stayed on frame 3.
		assertEquals(0, canvas(edit, 3, 3));
		// The two [ presses lead from frame 2 back to 0; volume down then steps back once more and
		// wraps to the last frame, 3.
		key(edit, KeyEvent.KEYCODE_LEFT_BRACKET);
		key(edit, KeyEvent.KEYCODE_LEFT_BRACKET);
		key(edit, KeyEvent.KEYCODE_VOLUME_DOWN);
		assertEquals(3, Global.get().sel_anim);
		assertEquals(PINK, canvas(edit, 3, 3));
	}

	@Test
	public void frameListActions() throws Exception {
		EditAct edit = startEditor();
		dot(edit, 1, 1, 1);
		click(edit, R.id.but_add_frame);
		dot(edit, 2, 2, 2);

		// Frame speed (FrameList from a long press on but_add_frame): the slider at its end makes
		// this frame ten times as long.
		edit.findViewById(R.id.but_add_frame).performLongClick();
		idle(300);
		drag(R.id.seek_speed, 1f);
		assertEquals(100, Global.get().anim_rate[1]);
		// Copy this canvas, then paste it into frame 0.
		tap(R.id.text_canvas_copy);
		edit.but_anim[0].performClick();
		idle(300);
		// Confirm the undo warning that the switch to frame 0 brings up.
		press(R.id.text_ok);
		frameList(edit);
		press(R.id.text_canvas_paste);
		assertEquals(BLACK, canvas(edit, 2, 2));
		// The paste replaces frame 0's canvas rather than drawing over it, so its grey dot is
		// gone.
		assertEquals(0, canvas(edit, 1, 1));

		// Clear it after the question.
		frameList(edit);
		tap(R.id.text_clear);
		assertEquals(edit.getString(R.string.clear_canvas), title());
		press(R.id.text_ok);
		assertEquals(0, canvas(edit, 2, 2));

		// Remove it after the question: frame 1 and its speed move up.
		frameList(edit);
		tap(R.id.text_remove);
		assertTrue(title().startsWith(edit.getString(R.string.remove_frames)));
		press(R.id.text_ok);
		assertEquals(1, Global.get().max_anims);
		assertEquals(0, Global.get().sel_anim);
		// The former frame 1 is now frame 0, and its rate of 100 moved with it from index 1 to 0.
		assertEquals(BLACK, canvas(edit, 2, 2));
		assertEquals(100, Global.get().anim_rate[0]);
		// Only one frame is left, so no temp bitmap is kept under index 1.
		assertFalse(Global.get().getTempFile("bitmap0001").exists());

		// FrameList adds a duplicate and a blank frame too.
		frameList(edit);
		press(R.id.text_copy);
		frameList(edit);
		press(R.id.text_blank);
		assertEquals(3, Global.get().max_anims);
		// The duplicate of frame 0 becomes frame 1 and the blank frame becomes frame 2, which ends
		// up selected.
		assertEquals(BLACK, frame(1, 2, 2));
		assertEquals(0, frame(2, 2, 2));
		assertEquals(2, Global.get().sel_anim);
	}

	@Test
	public void duplicateThatCannotBeWrittenSaysSo() throws Exception {
		EditAct edit = startEditor();
		dot(edit, 1, 1, 1);
		click(edit, R.id.but_add_layer);
		dot(edit, 2, 2, 2);
		Global.get().conf_copy_add = true;
		// The copy of layer 0 cannot be written: a directory holds its name.
		Global.get().getTempFile("layer00010000").mkdirs();
		edit.findViewById(R.id.but_add_frame).performClick();
		idle(1000);
		assertEquals(edit.getString(R.string.error_28), title());
	}

	@Test
	public void manageFrames() throws Exception {
		EditAct edit = threeFrames();
		// Manage starts with the selected frame (pink) marked: copy it to the end.
		frameList(edit);
		tap(R.id.text_manage);
		assertTrue(edit.isManage());
		assertEquals(View.VISIBLE, edit.findViewById(R.id.lay_manage).getVisibility());
		click(edit, R.id.text_copy);
		assertEquals(4, Global.get().max_anims);
		assertEquals(PINK, frame(3, 3, 3));

		// Move the grey frame 0 to after frame 2: black, pink, grey, pink.
		click(edit, R.id.text_clear);
		edit.but_anim[0].performClick();
		click(edit, R.id.text_move);
		edit.but_anim[2].performClick();
		idle(1000);
		// Each frame's colour pairs with its dot position: black at (2,2), pink at (3,3), grey at
		// (1,1).
		int[] at = {2, 3, 1, 3};
		int[] color = {BLACK, PINK, GREY, PINK};
		for (int i = 0; i < 4; i++) assertEquals(color[i], frame(i, at[i], at[i]));

		// Invert a selection of frame 0 and remove: only black is left.
		click(edit, R.id.text_clear);
		edit.but_anim[0].performClick();
		// With four frames, inverting the mark on frame 0 marks frames 1, 2 and 3.
		click(edit, R.id.text_invert);
		click(edit, R.id.text_remove);
		assertEquals(1, Global.get().max_anims);
		assertEquals(BLACK, frame(0, 2, 2));

		// All frames marked: nothing is removed.
		click(edit, R.id.text_invert);
		// A plain performClick, because this path brings up the error_29 question, which is
		// answered below.
		edit.findViewById(R.id.text_remove).performClick();
		idle(300);
		assertEquals(edit.getString(R.string.error_29), title());
		tap(R.id.text_ok);
		assertEquals(1, Global.get().max_anims);

		// Any other button ends manage mode.
		click(edit, R.id.but_mode);
		assertFalse(edit.isManage());
		assertEquals(View.GONE, edit.findViewById(R.id.lay_manage).getVisibility());
		assertEquals(BLACK, canvas(edit, 2, 2));
	}

	@Test
	public void onionSkinShowsThePreviousFrame() throws Exception {
		EditAct edit = startEditor();
		dot(edit, 2, 16, 16);
		click(edit, R.id.but_add_frame);
		EditView v = edit.edit_view;
		// Screen pixel at the centre of image pixel (16,16): with a scale of 10 and no scroll,
		// that is (165, 165).
		int x = (int) (16.5f * v.targetScale) - v.getScrollX(), y = (int) (16.5f * v.targetScale) - v.getScrollY();
		int with = screen(edit).getPixel(x, y);
		// 0 turns the onion skin off; loadPhantom makes the view redraw without it.
		Global.get().conf_phantom_frame = 0;
		v.loadPhantom();
		idle(300);
		int without = screen(edit).getPixel(x, y);
		// The black dot of frame 0 shows through faintly on the empty frame 1.
		assertTrue(Color.red(with) < Color.red(without));
		// The onion skin is only drawn on screen and never written into frame 1's canvas.
		assertEquals(0, canvas(edit, 16, 16));
	}

	static Bitmap screen(EditAct edit) {
		View root = edit.getWindow().getDecorView();
		// The whole window is drawn into a bitmap so the test reads pixels as the user sees them.
		Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(b));
		return b;
	}
}
