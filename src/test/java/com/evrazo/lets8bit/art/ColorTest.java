package com.evrazo.lets8bit.art;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.file.Files;

/** The colour strip of the editor, ColorBar and the palette editor ColorAct. */
public class ColorTest extends AppCase {

	/** Taps the palette editor button of the editor and brings up the ColorAct it starts. */
	static ColorAct openPalette(EditAct edit) {
		edit.findViewById(R.id.but_palette_editor).performClick();
		return startColorAct(edit);
	}

	/** Brings up the ColorAct the editor started last, pausing the editor as the system does. */
	static ColorAct startColorAct(EditAct edit) {
		Intent next = shadowOf(edit).getNextStartedActivity();
		assertEquals(ColorAct.class.getName(), next.getComponent().getClassName());
		// The editor is paused by hand because Robolectric does not pause it when another activity
		// starts; a later resume of the editor needs this matching pause.
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(edit);
		// setup() runs create, start and resume, and the idle lets work that ColorAct posts while
		// starting finish before the caller reads its views.
		ColorAct act = Robolectric.buildActivity(ColorAct.class, next).setup().get();
		idle(1000);
		return act;
	}

	static void touch(View v, int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		// A single-pointer event in the view's own coordinates; the view receives it directly, not
		// through the window.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
	}

	/** Touches canvas pixel (px, py) with one finger, down and up. */
	static void dot(EditAct edit, int px, int py) {
		EditView v = edit.edit_view;
		// This is the centre of the pixel on screen: scale it, then subtract the scroll. For
		// example, pixel 5 at targetScale 10 with targetX 0 gives x 55.
		float x = (px + 0.5f) * v.targetScale - v.targetX, y = (py + 0.5f) * v.targetScale - v.targetY;
		touch(v, MotionEvent.ACTION_DOWN, x, y);
		idle(50);
		// The pause between down and up keeps the two from arriving in the same instant, and the
		// pause after lets the editor finish the stroke before the bitmap is read.
		touch(v, MotionEvent.ACTION_UP, x, y);
		idle(300);
	}

	/** The colour a swatch shows in its middle. */
	static int swatch(Button but) {
		// Index 3 of getCompoundDrawables() is the bottom drawable, which holds the swatch. Its
		// middle pixel is read so that an edge of the drawable cannot change the result.
		Bitmap b = ((BitmapDrawable) but.getCompoundDrawables()[3]).getBitmap();
		return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
	}

	static void key(Activity act, int code) {
		// Only ACTION_DOWN is sent, so this only reaches handlers that act on the press.
		act.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		idle(100);
	}

	@Test
	public void stripSwatchPaintsAndColorBarChangesIt() throws Exception {
		EditAct edit = startEditor();
		Global g = Global.get();
		edit.but_color[2].performClick();
		idle(100);
		assertEquals(2, g.sel_color);
		dot(edit, 5, 5);
		assertEquals(g.color[2], edit.edit_view.bitmap.getPixel(5, 5));

		edit.but_color[2].performClick();
		idle(100);
		View bar = top();
		EditText hex = bar.findViewById(R.id.edit_color), green = bar.findViewById(R.id.edit_g);
		hex.setText("FF123456");
		// The field with focus drives the others: once green has focus, writing 200 (0xC8)
		// rewrites the hex from FF123456 to FF12C856.
		green.requestFocus();
		green.setText("200");
		assertEquals("FF12C856", hex.getText().toString());
		SeekBar blue = bar.findViewById(R.id.seek_b);
		// This is the middle of the track between the paddings. There the blue progress reads 128
		// (0x80), so the hex becomes FF12C880.
		float x = blue.getPaddingLeft() + (blue.getWidth() - blue.getPaddingLeft() - blue.getPaddingRight()) / 2f;
		touch(blue, MotionEvent.ACTION_DOWN, x, blue.getHeight() / 2f);
		touch(blue, MotionEvent.ACTION_UP, x, blue.getHeight() / 2f);
		assertEquals("FF12C880", hex.getText().toString());
		assertEquals("128", ((EditText) bar.findViewById(R.id.edit_b)).getText().toString());
		tap(R.id.text_ok);

		assertEquals(0xFF12C880, g.color[2]);
		assertEquals(0xFF12C880, swatch(edit.but_color[2]));
		dot(edit, 7, 7);
		assertEquals(0xFF12C880, edit.edit_view.bitmap.getPixel(7, 7));
	}

