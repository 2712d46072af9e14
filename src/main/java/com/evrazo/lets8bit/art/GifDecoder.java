package com.evrazo.lets8bit.art;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Reads a GIF87a/GIF89a stream. read() only parses the blocks; each frame is decoded and composed
 * over the previous ones (offsets, transparency, disposal) when getFrame asks for it.
 */
public class GifDecoder {

	public static final int STATUS_OK = 0;
	public static final int STATUS_FORMAT_ERROR = 1;
	public static final int STATUS_OPEN_ERROR = 2;

	/** When set before read, only the frames are counted and the sizes read; no pixel data is kept. */
	public boolean read_only_index = false;
	public int frameCount, width, height;

	private static class Frame {
		int x, y, w, h, dispose, delay, trans = -1, codeSize;
		boolean interlace;
		int[] colors;
		byte[] data;
	}

	private final ArrayList<Frame> frames = new ArrayList<>();
	private byte[] buf;
	private int pos;
	private int[] screen, saved;
	private int last = -1;

	/** Returns STATUS_OK when the stream holds a GIF with at least one image, another status if not. */
	public int read(InputStream is) {
		frames.clear();
		frameCount = width = height = 0;
		screen = null;
		try {
			ByteArrayOutputStream all = new ByteArrayOutputStream();
			byte[] b = new byte[8192];
			for (int n; (n = is.read(b)) > 0; ) all.write(b, 0, n);
			buf = all.toByteArray();
		} catch (IOException | RuntimeException e) {
			return STATUS_OPEN_ERROR;
		}
		// Skips the six-byte signature; the logical screen descriptor (width, height, flags,
		// background index, aspect ratio) follows.
		pos = 6;
		// Thirteen bytes is the smallest header: six of signature and seven of screen descriptor.
		if (buf.length < 13 || !new String(buf, 0, 6).matches("GIF8[79]a")) return STATUS_FORMAT_ERROR;
		width = u16();
		height = u16();
		int packed = u8();
		// Skips the background colour index and the pixel aspect ratio, which are not used.
		pos += 2;
		// The low three bits give the table size as 2 << n: 0 gives 2 entries, 7 gives 256.
		int[] global = (packed & 0x80) != 0 ? colors(2 << (packed & 7)) : null;
		int dispose = 0, delay = 0, trans = -1;
		// Any other byte, the 0x3B trailer among them, ends the parse.
		while (pos < buf.length) {
			int code = u8();
			if (code == 0x21) {
				if (u8() == 0xF9) {
					// The end comes from the block's own size, so extra bytes in the extension are
					// skipped.
					int end = u8() + pos;
					packed = u8();
					dispose = (packed >> 2) & 7;
					delay = u16();
					trans = u8();
					// The low bit is the transparency flag; without it the index byte means
					// nothing.
					if ((packed & 1) == 0) trans = -1;
					pos = end;
				}
				// Skips the rest of a graphic control block, or the whole of any other extension.
				blocks(false);
			} else if (code == 0x2C) {
				Frame f = new Frame();
				f.x = u16();
				f.y = u16();
				f.w = u16();
				f.h = u16();
				packed = u8();
				f.interlace = (packed & 0x40) != 0;
				f.colors = (packed & 0x80) != 0 ? colors(2 << (packed & 7)) : global;
				f.dispose = dispose;
				f.delay = delay;
				f.trans = trans;
				f.codeSize = u8();
				f.data = blocks(!read_only_index);
				frames.add(f);
				// A graphic control extension applies only to the next image, so its values are
				// reset.
				dispose = delay = 0;
				trans = -1;
			} else break;
		}
		buf = null;
		frameCount = frames.size();
		return frameCount > 0 && width > 0 && height > 0 ? STATUS_OK : STATUS_FORMAT_ERROR;
	}

	/** Delay of frame n in milliseconds, or -1 if there is no such frame. */
	public int getDelay(int n) {
		// GIF delays are hundredths of a second: 7 gives 70 ms.
		return n >= 0 && n < frameCount ? frames.get(n).delay * 10 : -1;
	}

	/** Frame n as the whole logical screen, drawn as a viewer shows it, or null if there is no such frame. */
	public Bitmap getFrame(int n) {
		if (n < 0 || n >= frameCount) return null;
		// Composition only runs forward; an earlier frame starts again from an empty, transparent
		// screen.
		if (screen == null || n < last) {
			screen = new int[width * height];
			last = -1;
		}
		while (last < n) {
			if (last >= 0) {
				Frame p = frames.get(last);
				// The previous frame's disposal runs before the next frame draws: 2 clears its
				// rectangle to 0, 3 restores the screen saved before it.
				if (p.dispose == 2) {
					for (int y = p.y; y < Math.min(height, p.y + p.h); y++)
						for (int x = p.x; x < Math.min(width, p.x + p.w); x++) screen[y * width + x] = 0;
				} else if (p.dispose == 3 && saved != null) {
					screen = saved;
				}
			}
			Frame f = frames.get(++last);
			// The copy is taken before drawing, so disposal 3 can return to the screen as it was.
			saved = f.dispose == 3 ? screen.clone() : null;
			draw(f);
		}
		return Bitmap.createBitmap(screen, width, height, Bitmap.Config.ARGB_8888);
	}

