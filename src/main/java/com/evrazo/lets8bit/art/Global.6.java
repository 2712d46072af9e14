package com.evrazo.lets8bit.art;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Scanner;

public class Global {

	public int gif_delay;
	public int gif_scale;
	public boolean show_grid;

	public boolean gif_alpha;
	public int GIF_ALPHA_COLOR;
	public float corn;
	public float color_width;

	public byte[] anim_rate;
	public float anim_width;

	public int image_width;
	public int image_height;

	public Bitmap bitmap;
	public Activity current;
	public Bitmap[] bitmaps;

	int[] checkSpriteIndex(File file) {

		// The result is {frame count, frame width, frame height, extra block size, row count}.
		// Width and height default to the current image size, and null means the file could not be
		// read as a sprite.
		int[] data = {0, image_width, image_height, 0, 0};
		int[] indexbuf = new int[6];

		try {

			// A file name shorter than four characters makes substring throw, which is caught and
			// returns null.
			if (file.getName().substring(file.getName().length() - 4).equalsIgnoreCase(".gif")) {

				FileInputStream giffile = new FileInputStream(file);
				GifDecoder decoder = new GifDecoder();
				decoder.read_only_index = true;

				if (decoder.read(giffile) == 0) {

					data[0] = decoder.frameCount;
					data[1] = decoder.width;
					data[2] = decoder.height;
					data[3] = 0;
					data[4] = 1;
					return data;

				} else {
					return null;
				}

			} else {

				// the file ends with the "sprite" marker followed by one byte holding the footer length
				FileInputStream check = new FileInputStream(file);
				int arraylength = check.available();
				int length;

				// Positions on the last seven bytes: six marker bytes, then the one byte holding
				// the footer length.
				check.skip(arraylength - 7);

				for (int i = 0; i < 6; i++) {
					indexbuf[i] = check.read();
				}

				length = check.read();

				check.close();

				// Files of six bytes or fewer are rejected even if their bytes match, because the
				// marker plus length byte cannot fit.
				boolean indexcheck = (arraylength > 6)
						&& (indexbuf[0] == 115)
						&& (indexbuf[1] == 112)
						&& (indexbuf[2] == 114)
						&& (indexbuf[3] == 105)
						&& (indexbuf[4] == 116)
						&& (indexbuf[5] == 101);

				if (indexcheck) {

					// footer reads n<frames>w<width>h<height>s
					FileInputStream index = new FileInputStream(file);
					int inputbyte;

					// The footer starts length + 1 bytes before the end, so its first byte is read
					// right after this skip.
					index.skip(arraylength - length - 1);
					if (index.read() != 110) {

						index.close();
						return null;

					}

					// Seeding with 48 puts a leading '0' digit in the string, which parseInt
					// ignores ("0" + "12" gives 12). The same applies to each number read below.
					inputbyte = 48;
					String number = "";

					// This reads until the width delimiter. At end of file read() returns -1,
					// Character.toChars throws, and the catch returns null.
					while (inputbyte != 119) {

						number = number.concat(String.valueOf(Character.toChars(inputbyte)));
						inputbyte = index.read();

					}

					data[0] = Integer.parseInt(number);
					// A zero or negative frame count is rejected before the sheet is used.
					if (data[0] < 1) {

						index.close();
						return null;

					}

					inputbyte = 48;
					number = "";

					while (inputbyte != 104) {

						number = number.concat(String.valueOf(Character.toChars(inputbyte)));
						inputbyte = index.read();

					}

					data[1] = Integer.parseInt(number);

					inputbyte = 48;
					number = "";

					while (inputbyte != 115) {

						number = number.concat(String.valueOf(Character.toChars(inputbyte)));
						inputbyte = index.read();

					}

					data[2] = Integer.parseInt(number);

					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inJustDecodeBounds = true;
					BitmapFactory.decodeFile(file.getAbsolutePath(), options);
					// Integer division by frame height: a 256-high sheet with 64-high frames gives
					// 4 rows. A frame height of 0 throws and returns null.
					int rows = options.outHeight / data[2];

					data[3] = 0;
					data[4] = rows;

					index.close();
					index = new FileInputStream(file);
					// The byte just before the footer holds the length of an optional extra block
					// placed in front of it.
					index.skip((arraylength - length - 2));
					int extralength = index.read();
					index.close();
					index = new FileInputStream(file);
					// The stream is reopened for each backward position because FileInputStream
					// only skips forward.
					index.skip((arraylength - length - 2 - extralength));
					int arrayindex = index.read();
					Log.d("Read EXTRA", "Index is " + Character.getName(arrayindex));

					// Without the expected tag byte, the extra block is ignored, so data[3] stays
					// 0 and data[4] stays the computed row count.
					if (arrayindex == 105) {

						inputbyte = 48;
						number = "";

						// The extra block's number ends at a byte equal to extralength itself, not
						// at a fixed delimiter.
						while (inputbyte != extralength) {

							number = number.concat(String.valueOf(Character.toChars(inputbyte)));
							inputbyte = index.read();

						}

						index.close();
						// This is the distance from the end of the file to the start of the extra
						// data. For example, footer 10, extra block 5 and stored value 20 give 12
						// + 5 + 20 = 37.
						data[3] = (length + 2) + extralength + Integer.parseInt(number);
						index = new FileInputStream(file);
						index.skip((arraylength - data[3]) + 1);
						inputbyte = 48;
						number = "";

						while (inputbyte != 124) {

							number = number.concat(String.valueOf(Character.toChars(inputbyte)));
							inputbyte = index.read();

						}
						// The row count written in the extra data replaces the one derived from
						// the bitmap height.
						data[4] = Integer.parseInt(number);

					}

					index.close();

					return data;

				} else {

					return null;

				}

			}

		} catch (Exception e) {

			e.printStackTrace();
			return null;

		}

	}

