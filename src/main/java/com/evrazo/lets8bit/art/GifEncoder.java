package com.evrazo.lets8bit.art;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Writes an animated GIF89a. Each frame gets its own colour table: a frame with at most 256
 * colours keeps them exactly, one with more is reduced by median cut to the nearest 256.
 */
public class GifEncoder {

	private OutputStream out;
	private boolean first, hasTransparent;
	private int delay, repeat = -1, transparent, dispose;
	private int[] dict;
	private int gen;

	/** Delay of the following frames in milliseconds (stored as hundredths of a second). */
	public void setDelay(int ms) {
		// Rounded to hundredths: 25 ms gives 3.
		delay = Math.round(ms / 10f);
	}

	/** 0 loops for ever, n loops n times; a negative value writes no looping extension. */
	public void setRepeat(int iter) {
		repeat = iter;
	}

	/** Accepted for compatibility; the colour reduction does not need it. */
	public void setQuality(int quality) {
	}

	/** Pixels of this colour, like fully transparent pixels, become transparent in the GIF. */
	public void setTransparent(int color) {
		transparent = color;
		hasTransparent = true;
	}

	/** GIF disposal method of the following frames (0 to 3). */
	public void setDispose(int code) {
		// The disposal field is three bits of the packed byte.
		dispose = code & 7;
	}

