package com.evrazo.lets8bit.art;

import static com.evrazo.lets8bit.art.ColorTest.openPalette;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

/** Importing colours (ColorAddList), palette files (FileBar in ColorAct) and the palette formats Global reads. */
public class PaletteTest extends AppCase {

	static File write(String dir, String name, String text) throws Exception {
		File f = new File(dir, name);
		Files.write(f.toPath(), text.getBytes(StandardCharsets.ISO_8859_1));
		return f;
	}

	/** A .plt as the app writes it: "plt", then one byte per hex digit of each ARGB colour. */
	static File plt(String dir, String name, int... colors) throws Exception {
		StringBuilder b = new StringBuilder("plt");
		for (int c : colors) for (int i = 7; i >= 0; i--) b.append((char) ((c >>> (i * 4)) & 15));
		return write(dir, name, b.toString());
	}

	static File png(String dir, String name, int... colors) throws Exception {
		Bitmap b = Bitmap.createBitmap(colors.length, 1, Bitmap.Config.ARGB_8888);
		for (int i = 0; i < colors.length; i++) b.setPixel(i, 0, colors[i]);
		File f = new File(dir, name);
		try (FileOutputStream out = new FileOutputStream(f)) { b.compress(Bitmap.CompressFormat.PNG, 100, out); }
		return f;
	}

	/** Picks the file in the browser the activity started last, as a tap on its row does, and hands the result back. */
	static void pick(Activity act, File file) {
		ShadowActivity.IntentForResult started = shadowOf(act).getNextStartedActivityForResult();
		assertNotNull(started);
		ExplorerAct ex = Robolectric.buildActivity(ExplorerAct.class, started.intent).setup().get();
		idle(300);
		ex.pickFile(file);
		shadowOf(act).receiveResult(started.intent, shadowOf(ex).getResultCode(), shadowOf(ex).getResultIntent());
		idle(1000);
	}

	/** The colours of the palette from index from on. */
	static int[] colors(int from) {
		return Arrays.copyOfRange(Global.get().color, from, Global.get().max_colors);
	}

	static void click(Activity act, int id) {
		act.findViewById(id).performClick();
		idle(300);
	}

	/** Types a name into the NameBar on top and confirms it with the keyboard's Done key. */
	static void name(String name) throws Exception {
		EditText edit = top().findViewById(R.id.edit_name);
		edit.setText(name);
		edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
		idle(1000);
	}

	@Test
	public void importEachFormatFromBrowser() throws Exception {
		EditAct edit = startEditor();
		Global g = Global.get();
		ColorAct act = openPalette(edit);
		File[] files = {
				plt(g.COLOR_DIR, "a.plt", 0x80102030, 0xFF405060),
				write(g.COLOR_DIR, "b.pal", "JASC-PAL\r\n0100\r\n2\r\n17 18 19 \r\n20 21 22 \r\n"),
				write(g.COLOR_DIR, "c.gpl", "GIMP Palette\nName: c\n#Colors: 2\n 23  24  25\tone\n26 27 28\ttwo\n"),
				write(g.COLOR_DIR, "d.txt", ";paint.net Palette File\n;Colors: 2\n401D1E1F\nFF202122\n"),
				write(g.COLOR_DIR, "e.hex", "232425\n262728\n"),
				png(g.COLOR_DIR, "f.png", 0xFFC0A050, 0xFF5090C0)};
		int[][] expect = {{0x80102030, 0xFF405060}, {0xFF111213, 0xFF141516}, {0xFF171819, 0xFF1A1B1C},
				{0x401D1E1F, 0xFF202122}, {0xFF232425, 0xFF262728}, {0xFFC0A050, 0xFF5090C0}};
		for (int i = 0; i < files.length; i++) {
			int before = g.max_colors;
			click(act, R.id.but_add_colors);
			tap(R.id.text_browse);
			pick(act, files[i]);
			assertArrayEquals(files[i].getName(), expect[i], colors(before));
			assertEquals(files[i].getName(), g.max_colors, ((android.view.ViewGroup) act.but_color[0].getParent()).getChildCount());
		}
	}

