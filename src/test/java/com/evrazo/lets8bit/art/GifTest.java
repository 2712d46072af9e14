package com.evrazo.lets8bit.art;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

/** Issue 3: GIF export and open, and the rules of GifDecoder and GifEncoder they rest on. */
public class GifTest extends AppCase {

	static final int R_ = 0xFFFF0000, G_ = 0xFF00FF00, B_ = 0xFF0000FF, K_ = 0xFF000000;

	/**
	 * A GIF89a made by hand, so the decoder is tested on bytes the app's encoder did not make. The
	 * image data is LZW with 8-bit codes written one per pixel and a clear code before the code size
	 * would grow, which every GIF reader accepts.
	 */
	static final class GifBytes {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();

		GifBytes(int w, int h, int... global) {
			out.writeBytes("GIF89a".getBytes(StandardCharsets.US_ASCII));
			u16(w);
			u16(h);
			out.write(global.length > 0 ? 0x80 | bits(global.length) - 1 : 0);
			out.write(0);
			out.write(0);
			table(global);
		}

		/** A frame at (x, y) of w x h; dispose -1 writes no graphic control block, trans -1 no transparent index. */
		GifBytes frame(int x, int y, int w, int h, int dispose, int trans, boolean interlace, int[] local, int... index) {
			if (dispose >= 0) {
				out.write(0x21);
				out.write(0xF9);
				out.write(4);
				out.write(dispose << 2 | (trans >= 0 ? 1 : 0));
				u16(10);
				out.write(Math.max(trans, 0));
				out.write(0);
			}
			out.write(0x2C);
			u16(x);
			u16(y);
			u16(w);
			u16(h);
			out.write((local != null ? 0x80 | bits(local.length) - 1 : 0) | (interlace ? 0x40 : 0));
			if (local != null) table(local);
			out.write(8);
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			int acc = 0, n = 0;
			for (int i = 0; i <= index.length; i++) {
				int[] codes = i == index.length ? new int[]{257} : i % 254 == 0 ? new int[]{256, index[i]} : new int[]{index[i]};
				for (int code : codes) {
					acc |= code << n;
					for (n += 9; n >= 8; n -= 8, acc >>>= 8) data.write(acc & 0xFF);
				}
			}
			if (n > 0) data.write(acc);
			byte[] b = data.toByteArray();
			for (int i = 0; i < b.length; i += 255) {
				out.write(Math.min(255, b.length - i));
				out.write(b, i, Math.min(255, b.length - i));
			}
			out.write(0);
			return this;
		}

		byte[] end() {
			out.write(0x3B);
			return out.toByteArray();
		}

		File to(File f) throws IOException {
			Files.write(f.toPath(), end());
			return f;
		}

		private static int bits(int colours) {
			int b = 1;
			while (1 << b < colours) b++;
			return b;
		}

		private void table(int[] colours) {
			if (colours.length == 0) return;
			for (int i = 0; i < 1 << bits(colours.length); i++) {
				int c = i < colours.length ? colours[i] : 0;
				out.write(c >> 16 & 0xFF);
				out.write(c >> 8 & 0xFF);
				out.write(c & 0xFF);
			}
		}

		private void u16(int v) {
			out.write(v & 0xFF);
			out.write(v >> 8 & 0xFF);
		}
	}

	static GifDecoder decode(byte[] b) {
		GifDecoder d = new GifDecoder();
		assertEquals(0, d.read(new ByteArrayInputStream(b)));
		return d;
	}

	static int[] row(Bitmap b, int y) {
		int[] out = new int[b.getWidth()];
		b.getPixels(out, 0, b.getWidth(), 0, y, b.getWidth(), 1);
		return out;
	}

	/** A two-frame project: a black dot at (1,1) in frame 1, a red dot at (2,2) in frame 2, which lasts twice as long. */
	static void twoFrames(EditAct edit) {
		FilesTest.swatch(edit, 2);
		FilesTest.dot(edit, 1, 1);
		FilesTest.click(edit, R.id.but_add_frame);
		FilesTest.swatch(edit, 4);
		FilesTest.dot(edit, 2, 2);
		Global.get().anim_rate[1] = 20;
	}

	/** FileBar "save all" opens GifSaveBar. */
	static void gifSaveBar(EditAct edit, String name) throws Exception {
		FilesTest.click(edit, R.id.but_load);
		tap(R.id.text_save_all);
		type(R.id.edit_name, name);
	}