	@Test
	public void colorBarRules() throws Exception {
		EditAct edit = startEditor();
		Global g = Global.get();
		int old = g.color[0];
		edit.but_color[0].performClick();
		idle(100);
		View bar = top();
		EditText hex = bar.findViewById(R.id.edit_color), hue = bar.findViewById(R.id.edit_h);
		// HSV fields drive the colour; values above the maximum are capped.
		hue.requestFocus();
		hue.setText("120");
		((EditText) bar.findViewById(R.id.edit_s)).setText("100");
		((EditText) bar.findViewById(R.id.edit_v)).setText("999");
		// The value 999 is capped at 100. Hue 120 with full saturation and value is pure green,
		// FF00FF00.
		assertEquals("100", ((EditText) bar.findViewById(R.id.edit_v)).getText().toString());
		assertEquals("FF00FF00", hex.getText().toString());
		// Fewer than eight digits are only padded, and the bar stays open.
		hex.requestFocus();
		hex.setText("FF");
		bar.findViewById(R.id.text_ok).performClick();
		idle(100);
		// "FF" is padded on the left with zeros to eight digits, and the OK press that padded it
		// does not close the bar.
		assertEquals("000000FF", hex.getText().toString());
		assertEquals(bar, top());
		// Text that is no hex number gives the code's error.
		hex.setText("XYZ12345");
		bar.findViewById(R.id.text_ok).performClick();
		idle(100);
		assertEquals(edit.getString(R.string.error_14), title());
		tap(R.id.text_ok);
		// Closing without OK leaves the palette as it was.
		bar.getRootView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		bar.getRootView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idle(100);
		assertFalse(ColorBar.pw.isShowing());
		assertEquals(old, g.color[0]);
	}

	@Test
	public void paletteEditorEditsSelectedColour() throws Exception {
		EditAct edit = startEditor();
		Global g = Global.get();
		// The editor opens ColorAct from a long press on a swatch and from the action list too.
		edit.but_color[1].performLongClick();
		// getNextStartedActivity removes the intent it returns. The second check therefore sees
		// only the intent from the action list, and openPalette later finds the intent of its own
		// click.
		assertEquals(ColorAct.class.getName(), shadowOf(edit).getNextStartedActivity().getComponent().getClassName());
		edit.findViewById(R.id.but_conf).performClick();
		idle(100);
		tap(R.id.text_color);
		assertEquals(ColorAct.class.getName(), shadowOf(edit).getNextStartedActivity().getComponent().getClassName());

		ColorAct act = openPalette(edit);
		act.but_color[3].performClick();
		idle(100);
		assertEquals(3, g.sel_color);
		int before = g.color[3];
		// A touch on the colour field gives the selected colour the colour under the finger.
		ColorView cv = act.color_view;
		// The colour field begins at image_offset, so this point is the middle of the field and
		// not of the whole view.
		float x = cv.image_offset + cv.image_width / 2f, y = cv.image_height / 2f;
		touch(cv, MotionEvent.ACTION_DOWN, x, y);
		touch(cv, MotionEvent.ACTION_UP, x, y);
		idle(100);
		int picked = g.color[3];
		assertTrue(picked != before);
		assertEquals(cv.getColor(), picked);
		assertEquals(picked, swatch(act.but_color[3]));
		// Undo gives the previous colour back, a second press the edited one again.
		act.findViewById(R.id.but_undo).performClick();
		idle(100);
		assertEquals(before, g.color[3]);
		act.findViewById(R.id.but_undo).performClick();
		idle(100);
		assertEquals(picked, g.color[3]);
		// The hex label opens ColorBar on the selected colour.
		act.text_color.performClick();
		idle(100);
		EditText hex = top().findViewById(R.id.edit_color);
		hex.setText("80112233");
		tap(R.id.text_ok);
		// Alpha 0x80 survives the round trip, and the label shows the same eight digits with a
		// leading '#'.
		assertEquals(0x80112233, g.color[3]);
		assertEquals("#80112233", act.text_color.getText().toString());
		// The mode button switches the colour model but keeps the colour.
		byte mode = g.mode_color;
		act.findViewById(R.id.but_conf).performClick();
		idle(100);
		assertTrue(mode != g.mode_color);
		assertEquals(0x80112233, g.color[3]);
	}