	@Test
	public void extractFromProjectReferenceAndRecentPalettes() throws Exception {
		EditAct edit = startEditor();
		Global g = Global.get();
		// A reference image opened in the editor.
		File ref = png(g.ANIM_DIR, "ref.png", 0xFF0A0B0C, 0xFFF0E0D0);
		click(edit, R.id.but_load);
		tap(R.id.text_browse);
		pick(edit, ref);
		tap(R.id.text_reference);
		idle(1000);
		// A colour drawn on the canvas that the palette no longer holds.
		edit.but_color[1].performClick();
		idle(100);
		ColorTest.dot(edit, 3, 3);
		int drawn = g.color[1];
		ColorAct act = openPalette(edit);
		g.color[1] = 0xFF000001;

		int before = g.max_colors;
		click(act, R.id.but_add_colors);
		tap(R.id.text_extract);
		idle(1000);
		int[] got = colors(before);
		assertTrue(Arrays.toString(got), Arrays.stream(got).anyMatch(c -> c == drawn));

		before = g.max_colors;
		click(act, R.id.but_add_colors);
		tap(R.id.text_extract2);
		idle(1000);
		assertArrayEquals(new int[]{0xFF0A0B0C, 0xFFF0E0D0}, colors(before));

		// A palette imported once is listed among the recent palettes; with "delete duplicates"
		// on it adds nothing again, with it off it adds its colours a second time.
		before = g.max_colors;
		click(act, R.id.but_add_colors);
		tap(R.id.text_browse);
		pick(act, write(g.COLOR_DIR, "two.hex", "313233\n343536\n"));
		int after = g.max_colors;
		assertEquals(before + 2, after);
		click(act, R.id.but_add_colors);
		assertEquals(1, ColorAddList.last_files_num);
		tap(R.id.last_add + 1);
		idle(1000);
		assertEquals(after, g.max_colors);
		click(act, R.id.but_add_colors);
		tap(R.id.text_duplicate);
		assertFalse(g.conf_del_duplicate_colors);
		tap(R.id.last_add + 1);
		idle(1000);
		assertArrayEquals(new int[]{0xFF313233, 0xFF343536}, colors(after));
	}

	@Test
	public void eachFormatsParsingRules() throws Exception {
		startEditor();
		Global g = Global.get();
		String d = g.COLOR_DIR;
		// .plt keeps alpha; bytes after the last whole colour are ignored.
		assertTrue(g.loadPalette(write(d, "a.plt", "plt\u000f\u000f\u0001\u0002\u0003\u0004\u0005\u0006\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0001\u0007"), false));
		assertArrayEquals(new int[]{0xFF123456, 0x00000001}, colors(0));
		// JASC reads as many colours as its count says, opaque.
		assertTrue(g.loadPalette(write(d, "b.pal", "JASC-PAL\r\n0100\r\n2\r\n1 2 3\r\n4 5 6\r\n7 8 9\r\n"), false));
		assertArrayEquals(new int[]{0xFF010203, 0xFF040506}, colors(0));
		// GIMP skips the header up to "#Colors:" and the names after each colour.
		assertTrue(g.loadPalette(write(d, "c.gpl", "GIMP Palette\nName: x\nColumns: 4\n#Colors: 2\n1 2 3 red one\n4 5 6\n"), false));
		assertArrayEquals(new int[]{0xFF010203, 0xFF040506}, colors(0));
		// paint.net: ARGB hex after ";Colors:".
		assertTrue(g.loadPalette(write(d, "d.txt", ";paint.net\n;Colors: 2\n80010203\n00040506\n"), false));
		assertArrayEquals(new int[]{0x80010203, 0x00040506}, colors(0));
		// .hex: RRGGBB per token, made opaque.
		assertTrue(g.loadPalette(write(d, "e.hex", "010203 040506\n070809\n"), false));
		assertArrayEquals(new int[]{0xFF010203, 0xFF040506, 0xFF070809}, colors(0));
		// Images: fully transparent pixels are dropped and colours within 10 of a kept one merge.
		assertTrue(g.loadPalette(png(d, "f.png", 0xFF102030, 0, 0xFF192939, 0xFF1B2B3B, 0x80FFFFFF), false));
		assertArrayEquals(new int[]{0xFF102030, 0xFF1B2B3B, 0x80FFFFFF}, colors(0));

		// Adding with "delete duplicates" on skips the colours the palette already has.
		g.conf_del_duplicate_colors = true;
		g.max_colors = 2;
		g.color[0] = 0xFF010203;
		g.color[1] = 0xFF0A0B0C;
		assertTrue(g.loadPalette(write(d, "g.pal", "JASC-PAL\r\n0100\r\n3\r\n10 11 12\r\n1 2 3\r\n7 7 7\r\n"), true));
		assertArrayEquals(new int[]{0xFF010203, 0xFF0A0B0C, 0xFF070707}, colors(0));
		assertTrue(g.loadPalette(write(d, "h.hex", "0A0B0C 070707 080808 080808\n"), true));
		assertArrayEquals(new int[]{0xFF010203, 0xFF0A0B0C, 0xFF070707, 0xFF080808}, colors(0));
	}