	Bitmap modifyImage(Bitmap input) {

		return modifyImage(input, gif_scale);

	}

	Bitmap modifyImage(Bitmap input, int foreachpixel) {

		int width = input.getWidth();
		int height = input.getHeight();
		// The output is the input enlarged by foreachpixel in each axis. A factor of 0 makes
		// createBitmap throw.
		Bitmap mutableBitmap = Bitmap.createBitmap(width * foreachpixel, height * foreachpixel, Bitmap.Config.ARGB_8888);
		Canvas arcanvas = new Canvas(mutableBitmap);
		Paint arpaint = new Paint();

		arpaint.setAntiAlias(false);
		arpaint.setDither(false);
		arpaint.setFilterBitmap(false);
		arpaint.setColor(GIF_ALPHA_COLOR);
		arpaint.setStrokeWidth(0);
		Matrix ar2matrix = new Matrix();
		ar2matrix.setScale(foreachpixel, foreachpixel);
		arcanvas.save();

		// The background is filled only when transparency is off. With transparency on, grid lines
		// are drawn with CLEAR so they cut transparent lines instead.
		if (!gif_alpha) {

			arcanvas.drawColor(GIF_ALPHA_COLOR);

		}

		arcanvas.drawBitmap(input, ar2matrix, arpaint);

		if (gif_alpha) {

			arpaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

		}

		// Grid lines appear only at factors of 3 or more. Each line sits on the first pixel of a
		// cell, starting at 0.
		if (show_grid && (foreachpixel > 2)) {

			for (int i = 0; i < width; i++) {

				arcanvas.drawLine((i * foreachpixel), 0,
						(i * (foreachpixel)), arcanvas.getHeight(), arpaint);

			}

			for (int i = 0; i < height; i++) {

				arcanvas.drawLine(0, (i * foreachpixel), arcanvas.getWidth(),
						(i * (foreachpixel)), arpaint);

			}

		}

		arcanvas.restore();

		return mutableBitmap;

	}

	Bitmap getSample(File file, int[] info) {

		return getSample(file, info, false);

	}