	@Test
	public void gifExportedWithFramesScaleDelaysAndLoop() throws Exception {
		EditAct edit = startEditor();
		twoFrames(edit);
		gifSaveBar(edit, "Anim");
		FilesTest.seek(R.id.seek_scale, 1); // 2x
		FilesTest.seek(R.id.seek_speed, 13); // 5 frames per second
		tap(R.id.text_inter); // share
		FilesTest.ok();
		assertEquals("/external_files/Draw Pixel Art/Anim.gif", FilesTest.shared(edit).getPath());
		File f = FilesTest.anim("Anim.gif");
		byte[] bytes = Files.readAllBytes(f.toPath());
		GifDecoder d = decode(bytes);
		assertEquals(2, d.frameCount);
		assertEquals(64, d.width);
		assertEquals(64, d.height);
		assertEquals(200, d.getDelay(0));
		assertEquals(400, d.getDelay(1));
		Bitmap f0 = d.getFrame(0), f1 = d.getFrame(1);
		assertEquals(K_, f0.getPixel(2, 2));
		assertEquals(K_, f0.getPixel(3, 3));
		assertEquals(0, f0.getPixel(0, 0)); // transparent
		assertEquals(0xFFFF0000, f1.getPixel(4, 4));
		assertEquals(0, f1.getPixel(2, 2)); // frame 1 is cleared first
		assertTrue(new String(bytes, StandardCharsets.ISO_8859_1).contains("NETSCAPE2.0\u0003\u0001\u0000\u0000")); // loops for ever
		// Another reader sees the same first image.
		Bitmap other = BitmapFactory.decodeFile(f.getPath());
		assertEquals(64, other.getWidth());
		assertEquals(K_, other.getPixel(2, 2));
		assertEquals(0, Color.alpha(other.getPixel(0, 0)));

		// The same name again asks before replacing the file.
		FilesTest.click(edit, R.id.but_add_frame);
		gifSaveBar(edit, "Anim");
		FilesTest.ok();
		assertEquals(String.format(edit.getString(R.string.error_08), f.getAbsolutePath()), title());
		assertEquals(2, decode(Files.readAllBytes(f.toPath())).frameCount);
		FilesTest.ok();
		assertEquals(3, decode(Files.readAllBytes(f.toPath())).frameCount);
	}

	@Test
	public void gifWithoutTransparencyHasBackgroundColourAndGrid() throws Exception {
		EditAct edit = startEditor();
		FilesTest.swatch(edit, 2);
		FilesTest.dot(edit, 1, 1);
		gifSaveBar(edit, "Back");
		tap(R.id.text_alpha); // transparency off: background colour
		tap(R.id.text_secname); // near black -> gray
		assertEquals(Color.GRAY, Global.get().GIF_ALPHA_COLOR);
		FilesTest.seek(R.id.seek_scale, 2); // 3x
		tap(R.id.text_grid);
		FilesTest.ok();
		Bitmap f0 = decode(Files.readAllBytes(FilesTest.anim("Back.gif").toPath())).getFrame(0);
		assertEquals(96, f0.getWidth());
		assertEquals(Color.GRAY, f0.getPixel(1, 1));
		assertEquals(Color.GRAY, f0.getPixel(95, 95));
		assertEquals(K_, f0.getPixel(4, 4));
		assertEquals(Color.GRAY, f0.getPixel(3, 4)); // grid line
	}