	@Test
	public void saveReadBackOverwriteAndExport() throws Exception {
		EditAct edit = startEditor();
		Global g = Global.get();
		ColorAct act = openPalette(edit);
		g.max_colors = 3;
		g.color[0] = 0xFF010203;
		g.color[1] = 0x80040506;
		g.color[2] = 0x00070809;
		// Save: a new palette is named first, then written as .plt under the palettes folder.
		click(act, R.id.but_load);
		tap(R.id.text_save);
		name("mine");
		File mine = new File(g.COLOR_DIR, "mine.plt");
		assertEquals(String.format(act.getString(R.string.file_saved), mine.getAbsolutePath()), title());
		tap(R.id.text_ok);
		// Saving again writes at once; Save as under the same name asks before overwriting.
		g.color[0] = 0xFF0A0B0C;
		click(act, R.id.but_load);
		tap(R.id.text_save);
		tap(R.id.text_ok);
		g.color[2] = 0x000D0E0F;
		click(act, R.id.but_load);
		tap(R.id.text_save_as);
		name("mine");
		assertEquals(String.format(act.getString(R.string.error_08), mine.getAbsolutePath()), title());
		tap(R.id.text_ok);
		idle(1000);
		tap(R.id.text_ok);
		// Read back, the file gives the same colours.
		g.max_colors = 1;
		assertTrue(g.loadPalette(mine, false));
		assertArrayEquals(new int[]{0xFF0A0B0C, 0x80040506, 0x000D0E0F}, colors(0));

		// Export as JASC .pal, after the warning that alpha is lost; a second export asks to overwrite.
		click(act, R.id.but_load);
		tap(R.id.text_save_all);
		assertEquals(act.getString(R.string.pal_alpha), title());
		tap(R.id.text_ok);
		name("mine");
		File pal = new File(g.COLOR_DIR, "mine.pal");
		tap(R.id.text_ok);
		assertEquals("JASC-PAL\r\n0100\r\n3\r\n10 11 12 \r\n4 5 6 \r\n13 14 15 \r\n", new String(Files.readAllBytes(pal.toPath())));
		g.color[1] = 0xFF102030;
		click(act, R.id.but_load);
		tap(R.id.text_save_all);
		tap(R.id.text_ok);
		name("mine");
		assertEquals(String.format(act.getString(R.string.error_08), pal.getAbsolutePath()), title());
		tap(R.id.text_ok);
		idle(1000);
		assertTrue(g.loadPalette(pal, false));
		assertArrayEquals(new int[]{0xFF0A0B0C, 0xFF102030, 0xFF0D0E0F}, colors(0));
	}

	@Test
	public void savedPaletteStaysSavedAfterRestart() throws Exception {
		ColorAct act = openPalette(startEditor());
		Global g = Global.get();
		g.setColor(0xFF2468AC);
		click(act, R.id.but_load);
		tap(R.id.text_save);
		name("kept");
		tap(R.id.text_ok);
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(act);
		Global.finish();

		act = openPalette(startEditor());
		g = Global.get();
		assertEquals("kept.plt", g.color_name[0]);
		assertEquals(0xFF2468AC, g.getColor(-1));
		// The palette is known as saved, so Save writes its file at once.
		click(act, R.id.but_load);
		tap(R.id.text_save);
		assertEquals(String.format(act.getString(R.string.file_saved), new File(g.COLOR_DIR, "kept.plt").getAbsolutePath()), title());
	}