	Bitmap getSample(File file, int[] info, boolean x2) {

		// This is the thumbnail edge length, doubled when x2 is set.
		int square = (int) anim_width * (x2 ? 2 : 1);

		try {

			final int count = info[0];

			// info[0] selects the source kind: 4 a plain image, 5 a sprite sheet or GIF, 6 a
			// palette. Any other value returns null.
			if (count == 4) {

				if (file.exists()) {

					float imageWidth = (info[1]);
					float imageHeight = (info[2]);
					float ratio = imageHeight / square;
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inDither = false;
					// The sample size comes from the smaller of the two ratios, rounded up, so the
					// decoded image stays at least about square on its shorter side. For example,
					// 512x256 with square 64 gives min(8, 4) = 4.
					int scale = (int) Math.ceil(Math.min(imageWidth / square, ratio));
					options.inSampleSize = scale;
					options.inJustDecodeBounds = false;
					 Bitmap firstcrop;
					 Bitmap next;
					 float ratio2 = ((float) info[1] / (float) info[2]);
					 // noratio is 0 when width/height is below 2.5. Then the image is fitted
					 // inside the square. Otherwise the shorter side fills the square and the
					 // longer side overflows and is cropped when drawn. For example, ratio 4 with
					 // square 64 gives 256x64.
					 int noratio = Math.round((ratio2 - 1) / 3);

					 if (noratio == 0) {

						 int customwidth;
						 int customheight;

						 if (info[1] >= info[2]) {

						 	customwidth = square;

						 } else {

						 	float test = (square * (ratio2));
						 	int number = (int) test;
						 	customwidth = Math.max(1, number);

						 }

						 if (info[2] >= info[1]) {

						 	customheight = square;

						 } else {

						 	float test = square / (ratio2);
						 	int number = (int) test;
						 	customheight = Math.max(1, number);

						 }

						 next = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
						 firstcrop = Bitmap.createScaledBitmap(next, customwidth, customheight, false);

					 } else {

					 	 int customwidth;
						 int customheight;

						 if (info[1] < info[2]) {

						 	customwidth = square;

						 } else {

						 	float test = (square * (ratio2));
						 	int number = (int) test;
						 	customwidth = Math.max(1, number);

						 }

						 if (info[2] < info[1]) {

						 	customheight = square;

						 } else {

						 	float test = square / (ratio2);
						 	int number = (int) test;
						 	customheight = Math.max(1, number);

						 }

						 next = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
						 firstcrop = Bitmap.createScaledBitmap(next, customwidth, customheight, false);

					 }

					 if (firstcrop != null) {

						 Bitmap displayBitmap = Bitmap.createBitmap(square, square, Bitmap.Config.ARGB_8888);
						 Canvas artCanvas = new Canvas(displayBitmap);
						 Paint artPaint = new Paint();
						 // Centres the scaled image; the offset is negative when it is larger than
						 // the square. For example, width 256 with square 64 gives x = -96.
						 int x = (int) (-((firstcrop.getWidth() - square) / (float) 2));
						 int y = (int) (-((firstcrop.getHeight() - square) / (float) 2));
						 artCanvas.drawBitmap(firstcrop, x, y, artPaint);

						 return displayBitmap;

					 }

					 return firstcrop;

				} else {

					return null;

				}

			} else if (count == 5) {

				if (file.exists()) {

					float imageWidth = (info[1]);
					float imageHeight = (info[2]);
					float ratio = imageHeight / (float) square;
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inJustDecodeBounds = false;
					options.inDither = false;
					int scale = (int) Math.ceil(Math.min(imageWidth / (float) square, ratio));
					options.inSampleSize = scale;
					Bitmap spritesheet;

					Bitmap firstcrop;
					int customwidth;
					int customheight;
					float ratio2 = ((float) info[1] / (float) info[2]);
					 int noratio = Math.round((ratio2 - 1) / 3);

					 if (noratio == 0) {

						 if (info[1] >= info[2]) {

						 	customwidth = square;

						 } else {

						 	float test = ((float) square * (ratio2));
						 	int number = (int) test;
						 	customwidth = Math.max(1, number);

						 }

						 if (info[2] >= info[1]) {

						 	customheight = square;

						 } else {

						 	float test = (float) square / (ratio2);
						 	int number = (int) test;
						 	customheight = Math.max(1, number);

						 }

					 } else {

						 if (info[1] < info[2]) {

						 	customwidth = square;

						 } else {

						 	float test = ((float) square * (ratio2));
						 	int number = (int) test;
						 	customwidth = Math.max(1, number);

						 }

						 if (info[2] < info[1]) {

						 	customheight = square;

						 } else {

						 	float test = (float) square / (ratio2);
						 	int number = (int) test;
						 	customheight = Math.max(1, number);

						 }

					 }

					if (file.getName().substring(file.getName().length() - 4).equalsIgnoreCase(".gif")) {

						spritesheet = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
						firstcrop = Bitmap.createScaledBitmap(spritesheet, customwidth, customheight, false);

					} else {

						spritesheet = BitmapFactory.decodeFile(file.getAbsolutePath(), options);

						// Multiplying by inSampleSize restores the full-size height, so this is
						// the number of frame rows minus one.
						int larowindex = ((options.outHeight * options.inSampleSize) / info[2]) - 1;

						if ((larowindex > 0) && (info[4] > 1)){

							// When info[5] is 0, every row is stacked into one frame. Otherwise
							// only the last row is shown.
							if (info[5] == 0) {

								// overlays every row of the sheet onto one frame-sized bitmap,
								// the first row drawn last
								Paint artpainter = new Paint();
								// Frame size is divided by inSampleSize to match the subsampled
								// decode; integer division can drop a pixel.
								Bitmap superpaster = Bitmap.createBitmap((info[1] / options.inSampleSize), (info[2] / options.inSampleSize), Bitmap.Config.ARGB_8888);
								Canvas superpasta = new Canvas(superpaster);
								superpasta.save();

								for (int i = 0; i < larowindex + 1; i++) {

									superpasta.drawBitmap(spritesheet, 0, -((larowindex + 1) - 1 - i) * (info[2] / options.inSampleSize), artpainter);

								}

								superpasta.restore();
								firstcrop = Bitmap.createScaledBitmap(superpaster, customwidth, customheight, false);

								superpaster.recycle();

							} else {

								Bitmap rowcrop = Bitmap.createBitmap(BitmapFactory.decodeFile(file.getAbsolutePath(), options), 0, larowindex * (info[2] / options.inSampleSize),(info[1] / options.inSampleSize),(info[2] / options.inSampleSize));
								firstcrop = Bitmap.createScaledBitmap(rowcrop, customwidth, customheight, false);
								rowcrop.recycle();

							}

						} else {

							Bitmap rowcrop = Bitmap.createBitmap(BitmapFactory.decodeFile(file.getAbsolutePath(), options), 0, 0,(info[1] / options.inSampleSize),(info[2] / options.inSampleSize));
							firstcrop = Bitmap.createScaledBitmap(rowcrop, customwidth, customheight, false);
							rowcrop.recycle();

						}

					}

					if (firstcrop != null) {

						Bitmap displayBitmap = Bitmap.createBitmap(square, square, Bitmap.Config.ARGB_8888);
						Canvas artCanvas = new Canvas(displayBitmap);
						Paint artPaint = new Paint();
						int x = (int) (-((firstcrop.getWidth() - square) / (float) 2));
						int y = (int) (-((firstcrop.getHeight() - square) / (float) 2));
						artCanvas.drawBitmap(firstcrop, x, y, artPaint);

						return displayBitmap;

					}

					return firstcrop;

				} else {

					return null;

				}

			} else if (count == 6) {

				if (file.exists()) {

					// The palette is laid out in a square-ish grid. For example, 10 colours give a
					// 4-wide grid, 16 array slots and 3 rows.
					int displaycount = (int) Math.ceil(Math.sqrt(info[1]));
					int rgb[] = new int[displaycount * displaycount];

					FileInputStream reader = new FileInputStream(file);
					int length = reader.available();

					if (file.getName().substring(file.getName().length() - 4).equalsIgnoreCase(".plt")) {

						int checker[] = new int[3];

						if (length > 3) {

							for (int i = 0; i < 3; i++) {

								checker[i] = reader.read();

							}

						}

						boolean typea = ((length > 3)
								&& (checker[0] == 112)
								&& (checker[1] == 108)
								&& (checker[2] == 116));

						if (typea) {

							for (int i = 0; i < info[1]; i++) {

								char[] rgvalue = new char[8];

								for (int j = 0; j < 8; j++) {

									rgvalue[j] = Integer.toHexString(reader.read()).charAt(0);

								}

								long longer = Long.parseLong(String.valueOf(rgvalue), 16);
								rgb[i] = (int) longer;

							}

						}

					} else if (file.getName().substring(file.getName().length() - 4).equalsIgnoreCase(".pal") || file.getName().substring(file.getName().length() - 4).equalsIgnoreCase(".txt") || file.getName().substring(file.getName().length() - 4).equalsIgnoreCase(".gpl")) {

						int checker[] = new int[8];

						if (length > 8) {

							for (int i = 0; i < 8; i++) {

								checker[i] = reader.read();

							}

						}

						reader.close();

						boolean typea = ((length > 10)
								&& (checker[0] == 74)
								&& (checker[1] == 65)
								&& (checker[2] == 83)
								&& (checker[3] == 67)
								&& (checker[4] == 45)
								&& (checker[5] == 80)
								&& (checker[6] == 65)
								&& (checker[7] == 76)); // JASC-PAL

						boolean typeb = ((length > 10)
								&& (checker[0] == 71)
								&& (checker[1] == 73)
								&& (checker[2] == 77)
								&& (checker[3] == 80)); // GIMP

						boolean typec = ((length > 10)
								&& (checker[0] == 59)
								&& (checker[1] == 112)
								&& (checker[2] == 97)
								&& (checker[3] == 105)
								&& (checker[4] == 110)
								&& (checker[5] == 116)); //paint.net

						// The palette text starts with three header lines before the RGB triples.
						if (typea) {

							Scanner reading = new Scanner(file);
							if (reading.hasNextLine()) {

								reading.nextLine();

							}

							if (reading.hasNextLine()) {

								reading.nextLine();

							}

							if (reading.hasNextLine()) {

								reading.nextLine();

							}

							for (int i = 0; i < info[1]; i++) {

								if (reading.hasNextInt()) {

									int r = reading.nextInt();
									int g = reading.nextInt();
									int b = reading.nextInt();
									int color = Color.rgb(r, g, b);
									rgb[i] = color;

								} else {
									break;
								}

							}

							reading.close();

						} else if (typeb) {

							Scanner reading = new Scanner(file);
							// Lines are skipped until the "#Colors:" token, then that line is
							// skipped too.
							while (!reading.hasNext("#Colors:")
									&& reading.hasNextLine()) {

								reading.nextLine();

							}

							if (reading.hasNextLine()) {

								reading.nextLine();

							}

							for (int i = 0; i < info[1]; i++) {

								if (reading.hasNextInt()) {

									int r = reading.nextInt();
									int g = reading.nextInt();
									int b = reading.nextInt();
									int color = Color.rgb(r, g, b);
									rgb[i] = color;

									if (reading.hasNextLine()) {

										reading.nextLine();

									}

								} else {

									break;

								}

							}

							reading.close();

						} else if (typec) {

							Scanner reading = new Scanner(file);
							while (!reading.hasNext(";Colors:")
									&& reading.hasNextLine()) {

								reading.nextLine();

							}

							if (reading.hasNextLine()) {

								reading.nextLine();

							}

							for (int i = 0; i < info[1]; i++) {

								if (reading.hasNext()) {

									long number = Long.parseLong(reading.next(), 16);
									rgb[i] = (int) number;

								} else {

									break;

								}

							}

							reading.close();

						}

					}

					if (file.getName().substring(file.getName().length() - 4).equalsIgnoreCase(".hex")) {

						Scanner reading = new Scanner(file);

						// Each colour needs a token; running out makes next() throw and the method
						// return null.
						for (int i = 0; i < info[1]; i++) {

							// Hex lines carry no alpha, so FF is prefixed to make each colour
							// opaque. The long-to-int cast keeps the ARGB bits.
							String rawhex = "FF" + reading.next();
							long number = Long.parseLong(rawhex, 16);
							rgb[i] = (int) number;

						}

						reading.close();

					}

					reader.close();

					Bitmap palette = Bitmap.createBitmap(displaycount, (int) Math.ceil((double) info[1] / displaycount), Bitmap.Config.ARGB_8888);
					palette.setPixels(rgb, 0, displaycount, 0, 0, displaycount, (int) Math.ceil((double) info[1] / displaycount));
					// Height follows the grid's rows-to-columns ratio. For example, 3 rows of 4
					// with square 64 gives 48.
					Bitmap displayBitmap = Bitmap.createScaledBitmap(palette, square, (int) (((double) Math.ceil((double) info[1] / displaycount) / displaycount) * square), false);
					palette.recycle();
					return displayBitmap;

				} else {

					return null;

				}

			} else {

				return null;

			}

		} catch (Exception e) {

			return null;

		}

	}

