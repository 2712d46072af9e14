package com.evrazo.lets8bit.art;

import static com.evrazo.lets8bit.art.LayersTest.BLACK;
import static com.evrazo.lets8bit.art.LayersTest.GREY;
import static com.evrazo.lets8bit.art.LayersTest.canvas;
import static com.evrazo.lets8bit.art.LayersTest.click;
import static com.evrazo.lets8bit.art.LayersTest.dot;
import static com.evrazo.lets8bit.art.LayersTest.drag;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;

/** Playing the animation in the editor: play buttons and keys, PlaybackBar, keys while playing. */
public class PlaybackTest extends AppCase {

	/** Two frames made by the app: grey (1,1) and black (2,2); frame 1 is selected. */
	EditAct twoFrames() throws Exception {
		EditAct edit = startEditor();
		dot(edit, 1, 1, 1);
		click(edit, R.id.but_add_frame);
		dot(edit, 2, 2, 2);
		return edit;
	}

	/** The frame the canvas shows while playing: 0 grey, 1 black. */
	static int shown(EditAct edit) {
		// Frame 0 has grey at (1,1) and frame 1 has nothing there, so this test comes first. -1
		// means neither dot is on the canvas.
		return canvas(edit, 1, 1) == GREY ? 0 : canvas(edit, 2, 2) == BLACK ? 1 : -1;
	}

	static boolean key(EditAct edit, int code) {
		// Only the down event's result is returned, showing whether the app used the key. The up
		// is sent so no key stays held.
		boolean used = edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		idle(10);
		return used;
	}

	@Test
	public void playShowsFramesAtTheirSpeedAndStops() throws Exception {
		EditAct edit = twoFrames();
		// Frame 1 lasts ten times as long as frame 0 (at 10 fps: 1 s and 0.1 s).
		edit.but_anim[1].performClick();
		idle(300);
		drag(R.id.seek_speed, 1f);
		FrameList.pw.dismiss();

		// Playing drops the undo history, so the app asks first.
		edit.findViewById(R.id.but_play).performClick();
		idle(10);
		assertEquals(edit.getString(R.string.clear_undos), title());
		// Confirming drops the undo history and starts playing.
		top().findViewById(R.id.text_ok).performClick();
		idle(10);
		assertTrue(edit.play_state);
		assertEquals(View.GONE, edit.findViewById(R.id.lay_tools).getVisibility());
		// The times at which the canvas changes frame: 1 -> 0 -> 1 -> 0.
		long[] change = new long[3];
		int seen = shown(edit), n = 0;
		assertEquals(1, seen);
		// Polls every 5 ms for at most 1000 rounds, about 5 s, so a stalled player fails on n
		// rather than hanging.
		for (int t = 0; n < 3 && t < 1000; t++) {
			idle(5);
			if (shown(edit) != seen) {
				seen = shown(edit);
				assertEquals(n % 2 == 0 ? 0 : 1, seen);
				change[n++] = SystemClock.uptimeMillis();
			}
		}
		assertEquals(3, n);
		// change[0] to change[1] is frame 0's 100 ms. change[1] to change[2] is frame 1's 1000 ms.
		// The 50 ms tolerance covers the 5 ms polling.
		assertEquals(100, change[1] - change[0], 50);
		assertEquals(1000, change[2] - change[1], 50);

		// Stop: the selected frame is back for editing.
		click(edit, R.id.but_play);
		assertFalse(edit.play_state);
		assertEquals(View.VISIBLE, edit.findViewById(R.id.lay_tools).getVisibility());
		assertEquals(1, Global.get().sel_anim);
		assertEquals(BLACK, canvas(edit, 2, 2));
		assertEquals(0, canvas(edit, 1, 1));
	}

	@Test
	public void playbackBarAndKeys() throws Exception {
		EditAct edit = twoFrames();
		// A third frame is added, so frames[2] exists for the check after 5 s.
		click(edit, R.id.but_add_frame);
		// Long press on play: PlaybackBar sets the slowest speed and interpolation.
		edit.findViewById(R.id.but_play).performLongClick();
		idle(300);
		drag(R.id.seek_speed, 0f);
		assertEquals(1, Global.get().animation_speed);
		assertTrue(((TextView) top().findViewById(R.id.text_speed)).getText().toString().startsWith("0.1 "));
		tap(R.id.text_inter);
		assertTrue(Global.get().conf_play_interpolation);
		// The second tap turns interpolation off again, so the canvas holds the frame's own
		// bitmap, which is compared by identity below.
		tap(R.id.text_inter);
		tap(R.id.text_ok);

		// ENTER plays: at 0.1 fps frame 2 is still shown after 5 s.
		assertTrue(key(edit, KeyEvent.KEYCODE_ENTER));
		assertTrue(edit.play_state);
		idle(5000);
		assertTrue(edit.edit_view.bitmap == edit.frames[2]);
		// Volume keys: speed (default), then zoom, then left to the system.
		key(edit, KeyEvent.KEYCODE_VOLUME_UP);
		assertEquals(2, Global.get().animation_speed);
		Global.get().conf_play_volume = 1;
		float scale = edit.edit_view.targetScale;
		key(edit, KeyEvent.KEYCODE_VOLUME_UP);
		assertTrue(edit.edit_view.targetScale > scale);
		Global.get().conf_play_volume = 2;
		// With conf_play_volume 2 the key is not consumed, and the speed stays 2.
		assertFalse(key(edit, KeyEvent.KEYCODE_VOLUME_UP));
		assertEquals(2, Global.get().animation_speed);
		// While playing the settings button opens PlaybackBar.
		edit.findViewById(R.id.but_conf).performClick();
		idle(300);
		assertTrue(top().findViewById(R.id.seek_speed) != null);
		tap(R.id.text_ok);

		// The media key stops, the second play button plays again.
		key(edit, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
		idle(300);
		assertFalse(edit.play_state);
		click(edit, R.id.but_play2);
		assertTrue(edit.play_state);
	}
}