	public boolean start(OutputStream os) {
		out = os;
		first = true;
		try {
			os.write("GIF89a".getBytes());
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	public boolean addFrame(Bitmap im) {
		if (out == null || im == null) return false;
		int w = im.getWidth(), h = im.getHeight();
		int[] px = new int[w * h];
		im.getPixels(px, 0, w, 0, 0, w, h);
		// Transparent pixels get the key -1, the others their RGB value.
		for (int i = 0; i < px.length; i++)
			px[i] = px[i] >>> 24 == 0 || hasTransparent && ((px[i] ^ transparent) & 0xFFFFFF) == 0 ? -1 : px[i] & 0xFFFFFF;
		// Sorting lets runs be counted, and the transparent key -1 sorts first, to index 0.
		int[] sorted = px.clone();
		Arrays.sort(sorted);
		int n = 0;
		int[] counts = new int[sorted.length];
		for (int i = 0; i < sorted.length; i++) {
			// Distinct values are compacted in place; counts[k] is the pixel count of the k-th
			// one.
			if (n == 0 || sorted[i] != sorted[n - 1]) sorted[n++] = sorted[i];
			counts[n - 1]++;
		}
		boolean trans = n > 0 && sorted[0] == -1;
		// A transparent index uses one of the 256 entries, leaving 255 for colours.
		int skip = trans ? 1 : 0, max = 256 - skip;
		int[] colors = Arrays.copyOfRange(sorted, skip, n);
		// Identity with colors is tested below to tell an exact palette from a reduced one.
		int[] palette = colors.length <= max ? colors : reduce(colors, Arrays.copyOfRange(counts, skip, n), max);
		// Palette index of each distinct colour; the transparent index follows the palette.
		int[] map = new int[n];
		for (int i = 0; i < colors.length; i++)
			map[i + skip] = palette == colors ? i : nearest(palette, colors[i]);
		int bits = 1;
		while (1 << bits < palette.length + skip) bits++;
		byte[] indexed = new byte[px.length];
		for (int i = 0; i < px.length; i++)
			indexed[i] = (byte) (px[i] == -1 ? palette.length : map[Arrays.binarySearch(sorted, 0, n, px[i])]);
		try {
			if (first) {
				short16(w);
				short16(h);
				// The packed byte 0 means there is no global colour table; background index and
				// aspect ratio are also 0.
				out.write(new byte[]{0, 0, 0});
				if (repeat >= 0) {
					// Application extension with an 11-byte identifier, the looping block viewers
					// read.
					out.write(new byte[]{0x21, (byte) 0xFF, 11});
					out.write("NETSCAPE2.0".getBytes());
					// Sub-block of 3 bytes: id 1, then the 16-bit loop count.
					out.write(new byte[]{3, 1});
					short16(repeat);
					out.write(0);
				}
				first = false;
			}
			// The low bit flags transparency exactly when the frame has transparent pixels.
			out.write(new byte[]{0x21, (byte) 0xF9, 4, (byte) (dispose << 2 | skip)});
			short16(delay);
			// The transparent index, the block terminator, then the image separator and a left and
			// top of 0.
			out.write(new byte[]{(byte) palette.length, 0, 0x2C, 0, 0, 0, 0});
			short16(w);
			short16(h);
			// A local table flag, with size bits - 1 giving 2^bits entries.
			out.write(0x80 | (bits - 1));
			// The table is padded to 2^bits entries; unused entries stay black.
			byte[] table = new byte[3 << bits];
			for (int i = 0; i < palette.length; i++) {
				table[i * 3] = (byte) (palette[i] >> 16);
				table[i * 3 + 1] = (byte) (palette[i] >> 8);
				table[i * 3 + 2] = (byte) palette[i];
			}
			out.write(table);
			// GIF requires a minimum code size of at least 2, even for two colours.
			lzw(indexed, Math.max(2, bits));
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	public boolean finish() {
		if (out == null) return false;
		try {
			out.write(0x3B);
			out.flush();
			return true;
		} catch (IOException e) {
			return false;
		} finally {
			// Further addFrame calls return false until start is called again.
			out = null;
		}
	}

	private void short16(int value) throws IOException {
		out.write(value & 0xFF);
		out.write((value >> 8) & 0xFF);
	}

	/** Median cut: splits the box with the widest channel at its median until there are max boxes. */
	private static int[] reduce(int[] colors, int[] counts, int max) {
		long[] work = new long[colors.length];
		// Longs leave bits 24 and up free for a sort key above the RGB value.
		for (int i = 0; i < colors.length; i++) work[i] = colors[i];
		int[] lo = new int[max], hi = new int[max];
		hi[0] = colors.length;
		int boxes = 1;
		while (boxes < max) {
			int best = -1, bestRange = 0, bestShift = 0;
			for (int b = 0; b < boxes; b++)
				for (int shift = 0; shift <= 16; shift += 8) {
					int min = 255, top = 0;
					for (int i = lo[b]; i < hi[b]; i++) {
						int c = (int) (work[i] >> shift) & 0xFF;
						min = Math.min(min, c);
						top = Math.max(top, c);
					}
					// Only a wider range wins, so a box holding one colour is never picked.
					if (top - min > bestRange) {
						bestRange = top - min;
						best = b;
						bestShift = shift;
					}
				}
			// Stops early only if every box holds a single colour.
			if (best < 0) break;
			// The chosen channel is copied above the RGB value, so the sort orders the box by that
			// channel.
			for (int i = lo[best]; i < hi[best]; i++) work[i] |= ((work[i] >> bestShift) & 0xFF) << 24;
			Arrays.sort(work, lo[best], hi[best]);
			for (int i = lo[best]; i < hi[best]; i++) work[i] &= 0xFFFFFF;
			// Splits at the middle of the distinct colours, not the pixels; both halves keep at
			// least one colour.
			lo[boxes] = (lo[best] + hi[best]) / 2;
			hi[boxes++] = hi[best];
			hi[best] = lo[boxes - 1];
		}
		// Each box becomes the average of its colours, weighted by their pixel counts.
		int[] palette = new int[boxes];
		for (int b = 0; b < boxes; b++) {
			long r = 0, g = 0, bl = 0, sum = 0;
			for (int i = lo[b]; i < hi[b]; i++) {
				// colors is sorted, so a binary search finds each colour's pixel count.
				int c = (int) work[i], k = counts[Arrays.binarySearch(colors, c)];
				r += (long) (c >> 16 & 0xFF) * k;
				g += (long) (c >> 8 & 0xFF) * k;
				bl += (long) (c & 0xFF) * k;
				sum += k;
			}
			// sum is never 0, since every box keeps at least one colour of count at least 1.
			palette[b] = (int) (r / sum) << 16 | (int) (g / sum) << 8 | (int) (bl / sum);
		}
		return palette;
	}

	private static int nearest(int[] palette, int c) {
		int best = 0, bestDistance = Integer.MAX_VALUE;
		for (int i = 0; i < palette.length; i++) {
			int dr = (palette[i] >> 16 & 0xFF) - (c >> 16 & 0xFF), dg = (palette[i] >> 8 & 0xFF) - (c >> 8 & 0xFF),
					db = (palette[i] & 0xFF) - (c & 0xFF), d = dr * dr + dg * dg + db * db;
			if (d < bestDistance) {
				best = i;
				bestDistance = d;
			}
		}
		return best;
	}

	/** LZW as GIF defines it, written in data sub-blocks of at most 255 bytes. */
	private void lzw(byte[] pixels, int min) throws IOException {
		int clear = 1 << min, size = min + 1, next = clear + 2;
		// The dictionary maps prefix code and pixel to a code; gen marks which entries are current.
		if (dict == null) dict = new int[1 << 20];
		// An entry holds gen << 12 | code; gen is kept below 2^19 so that stays positive, and the
		// fill drops entries left from an earlier generation.
		if (++gen == 1 << 19) {
			Arrays.fill(dict, 0);
			gen = 1;
		}
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		int[] acc = {0, 0};
		code(data, acc, clear, size);
		int prefix = pixels.length > 0 ? pixels[0] & 0xFF : 0;
		for (int i = 1; i < pixels.length; i++) {
			int key = prefix << 8 | (pixels[i] & 0xFF), entry = dict[key];
			if (entry >>> 12 == gen) {
				prefix = entry & 0xFFF;
				continue;
			}
			code(data, acc, prefix, size);
			if (next < 4096) {
				// The code width grows as soon as the code about to be assigned needs another bit.
				if (next == 1 << size) size++;
				dict[key] = gen << 12 | next++;
			} else {
				// With the table full, a clear code starts a new table, and a new gen invalidates
				// the old entries.
				code(data, acc, clear, size);
				size = min + 1;
				next = clear + 2;
				if (++gen == 1 << 19) {
					Arrays.fill(dict, 0);
					gen = 1;
				}
			}
			prefix = pixels[i] & 0xFF;
		}
		code(data, acc, prefix, size);
		code(data, acc, clear + 1, size);
		// Any remaining bits are written as a last byte padded with zeros.
		if (acc[1] > 0) data.write(acc[0]);
		byte[] bytes = data.toByteArray();
		out.write(min);
		// Each sub-block holds at most 255 bytes after its length byte.
		for (int i = 0; i < bytes.length; i += 255) {
			out.write(Math.min(255, bytes.length - i));
			out.write(bytes, i, Math.min(255, bytes.length - i));
		}
		out.write(0);
	}

	/** Appends one code of the given size, low bits first; acc holds the pending bits and their count. */
	private static void code(ByteArrayOutputStream data, int[] acc, int code, int size) {
		// Fewer than 8 bits are pending on entry, and codes have at most 12 bits, so they fit in
		// an int.
		acc[0] |= code << acc[1];
		for (acc[1] += size; acc[1] >= 8; acc[1] -= 8) {
			data.write(acc[0] & 0xFF);
			acc[0] >>>= 8;
		}
	}
}