	private void draw(Frame f) {
		// Frames read with read_only_index have no data, and frames with no colour table draw
		// nothing.
		if (f.data == null || f.colors == null || f.w == 0) return;
		byte[] pixels = new byte[f.w * f.h];
		int count = lzw(f, pixels);
		int[] lines = new int[f.h];
		int row = 0;
		if (f.interlace) {
			// Interlaced rows come in four passes: every 8th row from 0, every 8th from 4,
			// every 4th from 2, then every 2nd from 1.
			int[] start = {0, 4, 2, 1}, step = {8, 8, 4, 2};
			for (int pass = 0; pass < 4; pass++)
				for (int y = start[pass]; y < f.h; y += step[pass]) lines[row++] = y;
		} else for (; row < f.h; row++) lines[row] = row;
		for (int i = 0; i < count; i++) {
			int index = pixels[i] & 0xFF;
			// Pixels past the right or bottom edge of the screen are dropped.
			int x = f.x + i % f.w, y = f.y + lines[i / f.w];
			if (index != f.trans && x < width && y < height) screen[y * width + x] = f.colors[index];
		}
	}

	/** Decodes the frame's LZW data into pixels and returns how many pixels it held. */
	private static int lzw(Frame f, byte[] out) {
		int min = f.codeSize;
		// Only code sizes 1 to 11 are decoded, so clear + 2 stays within the 4096-entry table.
		if (min < 1 || min > 11) return 0;
		int clear = 1 << min, size = min + 1, avail = clear + 2, old = -1, first = 0;
		short[] prefix = new short[4096];
		byte[] suffix = new byte[4096], stack = new byte[4097];
		// Codes below clear stand for their own index.
		for (int i = 0; i < clear; i++) suffix[i] = (byte) i;
		int acc = 0, bits = 0, p = 0, o = 0;
		while (o < out.length) {
			while (bits < size) {
				if (p >= f.data.length) return o;
				// Codes are packed low bits first.
				acc |= (f.data[p++] & 0xFF) << bits;
				bits += 8;
			}
			int code = acc & ((1 << size) - 1);
			acc >>>= size;
			bits -= size;
			if (code == clear) {
				size = min + 1;
				avail = clear + 2;
				old = -1;
				continue;
			}
			if (code == clear + 1) break;
			if (old == -1) {
				out[o++] = suffix[code];
				old = first = code;
				continue;
			}
			int in = code, sp = 0;
			// A code not yet in the table is the previous string followed by that string's own
			// first pixel.
			if (code >= avail) {
				stack[sp++] = (byte) first;
				code = old;
			}
			// The bound keeps a long chain from overrunning the stack.
			while (code >= clear && sp < 4096) {
				stack[sp++] = suffix[code];
				code = prefix[code];
			}
			first = suffix[code] & 0xFF;
			stack[sp++] = (byte) first;
			// Once the table holds 4096 entries, no more are added until the next clear code.
			if (avail < 4096) {
				prefix[avail] = (short) old;
				suffix[avail++] = (byte) first;
				// The code width grows when the next code needs another bit, up to 12.
				if (avail == 1 << size && size < 12) size++;
			}
			old = in;
			while (sp > 0 && o < out.length) out[o++] = stack[--sp];
		}
		return o;
	}

	private int u8() {
		// Reading past the end gives 0, so a truncated stream ends the parse instead of throwing.
		return pos < buf.length ? buf[pos++] & 0xFF : 0;
	}

	private int u16() {
		return u8() | u8() << 8;
	}

	private int[] colors(int n) {
		// The table always has 256 entries, so any index byte is in range; unused entries stay 0,
		// transparent.
		int[] table = new int[256];
		for (int i = 0; i < n; i++) table[i] = 0xFF000000 | u8() << 16 | u8() << 8 | u8();
		return table;
	}

	/** Reads the data sub-blocks up to the terminator; keeps their bytes only if asked. */
	private byte[] blocks(boolean keep) {
		ByteArrayOutputStream data = keep ? new ByteArrayOutputStream() : null;
		for (int n; pos < buf.length && (n = u8()) > 0; pos += n)
			if (keep) data.write(buf, pos, Math.min(n, buf.length - pos));
		return keep ? data.toByteArray() : null;
	}
}