	@Test
	public void gifOpenedAsProject() throws Exception {
		EditAct edit = startEditor();
		twoFrames(edit);
		gifSaveBar(edit, "Anim");
		FilesTest.seek(R.id.seek_scale, 0); // 1x
		FilesTest.ok();
		FilesTest.click(edit, R.id.but_load);
		tap(R.id.text_new);
		tap(R.id.text_ok); // save the changes first
		FilesTest.ok();
		assertEquals(1, Global.get().max_anims);

		FilesTest.browse(edit, FilesTest.anim("Anim.gif"));
		tap(R.id.text_go);
		idle(1000);
		Global g = Global.get();
		assertEquals("Anim.gif", g.file_name[0]);
		assertEquals(2, g.max_anims);
		assertEquals(1, g.max_layers);
		assertEquals(32, g.image_width);
		assertEquals(32, edit.edit_view.bitmap.getWidth());
		Bitmap[] frames = g.getFrames();
		assertEquals(K_, frames[0].getPixel(1, 1));
		assertEquals(0, frames[0].getPixel(2, 2));
		assertEquals(R_, frames[1].getPixel(2, 2));
		assertEquals(0, frames[1].getPixel(1, 1));
		assertEquals(100, g.animation_speed); // 100 ms a frame: 10 frames per second
		assertEquals(10, g.anim_rate[0]);
		assertEquals(20, g.anim_rate[1]);

		// A GIF of one image opens as a single frame.
		File one = new GifBytes(3, 2, R_, G_).frame(0, 0, 3, 2, -1, -1, false, null, 0, 1, 0, 1, 0, 1).to(FilesTest.anim("one.gif"));
		FilesTest.browse(edit, one);
		tap(R.id.text_go);
		idle(1000);
		assertEquals("one.gif", g.file_name[0]);
		assertEquals(1, g.max_anims);
		assertEquals(3, edit.edit_view.bitmap.getWidth());
		assertEquals(G_, edit.edit_view.bitmap.getPixel(1, 0));
		assertEquals(R_, edit.edit_view.bitmap.getPixel(1, 1));
	}

	@Test
	public void gifFramesAddedToProject() throws Exception {
		EditAct edit = startEditor();
		FilesTest.swatch(edit, 2);
		FilesTest.dot(edit, 1, 1);
		int[] a = new int[32 * 32], b = new int[32 * 32];
		b[33] = 1;
		File f = new GifBytes(32, 32, R_, G_).frame(0, 0, 32, 32, 1, -1, false, null, a).frame(0, 0, 32, 32, 1, -1, false, null, b).to(FilesTest.sd("two.gif"));
		FilesTest.browse(edit, f);
		tap(R.id.text_add2);
		FilesTest.ok();
		Bitmap[] frames = Global.get().getFrames();
		assertEquals(3, Global.get().max_anims);
		assertEquals(K_, frames[0].getPixel(1, 1));
		assertEquals(R_, frames[1].getPixel(1, 1));
		assertEquals(G_, frames[2].getPixel(1, 1));
		assertEquals(R_, frames[2].getPixel(0, 0));
	}

	@Test
	public void transparencyWithDisposal() {
		GifDecoder d = decode(new GifBytes(4, 1, R_, G_, B_, K_)
				.frame(0, 0, 4, 1, 1, -1, false, null, 0, 0, 0, 0) // kept
				.frame(1, 0, 2, 1, 2, 3, false, null, 3, 1) // index 3 transparent, then cleared
				.frame(0, 0, 1, 1, 3, -1, false, null, 2) // then the previous image is restored
				.frame(3, 0, 1, 1, 0, -1, false, null, 1).end());
		assertEquals(4, d.frameCount);
		assertEquals(100, d.getDelay(3));
		assertArrayEquals(new int[]{R_, R_, R_, R_}, row(d.getFrame(0), 0));
		assertArrayEquals(new int[]{R_, R_, G_, R_}, row(d.getFrame(1), 0));
		assertArrayEquals(new int[]{B_, 0, 0, R_}, row(d.getFrame(2), 0));
		assertArrayEquals(new int[]{R_, 0, 0, G_}, row(d.getFrame(3), 0));
		assertArrayEquals(new int[]{R_, R_, G_, R_}, row(d.getFrame(1), 0)); // asked again, out of order
	}

	@Test
	public void interlacedRows() {
		int[] colours = new int[8];
		for (int i = 0; i < 8; i++) colours[i] = 0xFF000000 | i * 0x202020;
		// The rows are stored in the order of the four passes: 0, 4, 2, 6, 1, 3, 5, 7.
		Bitmap b = decode(new GifBytes(2, 8, colours).frame(0, 0, 2, 8, -1, -1, true, null,
				0, 0, 4, 4, 2, 2, 6, 6, 1, 1, 3, 3, 5, 5, 7, 7).end()).getFrame(0);
		for (int y = 0; y < 8; y++) assertArrayEquals(new int[]{colours[y], colours[y]}, row(b, y));
	}