	@Test
	public void paletteEditorKeys() throws Exception {
		EditAct edit = startEditor();
		Global g = Global.get();
		ColorAct act = openPalette(edit);
		// conf_color_volume 1: the keys step through the swatches, wrapping at the ends.
		g.conf_color_volume = 1;
		key(act, KeyEvent.KEYCODE_DPAD_LEFT);
		// From swatch 0, left wraps to the last swatch; from the last swatch, volume up wraps back
		// to 0.
		assertEquals(g.max_colors - 1, g.sel_color);
		key(act, KeyEvent.KEYCODE_VOLUME_UP);
		assertEquals(0, g.sel_color);
		// conf_color_volume 0: they move the marker of the panel last touched, changing the colour.
		g.conf_color_volume = 0;
		touch(act.color_view, MotionEvent.ACTION_DOWN, 1, act.color_view.image_height / 2f);
		touch(act.color_view, MotionEvent.ACTION_UP, 1, act.color_view.image_height / 2f);
		int half = g.color[0];
		key(act, KeyEvent.KEYCODE_VOLUME_UP);
		// The unsigned shift keeps the alpha byte as 0 to 255, so an alpha of 0xFF compares as 255
		// and not as -1.
		assertTrue(g.color[0] >>> 24 > half >>> 24);
		// conf_color_volume 2: the keys are left to the system.
		g.conf_color_volume = 2;
		// false means the activity did not consume the key, so the system handles the volume.
		assertFalse(act.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		// MENU switches the colour model, ESC closes the editor.
		byte mode = g.mode_color;
		key(act, KeyEvent.KEYCODE_MENU);
		assertTrue(mode != g.mode_color);
		key(act, KeyEvent.KEYCODE_ESCAPE);
		assertTrue(act.isFinishing());
	}

	@Test
	public void addMoveInvertDeleteColours() throws Exception {
		EditAct edit = startEditor();
		Global g = Global.get();
		ColorAct act = openPalette(edit);
		// The first five colours are saved before the palette is cut to five; posting buildColor
		// rebuilds the strip to the new count.
		int[] c = {g.color[0], g.color[1], g.color[2], g.color[3], g.color[4]};
		g.max_colors = 5;
		act.mHandler.post(act.buildColor);
		idle(300);
		// Add duplicates the selected colour at the end and selects it.
		act.but_color[1].performClick();
		idle(100);
		act.findViewById(R.id.but_palette_editor).performClick();
		idle(300);
		assertEquals(6, g.max_colors);
		// With five colours, the copy goes to index 5 and becomes the selected colour.
		assertEquals(5, g.sel_color);
		assertEquals(c[1], g.color[5]);
		assertEquals(6, ((android.view.ViewGroup) act.but_color[0].getParent()).getChildCount());
		// A long press starts manage mode; colour 3 is moved behind colour 4.
		act.but_color[0].performLongClick();
		// The wait lets the strip finish switching into manage mode before the next clicks.
		idle(400);
		act.but_color[3].performClick();
		idle(100);
		act.findViewById(R.id.text_move).performClick();
		idle(100);
		act.but_color[4].performClick();
		idle(100);
		assertEquals(act.getString(R.string.move_colors), title());
		tap(R.id.text_ok);
		idle(300);
		assertEquals(c[4], g.color[3]);
		assertEquals(c[3], g.color[4]);
		// The moved colour stays selected; invert selects the other five, delete removes them.
		act.findViewById(R.id.text_invert).performClick();
		idle(100);
		// Six colours with one selected: invert leaves the other five selected.
		assertEquals(5, act.mg_number);
		act.findViewById(R.id.but_delete).performClick();
		idle(100);
		assertEquals(act.getString(R.string.remove_colors) + "\n" + act.getString(R.string.not_be_undone), title());
		tap(R.id.text_ok);
		idle(300);
		assertEquals(1, g.max_colors);
		// Only the moved colour c[3] survives the delete, and it moves down to index 0.
		assertEquals(c[3], g.color[0]);
		assertEquals(1, ((android.view.ViewGroup) act.but_color[0].getParent()).getChildCount());
	}

	@Test
	public void manageRules() throws Exception {
		EditAct edit = startEditor();
		Global g = Global.get();
		ColorAct act = openPalette(edit);
		// With two colours, "all selected" is reached with a single invert.
		g.max_colors = 2;
		act.mHandler.post(act.buildColor);
		idle(300);
		act.findViewById(R.id.but_manager).performClick();
		idle(400);
		act.findViewById(R.id.text_clear).performClick();
		idle(100);
		// Nothing selected: delete and move say so.
		act.findViewById(R.id.but_delete).performClick();
		idle(100);
		assertEquals(act.getString(R.string.error_21), title());
		tap(R.id.text_ok);
		act.findViewById(R.id.text_move).performClick();
		idle(100);
		assertEquals(act.getString(R.string.error_21), title());
		tap(R.id.text_ok);
		// All selected: neither may move nor delete every colour.
		act.findViewById(R.id.text_invert).performClick();
		idle(100);
		act.findViewById(R.id.text_move).performClick();
		idle(100);
		assertEquals(act.getString(R.string.error_31), title());
		tap(R.id.text_ok);
		act.findViewById(R.id.but_delete).performClick();
		idle(100);
		assertEquals(act.getString(R.string.error_30), title());
		tap(R.id.text_ok);
		// Outside manage mode delete removes the selected colour, but never the last one.
		act.findViewById(R.id.but_manager).performClick();
		idle(400);
		act.findViewById(R.id.but_delete).performClick();
		idle(100);
		tap(R.id.text_ok);
		idle(300);
		assertEquals(1, g.max_colors);
		act.findViewById(R.id.but_delete).performClick();
		idle(100);
		assertEquals(act.getString(R.string.error_30), title());
		assertEquals(1, g.max_colors);
	}

	@Test
	public void editorStripShowsEditedPalette() throws Exception {
		EditAct edit = startEditor();
		Global g = Global.get();
		ColorAct act = openPalette(edit);
		act.but_color[0].performClick();
		idle(100);
		act.findViewById(R.id.but_palette_editor).performClick();
		idle(300);
		int added = g.sel_color;
		act.text_color.performClick();
		idle(100);
		((EditText) top().findViewById(R.id.edit_color)).setText("FF0000AA");
		tap(R.id.text_ok);
		act.findViewById(R.id.but_mode).performClick();
		idle(100);
		assertTrue(act.isFinishing());
		// finish() does not drive the lifecycle here, so ColorAct is paused and the editor resumed
		// by hand; the editor's resume is what rebuilds its strip.
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(act);
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(edit);
		idle(1000);

		assertEquals(g.max_colors, edit.lay_sv_colors.getChildCount());
		assertEquals(0xFF0000AA, swatch(edit.but_color[added]));
		dot(edit, 1, 1);
		assertEquals(0xFF0000AA, edit.edit_view.bitmap.getPixel(1, 1));
	}

	@Test
	public void paletteFromAnotherAppOpensPaletteEditor() throws Exception {
		// A start before this one left the editor's working files behind.
		startEditor();
		Global.finish();
		File dir = new File(Environment.getExternalStorageDirectory(), "Download");
		dir.mkdirs();
		File file = new File(dir, "shared.gpl");
		// A GIMP palette of two entries. The colour "1 2 3" is read as opaque 0xFF010203, and "a"
		// and "b" are its names.
		Files.write(file.toPath(), "GIMP Palette\n#Colors: 2\n1 2 3 a\n4 5 6 b\n".getBytes());
		Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "application/octet-stream");
		EditAct edit = (EditAct) Start.launch(view, false);

		Intent next;
		do next = shadowOf(edit).getNextStartedActivity();
		while (next != null && !ColorAct.class.getName().equals(next.getComponent() == null ? null : next.getComponent().getClassName()));
		assertTrue(next != null);
		Global g = Global.get();
		assertEquals("shared.gpl", g.color_name[0]);
		assertEquals(2, g.max_colors);
		ColorAct act = Robolectric.buildActivity(ColorAct.class, next).setup().get();
		idle(1000);
		assertEquals(0xFF010203, swatch(act.but_color[0]));
		assertEquals(0xFF040506, swatch(act.but_color[1]));
	}

	@Test
	public void longPressOnLoadOpensOnlyTheBrowser() throws Exception {
		ColorAct act = openPalette(startEditor());
		View load = act.findViewById(R.id.but_load);
		touch(load, MotionEvent.ACTION_DOWN, 1, 1);
		// Holding for 1000 ms goes past the long-press timeout before the finger lifts.
		idle(1000);
		touch(load, MotionEvent.ACTION_UP, 1, 1);
		idle(300);
		assertEquals(ExplorerAct.class.getName(), shadowOf(act).getNextStartedActivityForResult().intent.getComponent().getClassName());
		// the file bar of a plain tap does not open as well
		assertEquals(act.getWindow().getDecorView(), top());
	}
}