	Drawable getFrameSample(File file) {

		try {

			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(file.getAbsolutePath(), options);
			options.inDither = false;
			options.inJustDecodeBounds = false;
			int square = (int) anim_width;
			// The same rule as getSample applies: the smaller ratio, rounded up, picks the sample
			// size.
			options.inSampleSize = (int) Math.ceil(Math.min(options.outWidth / (float) square, (options.outHeight / (float) square)));
			float ratio = ((float) options.outWidth / (float) options.outHeight);
			int customwidth;
			int customheight;

		  if (options.outWidth >= options.outHeight) {

				customwidth = square;

		  } else {

				float test = (square * (ratio));
				customwidth = (int) test;

			}

		  if (options.outHeight < options.outWidth) {

				float test = square / (ratio);
				customheight = (int) test;

			} else {

				customheight = square;

			}

			Bitmap artcatcher = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
			// Both sizes are clamped to at least 1 because very elongated images can truncate to
			// 0.
			artcatcher = Bitmap.createScaledBitmap(artcatcher,
					Math.max(customwidth, 1), Math.max(customheight, 1), false);
			return new BitmapDrawable(current.getResources(), artcatcher);

		} catch (OutOfMemoryError e) {

			return null;

		}

	}

	Drawable getDrawableColor(Bitmap background, int color) {

		Paint mPaintColor = new Paint();
		mPaintColor.setAntiAlias(true);
		mPaintColor.setDither(true);
		mPaintColor.setFilterBitmap(true);
		int width = (int)color_width;
		// Without a background, the swatch is a strip half as tall.
		int height = (background != null) ? (int) (color_width) : (int) (0.5 * color_width);
		Bitmap colorthumb = Bitmap.createBitmap(width,
				height, Bitmap.Config.ARGB_8888);
		Canvas whichcolor = new Canvas(colorthumb);
		whichcolor.save();

		if (background != null) {

			whichcolor.drawBitmap(background, 0, 0, mPaintColor);

		}

		mPaintColor.setColor(color);
		// The float drawRoundRect overload exists only from API 21. Older platforms throw
		// NoSuchMethodError and get a plain square fill.
		try {
			whichcolor.drawRoundRect(0, 0, whichcolor.getWidth(), whichcolor.getHeight(), corn, corn, mPaintColor);

		} catch (NoSuchMethodError e) {
			whichcolor.drawColor(color);

		}

		whichcolor.restore();
		Drawable coloricon = new BitmapDrawable(current.getResources(), colorthumb);

		return coloricon;

	}

