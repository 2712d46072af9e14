package com.evrazo.lets8bit.art;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Playing the animation in PlayAct: the frame list, timing, play and stop, closing back to the
 * editor, removing a frame and pinch zoom.
 */
public class PlayActTest extends AppCase {
	@Test
	public void playsTheEditorsFramesAndClosesBackToEditor() throws Exception {
		EditAct edit = startEditor();
		// frame 1 gets a dot, then a blank frame 2 is added
		long t = SystemClock.uptimeMillis();
		edit.edit_view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 160, 235, 0));
		edit.edit_view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 160, 235, 0));
		edit.findViewById(R.id.but_add_frame).performClick();
		idle(2000);

		// the host starts the player by an explicit intent
		edit.startActivity(new Intent(edit, PlayAct.class));
		// Robolectric only records the started intent, so the player is built from it by hand.
		PlayAct play = Robolectric.buildActivity(PlayAct.class, shadowOf(edit).getNextStartedActivity()).setup().get();
		idle(1000);
		TextView shown = play.findViewById(R.id.text_frame);
		assertEquals(2, ((LinearLayout) play.findViewById(R.id.lay_anims)).getChildCount());
		assertEquals(1, painted(((BitmapDrawable) play.but_anim[0].getCompoundDrawables()[3]).getBitmap()));
		// The player opens on the last frame added, the second of two.
		assertEquals("2/2", shown.getText().toString());

		// at 10 fps the shown frame changes every 100 ms
		play.findViewById(R.id.but_play).performClick();
		// The first step comes within 50 ms and wraps from the last frame to frame 1.
		idle(50);
		assertEquals("1/2", shown.getText().toString());
		assertEquals(1, painted(play.play_view.bitmap));
		idle(100);
		assertEquals("2/2", shown.getText().toString());
		assertEquals(0, painted(play.play_view.bitmap));
		idle(100);
		assertEquals(1, painted(play.play_view.bitmap));
		// Stopping brings back the frame shown before play, 2/2. It stays there through the 300 ms
		// that follow.
		play.findViewById(R.id.but_play).performClick();
		idle(300);
		assertEquals("2/2", shown.getText().toString());
		assertEquals(0, painted(play.play_view.bitmap));

		play.findViewById(R.id.but_close).performClick();
		idle(100);
		assertTrue(play.isFinishing());
		Intent back = shadowOf(play).getNextStartedActivity();
		assertEquals(EditAct.class.getName(), back.getComponent().getClassName());
		// The editor is rebuilt from the intent the player started. Both frames survive, and it
		// shows the blank frame 2.
		EditAct edit2 = Robolectric.buildActivity(EditAct.class, back).setup().get();
		idle(2000);
		assertEquals(2, Global.get().max_anims);
		assertEquals(0, painted(edit2.edit_view.bitmap));
	}

	@Test
	public void playerOpenedAfterAFrameSwitchKeepsEachFramesPicture() throws Exception {
		EditAct edit = startEditor();
		int black = FilesTest.swatch(edit, 2);
		FilesTest.dot(edit, 1, 1);
		FilesTest.click(edit, R.id.but_add_frame);
		FilesTest.dot(edit, 2, 2);
		edit.but_anim[0].performClick();
		idle(300);
		tap(R.id.text_ok); // the undo history goes

		edit.startActivity(new Intent(edit, PlayAct.class));
		PlayAct play = Robolectric.buildActivity(PlayAct.class, shadowOf(edit).getNextStartedActivity()).setup().get();
		idle(1000);
		// Frame 0's temp file holds only its own dot. The player gets each frame's picture, not
		// whatever the canvas held at the switch.
		assertEquals(black, FilesTest.read(Global.get().getTempFile("bitmap0000")).getPixel(1, 1));
		assertEquals(0, FilesTest.read(Global.get().getTempFile("bitmap0000")).getPixel(2, 2));
		assertEquals(black, play.frames[0].getPixel(1, 1));
		assertEquals(black, play.frames[1].getPixel(2, 2));
		assertEquals(0, play.frames[1].getPixel(1, 1));
	}

	/** Opens the player from the editor as the host does. */
	static PlayAct player(EditAct edit) {
		edit.startActivity(new Intent(edit, PlayAct.class));
		PlayAct play = Robolectric.buildActivity(PlayAct.class, shadowOf(edit).getNextStartedActivity()).setup().get();
		idle(1000);
		return play;
	}

	/** Two fingers on the player, 200 px apart, brought to the given distance and lifted. */
	static void pinch(PlayView v, int x, int y, float to) {
		v.dispatchTouchEvent(DrawingTest.event(MotionEvent.ACTION_POINTER_DOWN, x, y, x + 200, y));
		v.dispatchTouchEvent(DrawingTest.event(MotionEvent.ACTION_MOVE, x, y, x + to, y));
		v.dispatchTouchEvent(DrawingTest.event(MotionEvent.ACTION_UP, x, y));
		idle(300);
	}

	@Test
	public void removingAFrameKeepsEachPreviewWithItsFrame() throws Exception {
		EditAct edit = startEditor();
		LayersTest.dot(edit, 1, 1, 1);
		LayersTest.click(edit, R.id.but_add_frame);
		LayersTest.dot(edit, 2, 2, 2);
		LayersTest.click(edit, R.id.but_add_frame);
		PlayAct play = player(edit);
		// The previews are kept by reference so that assertSame proves they were moved, not
		// redrawn.
		Bitmap second = Global.get().btm_anim[1], third = Global.get().btm_anim[2];
		assertNotNull(second);
		// the first frame goes; the previews of the other two move up by one
		play.but_anim[0].performClick();
		idle(300);
		play.findViewById(R.id.but_delete).performClick();
		idle(300);
		tap(R.id.text_ok);
		assertEquals(2, Global.get().max_anims);
		assertSame(second, Global.get().btm_anim[0]);
		assertSame(third, Global.get().btm_anim[1]);
	}

	@Test
	public void pinchBelowOneEndsOnAWholeScale() throws Exception {
		PlayView v = player(startEditor()).play_view;
		// a pinch that ends at 0.9 of the picture's size snaps to 1:1
		pinch(v, 100, 200, 200 * 0.9f / v.targetScale);
		assertEquals(1f, v.targetScale, 0f);
	}

	@Test
	public void pinchPastTheSmallestScaleKeepsThePixelUnderTheFinger() throws Exception {
		EditAct edit = startEditor();
		// a long strip, wider than the screen even at the smallest scale, 0.2
		Global.get().image_width = 3000;
		Global.get().image_height = 40;
		LoadBar.create(7);
		idle(1000);
		PlayView v = player(edit).play_view;
		while (v.targetScale < 1) v.scaleUp();
		// At scale 1, the finger at x 100 sits over pixel 1400 + 100 = 1500.
		v.targetX = 1400;
		// pixel 1500 is under the finger; the fingers close to a hundredth, the scale stops at 0.2
		pinch(v, 100, 200, 2);
		assertEquals(0.2f, v.targetScale, 0.001f);
		assertEquals(1500, (v.targetX + 100) / v.targetScale, 10);
	}
}