	@Test
	public void newOpenAndDefaultPalettes() throws Exception {
		EditAct edit = startEditor();
		Global g = Global.get();
		// The first start wrote the default palettes, each one a palette the app reads.
		assertEquals(g.COLOR_DEF.length, new File(g.DEF_COLOR_DIR).list().length);
		for (int i = 0; i < g.COLOR_DEF.length; i++) {
			assertTrue(g.loadPalette(g.getDefPalette(i), false));
			assertArrayEquals(g.DEF_PAL[i], colors(0));
		}
		g.loadPalette(g.getDefPalette(0), false);
		ColorAct act = openPalette(edit);
		// New palette: one white colour under a new name.
		click(act, R.id.but_load);
		tap(R.id.text_new);
		assertEquals("New.plt", g.color_name[0]);
		assertArrayEquals(new int[]{0xFFFFFFFF}, colors(0));
		assertEquals(1, ((android.view.ViewGroup) act.but_color[0].getParent()).getChildCount());
		// A default palette from the default folder, with the unsaved one saved first.
		act.text_color.performClick();
		idle(100);
		((EditText) top().findViewById(R.id.edit_color)).setText("FF112233");
		tap(R.id.text_ok);
		click(act, R.id.but_load);
		tap(R.id.text_def);
		pick(act, g.getDefPalette(3));
		assertEquals(act.getString(R.string.confirm_open_palette), title());
		tap(R.id.text_ok);
		idle(1000);
		assertEquals(g.COLOR_DEF[3], g.color_name[0]);
		assertArrayEquals(g.DEF_PAL[3], colors(0));
		File saved = new File(g.COLOR_DIR, "New.plt");
		// A recent palette from FileBar's list.
		click(act, R.id.but_load);
		int row = -1;
		for (int i = 1; i <= g.LAST_FILES; i++) if (saved.equals(g.getPalette(i))) row = i;
		top().findViewById(-243400704 + row).performClick();
		idle(1000);
		assertEquals("New.plt", g.color_name[0]);
		assertArrayEquals(new int[]{0xFF112233}, colors(0));
		// New again while the palette has unsaved changes: Save keeps them in its file.
		g.setColor(0xFF445566);
		click(act, R.id.but_load);
		tap(R.id.text_new);
		tap(R.id.text_ok);
		idle(1000);
		assertEquals("New 1.plt", g.color_name[0]);
		assertTrue(g.loadPalette(saved, false));
		assertArrayEquals(new int[]{0xFF445566}, colors(0));
	}

	@Test
	public void filesThatAreNoPalettes() throws Exception {
		EditAct edit = startEditor();
		Global g = Global.get();
		ColorAct act = openPalette(edit);
		int[] before = colors(0);
		Object[][] cases = {
				{write(g.COLOR_DIR, "bad.pal", "hello, no palette here\n"), R.string.error_25},
				{write(g.COLOR_DIR, "bad.plt", "PLT\u0001\u0002\u0003\u0004\u0005\u0006\u0007\u0008"), R.string.error_25},
				{write(g.COLOR_DIR, "bad.hex", "12345G\n"), R.string.invalid_palette},
				{write(g.COLOR_DIR, "bad.doc", "010203\n"), R.string.error_01}};
		for (Object[] c : cases) {
			File f = (File) c[0];
			click(act, R.id.but_add_colors);
			tap(R.id.text_browse);
			pick(act, f);
			assertEquals(f.getName(), act.getString((Integer) c[1]), title());
			tap(R.id.text_ok);
			assertArrayEquals(f.getName(), before, colors(0));
		}
		// a palette file that is gone by the time it is read (a recent row, a path handed in)
		File gone = new File(g.COLOR_DIR, "gone.plt");
		assertFalse(g.loadPalette(gone, false));
		assertEquals(String.format(act.getString(R.string.error_04), gone.getAbsolutePath()), title());
		tap(R.id.text_ok);
		assertArrayEquals(before, colors(0));
	}

	@Test
	public void recentPalettesFollowTheRecentFilesSetting() throws Exception {
		EditAct edit = startEditor();
		Global g = Global.get();
		ColorAct act = openPalette(edit);
		click(act, R.id.but_add_colors);
		tap(R.id.text_duplicate);
		ColorAddList.pw.dismiss();
		// Settings: recent files from 5 up to 10.
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(act);
		ConfigAct conf = Robolectric.buildActivity(ConfigAct.class).setup().get();
		idle(300);
		ListView list = conf.findViewById(R.id.list_confs);
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++)
			if ("LAST_FILES".equals(((Map<?, ?>) adapter.getItem(i)).get("var")))
				adapter.getView(i, null, list).findViewById(R.id.but_right).performClick();
		assertEquals(10, g.LAST_FILES);
		conf.findViewById(R.id.but_mode).performClick();
		idle(300);
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(act);
		for (int i = 1; i <= 7; i++) {
			click(act, R.id.but_add_colors);
			tap(R.id.text_browse);
			pick(act, write(g.COLOR_DIR, "p" + i + ".hex", "0102" + i + "0\n"));
		}
		click(act, R.id.but_add_colors);
		assertEquals(7, ColorAddList.last_files_num);
		int before = g.max_colors;
		tap(R.id.last_add + 7);
		idle(1000);
		assertArrayEquals(new int[]{0xFF010210}, colors(before));
	}

	@Test
	public void exportedPalFileIsTheRecentPalette() throws Exception {
		ColorAct act = openPalette(startEditor());
		Global g = Global.get();
		click(act, R.id.but_load);
		tap(R.id.text_save_all);
		tap(R.id.text_ok);
		name("export");
		tap(R.id.text_ok);
		assertEquals(new File(g.COLOR_DIR, "export.pal"), g.getPalette(1));
	}
}