	private byte[] getGifByteArray(Bitmap[] frames) {

		ByteArrayOutputStream convert = new ByteArrayOutputStream();
		GifEncoder gOut = new GifEncoder();
		// gif_delay must be nonzero or this throws, and the exception is not caught here. This
		// first delay is replaced per frame below.
		gOut.setDelay(10000 / gif_delay);
		gOut.setRepeat(0);
		gOut.setQuality(1);

		if (gif_alpha) {

			gOut.setTransparent(GIF_ALPHA_COLOR);
			// Dispose 2 clears each frame to the background so transparent areas don't show
			// earlier frames.
			gOut.setDispose(2);

		} else {

			gOut.setDispose(0);

		}

		gOut.start(convert);

		int awidth = (image_width * gif_scale);
		int aheight = (image_height * gif_scale);
		int loops = 0;

		try {

			for (Bitmap artpaster : frames) {

				// anim_rate needs at least as many entries as frames, or this throws
				// ArrayIndexOutOfBoundsException. Bytes above 127 are negative.
				gOut.setDelay((anim_rate[loops] * 1000) / (gif_delay));
				loops++;

				// Frames are enlarged without filtering so pixel edges stay sharp.
				if (gif_scale > 1) {

					artpaster = Bitmap.createScaledBitmap(artpaster, awidth, aheight, false);

				}

				gOut.addFrame(artpaster);

			}

		} catch (OutOfMemoryError e) {

			// On out-of-memory the encoder is still finished before the partial output is
			// discarded.
			gOut.finish();
			return null;

		}

		gOut.finish();

		return convert.toByteArray();

	}
}