	@Test
	public void localColourTable() {
		GifDecoder d = decode(new GifBytes(2, 1, R_, G_)
				.frame(0, 0, 2, 1, 1, -1, false, new int[]{B_, K_}, 1, 0)
				.frame(1, 0, 1, 1, 1, -1, false, null, 1).end());
		assertArrayEquals(new int[]{K_, B_}, row(d.getFrame(0), 0));
		assertArrayEquals(new int[]{K_, G_}, row(d.getFrame(1), 0)); // the next frame uses the global table
	}

	@Test
	public void streamsThatAreNotGifs() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		InputStream broken = new InputStream() {
			public int read() throws IOException {
				throw new IOException("gone");
			}
		};
		for (InputStream in : new InputStream[]{new ByteArrayInputStream(png.toByteArray()), new ByteArrayInputStream("GIF89a".getBytes()),
				new ByteArrayInputStream(new GifBytes(2, 2, R_).end()), new ByteArrayInputStream(new byte[0]), broken}) {
			GifDecoder d = new GifDecoder();
			assertNotEquals(0, d.read(in));
			assertEquals(0, d.frameCount);
			assertNull(d.getFrame(0));
		}
	}

	static byte[] encode(Bitmap b, int transparent) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		GifEncoder e = new GifEncoder();
		e.setRepeat(0);
		e.setDelay(50);
		if (transparent != 0) e.setTransparent(transparent);
		e.start(out);
		e.addFrame(b);
		e.finish();
		return out.toByteArray();
	}

	@Test
	public void encoderKeepsUpTo256ColoursAndReducesMore() {
		// 256 colours are kept exactly, as the app's decoder and another reader see them.
		Bitmap exact = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
		for (int i = 0; i < 256; i++) exact.setPixel(i % 16, i / 16, 0xFF000000 | i << 16 | (255 - i) << 8 | i * 7 & 0xFF);
		byte[] bytes = encode(exact, 0);
		GifDecoder d = decode(bytes);
		assertEquals(50, d.getDelay(0));
		Bitmap mine = d.getFrame(0), other = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		for (int y = 0; y < 16; y++) {
			assertArrayEquals(row(exact, y), row(mine, y));
			assertArrayEquals(row(exact, y), row(other, y));
		}
		// Random colours are reduced to 256 near ones; the codes fill the LZW table several times.
		Random random = new Random(1);
		Bitmap many = Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888);
		for (int y = 0; y < 128; y++)
			for (int x = 0; x < 128; x++) many.setPixel(x, y, 0xFF000000 | random.nextInt(0x1000000));
		many.setPixel(0, 0, 0); // fully transparent
		many.setPixel(1, 0, 0xFF0A0000); // the transparent colour
		bytes = encode(many, 0xFF0A0000);
		mine = decode(bytes).getFrame(0);
		other = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		assertEquals(0, mine.getPixel(0, 0));
		assertEquals(0, mine.getPixel(1, 0));
		Set<Integer> colours = new HashSet<>();
		for (int y = 0; y < 128; y++) {
			assertArrayEquals(row(other, y), row(mine, y));
			for (int x = y == 0 ? 2 : 0; x < 128; x++) {
				int c = mine.getPixel(x, y), o = many.getPixel(x, y);
				colours.add(c);
				assertTrue(Math.abs(Color.red(c) - Color.red(o)) + Math.abs(Color.green(c) - Color.green(o)) + Math.abs(Color.blue(c) - Color.blue(o)) < 200);
			}
		}
		assertTrue(colours.size() <= 255);
		assertTrue(colours.size() > 200);
	}

	@Test
	public void gifWithZeroDelaysOpensAsProject() throws Exception {
		EditAct edit = startEditor();
		// Frames without a graphic control block have a delay of 0.
		File f = new GifBytes(2, 2, R_, G_).frame(0, 0, 2, 2, -1, -1, false, null, 0, 0, 0, 0)
				.frame(0, 0, 2, 2, -1, -1, false, null, 0, 1, 0, 0).to(FilesTest.sd("zero.gif"));
		FilesTest.browse(edit, f);
		tap(R.id.text_go);
		idle(1000);
		Global g = Global.get();
		assertEquals("zero.gif", g.file_name[0]);
		assertEquals(2, g.max_anims);
		assertEquals(G_, g.getFrames()[1].getPixel(1, 0));
		assertEquals(g.MAX_FPS * 10, g.animation_speed); // no wait between frames: the fastest speed
		assertEquals(10, g.anim_rate[1]);
	}
}
