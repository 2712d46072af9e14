package com.evrazo.lets8bit.art;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import java.io.File;
import java.text.DecimalFormat;
import java.util.Arrays;

public class Global {

	public final String TEMP_DIR;
	public int max_anims;
	public Bitmap bitmap;
	public Bitmap[] bitmaps;
	public Bitmap opened_bitmap;
	public File opened_file;
	public String[] file_name;
	public final int MAX_PX;
	public Activity current;
	public Activity previous;
	public int image_width;
	public int image_height;
	public int max_frames_in_row;
	public int max_layers;
	public boolean btm_refresh;
	public boolean not_modify_image;
 	public boolean conf_all_frames;
	public int image_angle;
	public boolean clockwise;
	public boolean mirror_ver;
	public boolean mirror_hor;
	int setC, getC;
	public boolean anim_was_saved;

	void addFx(int FX) {
		((EditAct) current).edit_view.checkSelection();
		
		if (!conf_all_frames) {
			((EditAct) current).edit_view.addFx(FX);
		} else {
			((EditAct) current).saveCurrentFrame();
		
			// A single-layer project edits the frame files directly. Multi-layer projects edit
			// each layer and then rebuild the frame from them.
			if (max_layers <= 1) {
				Bitmap[] frames = getFrames();
				if (frames == null) {
					return;
				}
				
				for (int currentAnimation = 0; currentAnimation < max_anims; currentAnimation++) {
					bitmap = ((EditAct) current).edit_view.addFx(FX, frames[currentAnimation]);
					saveBitmap(getTempFile("bitmap" + fillZeros(currentAnimation)), true, false);
				}
			} else {
				for (int currentAnimation = 0; currentAnimation < max_anims; currentAnimation++) {
					Bitmap[] layers = getLayers(currentAnimation, true);
					Bitmap[] layersChk = new Bitmap[layers.length];
					Arrays.fill(layersChk, null);
					// A frame with no layer files is seeded from its flattened bitmap as layer 0,
					// so existing content survives the effect.
					if (Arrays.equals(layers, layersChk)) {
						Bitmap[] b = loadFrames(new File[] { getTempFile("bitmap"+fillZeros(currentAnimation)) }, false);
						if (b == null) {
							return;
						}
						layers[0] = b[0];
					}
					for (int cl = 0; cl < max_layers; cl++) {
						if (layers[cl] == null) {
							// Missing layers become blank bitmaps so every layer index gets a
							// saved file.
							layers[cl] = Bitmap.createBitmap(image_width, image_height, Bitmap.Config.ARGB_8888);
						}
						
						bitmap = ((EditAct) current).edit_view.addFx(FX, layers[cl]);
						saveBitmap(getTempFile("layer" + fillZeros(currentAnimation) + fillZeros(cl)), true, false);
 					}
					
					// The frame must be recomposed after all its layers are saved, otherwise the
					// frame file shows stale pixels.
					bitmap = getFrameFromLayers(currentAnimation);
					saveBitmap(getTempFile("bitmap" + fillZeros(currentAnimation)), true, false);
				}
			}
			refreshAll();
		}
	}
	
	void swapColor() {
		((EditAct) current).saveCurrentFrame();
		get().saveUndoProject();
		
		if (max_layers <= 1) {
			Bitmap[] frames = getFrames();
			if (frames == null) {
				return;
			}
			
			for (int currentAnimation = 0; currentAnimation < max_anims; currentAnimation++) {
				bitmap = ((EditAct) current).edit_view.swapColor(getC, setC, frames[currentAnimation]);
				saveBitmap(getTempFile("bitmap" + fillZeros(currentAnimation)), true, false);
			}
		} else {
			for (int currentAnimation = 0; currentAnimation < max_anims; currentAnimation++) {
				Bitmap[] layers = getLayers(currentAnimation, true);
				Bitmap[] layersChk = new Bitmap[layers.length];
				Arrays.fill(layersChk, null);
				if (Arrays.equals(layers, layersChk)) {
					Bitmap[] b = loadFrames(
							new File[] { getTempFile("bitmap" + fillZeros(currentAnimation)) }, false);
					if (b == null) {
						return;
					}
					layers[0] = b[0];
				}
				for (int cl = 0; cl < max_layers; cl++) {
					if (layers[cl] == null) {
						layers[cl] = Bitmap.createBitmap(image_width, image_height,
								Bitmap.Config.ARGB_8888);
					}

					bitmap = ((EditAct) current).edit_view.swapColor(getC, setC,
							layers[cl]);
					saveBitmap(getTempFile("layer" + fillZeros(currentAnimation)
							+ fillZeros(cl)), true, false);
				}
				
				bitmap = getFrameFromLayers(currentAnimation);
				saveBitmap(getTempFile("bitmap" + fillZeros(currentAnimation)), true, false);
			}
		}
		refreshAll();
	}
	
	/**
	 * Dropping the cached frames forces loadFrame to read the rewritten temp files.
	 */
	void refreshAll() {
		((EditAct) current).frames = null;
		
		// Reload view
		((EditAct) current).lay_sv_anims.removeAllViews();
		((EditAct) current).lay_sv_anims.addView(((EditAct) current).load_view);
		((EditAct) current).loadFrame();
		btm_refresh = true;
		((EditAct) current).mHandler.postDelayed(((EditAct) current).buildAnim, 10);
		
		opened_bitmap = null;
		opened_file = null;
	}
	
	// Resizes the image to the bounding box of the rotated frame
	void reframeForRotate(int angle) {
		int w0 = image_width;
		int h0 = image_height;
        double theta = angle / 180.0 * Math.PI;
        double cosine = Math.cos(theta);
        double sine = Math.sin(theta);
 
        // Size of the rotated frame's bounding box. For example, 10x20 turned by 90 degrees gives
        // 20x10, and 10x10 turned by 45 degrees gives about 14x14 after truncation.
        image_width = (int) (w0 * Math.abs(cosine) + h0 * Math.abs(sine));
        image_height = (int) (w0 * Math.abs(sine) + h0 * Math.abs(cosine));
	}
	
	Bitmap rotateBitmap(Bitmap image) {
		Bitmap result = Bitmap.createBitmap(image_width, image_height, Bitmap.Config.ARGB_8888);
	    Canvas canvas = new Canvas(result);
		
		int w = image.getWidth();
		int h = image.getHeight();
		// Centers the source inside the canvas that reframeForRotate resized, then rotates about
		// the canvas center. Image_width and image_height must already hold the rotated size.
		int x = (image_width - w) / 2;
		int y = (image_height - h) / 2;
		
        Matrix matrix = new Matrix();
        matrix.reset();
        matrix.setTranslate(x, y);
        // Counter-clockwise is a negative angle in Android's matrix rotation.
        matrix.postRotate(image_angle * (clockwise ? 1 : -1), image_width / 2f, image_height / 2f);
		canvas.drawBitmap(image, matrix, ((EditAct)current).edit_view.bitmapPaint);
		return result;
	}
	
	Bitmap mirrorBitmap(Bitmap image) {
		Bitmap result = Bitmap.createBitmap(image_width, image_height, Bitmap.Config.ARGB_8888);
	    Canvas canvas = new Canvas(result);
        Matrix matrix = new Matrix();
        matrix.reset();
        // Scaling by -1 about the canvas center flips the image in place instead of moving it off
        // the canvas.
        matrix.setScale((mirror_hor) ? -1 : 1, (mirror_ver) ? -1 : 1, image_width / 2f, image_height / 2f);
		canvas.drawBitmap(image, matrix, ((EditAct)current).edit_view.bitmapPaint);
		return result;
	}
 	
	Bitmap loadBitmap(File path, boolean message) {
		int errCode = 0;
		Bitmap b = null;
		
		if (path.exists()) { 
			try {	
				BitmapFactory.Options bfOptions = new BitmapFactory.Options();
				bfOptions.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(path.getAbsolutePath(), bfOptions);

				// Scaling happens only when message is set, so silent loads keep the full size.
				if (bfOptions.outWidth * bfOptions.outHeight > MAX_PX && message) {
					// Scale down to about MAX_PX pixels, keeping the aspect ratio
					double w = bfOptions.outWidth;
					double h = bfOptions.outHeight;
					double ratio = w / h;
					// Area stays near MAX_PX. For example, with MAX_PX 10000 and a 400x100 image
					// the ratio is 4, size is sqrt(40000) = 200, so the result is 200x50.
					int size = (int) Math.sqrt(MAX_PX * ratio);
					int newW = size;
					int newH = (int) (newW / ratio);

					bfOptions.inDither = false;
					bfOptions.inJustDecodeBounds = false;
					bfOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
					b = Bitmap.createScaledBitmap(BitmapFactory.decodeFile(path
							.getAbsolutePath(), bfOptions), newW, newH, false);
					not_modify_image = false;

					// Inserts " (scaled)" before the extension, so file_name[0] must contain a '.'
					// or substring throws.
					file_name[0] = file_name[0].substring(0,
							file_name[0].lastIndexOf('.')) + " (scaled)"
							+ file_name[0].substring(file_name[0].lastIndexOf('.'));
					InfoBar.create(String.format(current.getString(R.string.big_image_load),
							bfOptions.outWidth + "x" + bfOptions.outHeight, newW + "x" + newH),
							0);
				} else {
					bfOptions.inDither = false;
					bfOptions.inJustDecodeBounds = false;
					bfOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
					b = Bitmap.createBitmap(BitmapFactory.decodeFile(path.getAbsolutePath(),
							bfOptions));
				}				
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
				errCode = 4;
				b = null;
			} catch (Exception e) {
				e.printStackTrace();
				errCode = 1;
				b = null;
			}
		} else {
			// When the first file is the new animation, a missing non-layer file falls back to the
			// default frame. A missing layer file in TEMP_DIR gives -1 and no message, because
			// layers may simply not exist yet.
			if (getFile(0).equals(getNewAnim()) && message) {
				if (!path.getParent().equals(TEMP_DIR) || !path.getName().startsWith("layer")) {
					loadDefaultFrame();
					b = null;
				} else {
					errCode = -1;
					b = null;
				}
			} else if (path.getParent().equals(TEMP_DIR)) {
				if (!path.getName().startsWith("layer")) {
					errCode = 5;
					b = null;
				} else {
					errCode = -1;
					b = null;
				}				
			} else {
				errCode = 3;
				b = null;
			}
		}
		
		if (message) {
			// Only a successful load from outside TEMP_DIR, for a file that is not the new
			// animation, takes its size as the image size. Undo is reset on every branch except a
			// failure elsewhere.
			if (b == null && ( getFile(0).equals(getNewAnim()) || path.getParent().equals(TEMP_DIR))) {
				resetUndo();
			} else if (b != null
					&& (getFile(0).equals(getNewAnim()) || path.getParent().equals(
							TEMP_DIR))) {
				resetUndo();
			} else if (b != null) {
				image_width = b.getWidth();
				image_height = b.getHeight();
				resetUndo();
			} else if (errCode == 0) {
				errCode = 1;
			}
			
			if (errCode == 1) {
				InfoBar.create(R.string.error_02, 0);
				b = null;
			} else if (errCode == 2) {
				DecimalFormat myFormatter = new DecimalFormat("0.##");
				String formatted = myFormatter.format((Math.min(RAM(), MAX_PX * 4L)) / (4d * 1024d * 1024d));
				InfoBar.create(String.format(current.getString(R.string.error_03), formatted),
						0);
				b = null;
			} else if (errCode == 3) {
				InfoBar.create(String.format(current.getString(R.string.error_04), path.getAbsolutePath()),
						0);
				b = null;
			} else if (errCode == 4) {
				InfoBar.create(R.string.error_42, 0);
				b = null;
			} else if (errCode == 5) {
				InfoBar.create(R.string.error_27, 0);
				b = null;
			}
		}
		return b;
	}
	
	private Bitmap loadFrame(File path, boolean checkExists) {
		// Throws if loadFrames returns null after running out of memory.
		return loadFrames(new File[]{path}, checkExists)[0];
	}
	
	private Bitmap[] loadFrames(File[] paths, boolean checkExists) {
		int index = 0;
		Bitmap[] result = new Bitmap[paths.length];

		for (File path : paths) {
			// Missing or unreadable frames become blank bitmaps unless checkExists is set
			if (path.exists()) {
				try {
					BitmapFactory.Options bfOptions = new BitmapFactory.Options();
					bfOptions.inDither = false;
					bfOptions.inJustDecodeBounds = false;
					bfOptions.inSampleSize = 1;

					result[index] = BitmapFactory.decodeFile(path
							.getAbsolutePath(), bfOptions);
				} catch (Exception e) {
					result[index] = (checkExists)
							? null
							: Bitmap.createBitmap(image_width, image_height, Bitmap.Config.ARGB_8888);
				} catch (OutOfMemoryError e) {
					InfoBar.create(R.string.error_44, -1);
					return null;
				}
			} else {
				result[index] = (checkExists)
						? null
						: Bitmap.createBitmap(image_width, image_height, Bitmap.Config.ARGB_8888);
			}

			index++;
		}
		return result;
	}
	
	Bitmap getProjectBitmap(int anims, int fw, int fh, int layers) {
		int anm_in_row, empty_in_row, w, h;
		Activity temp = current;
		if (temp.getLocalClassName().equals("EditAct")) {
			((EditAct)temp).saveCurrentFrame();
		} else if (previous.getLocalClassName().equals("EditAct")) {
			temp = previous;
			((EditAct)temp).saveCurrentFrame();
		} else {
			return null;
		}
		
		try {
			Paint paint = new Paint();
			paint.setAntiAlias(false);
			paint.setDither(false);
			paint.setFilterBitmap(false);
			
			// A value of 10000 or more means one row, so the row width becomes the frame count.
			if (max_frames_in_row >= 10000) {
				max_frames_in_row = anims;
			}
			
			// Multi-layer sheets use one column per frame and one row per layer, plus a final row
			// for the composed frame. Otherwise frames wrap at max_frames_in_row, for example 7
			// frames at 3 per row give 3 rows.
			w = (layers > 1) ? fw * anims : fw * max_frames_in_row;
			h = fh * ((layers > 1) 
					? (layers + 1) 
					: (int) Math.ceil((double) anims / (double) max_frames_in_row));
			
			Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(result);
			
			if (layers > 1) {
				Bitmap[] frames = getFrames();
				if (frames == null) {
					return null;
				}
				
				for (int anim = 0; anim < anims; anim++) {
					((EditAct)temp).createFirstLayer(anim);
					Bitmap[] frameLayers = getLayers(anim);
					for (int lay = 0; lay < layers; lay++) {
						// Layers are drawn in reverse index order from top to bottom, and the
						// composed frame goes in the last row.
						canvas.drawBitmap(frameLayers[layers - 1 - lay], fw * anim, fh
								* lay, paint);
					}
					canvas.drawBitmap(frames[anim], fw * anim, fh * layers, paint);
				}
			} else {
				Bitmap[] frames = getFrames();
				if (frames == null) {
					return null;
				}
				
				for (int i = 0; i < anims; i++) {
					anm_in_row = i % max_frames_in_row;
					empty_in_row = i / max_frames_in_row;
					if (frames[i] != null) {
						canvas.drawBitmap(frames[i], fw * anm_in_row, fh * empty_in_row, paint);
					} else {
						// A missing frame aborts the whole sheet rather than leaving a gap.
						return null;
					}
				}
			}
			return result;
		} catch (OutOfMemoryError E) {
			InfoBar.create(R.string.error_44, -1);
			return null;
		}
	}

	void resaveSprite() {
		int anims = max_anims;
		int fw = image_width;
		int fh = image_height;
		
		bitmap = getProjectBitmap(anims, fw, fh, max_layers);
		// Type 2 marks a layered sheet and 1 a flat frame grid, matching the layout built by
		// getProjectBitmap.
		saveBitmap(getDefDirAnim(), true, false, (max_layers > 1) ? 2 : 1, anims, fw, fh);
		anim_was_saved = true;
		not_modify_image = true;
	}
	
	void saveUndoProject() {
		// Works from either the editor or the activity opened above it. If neither is EditAct, act
		// is null and saveCurrentFrame throws.
		EditAct act = current.getLocalClassName().equals("EditAct") ? (EditAct) current
				: previous.getLocalClassName().equals("EditAct") ? (EditAct) previous : null;
		act.saveCurrentFrame();
		
		resetUndo();
		// A new undo snapshot invalidates the redo file.
		if (getTempFile(file_name[0] + ".redo").exists()) {
			getTempFile(file_name[0] + ".redo").delete();	
		}
		
		int anims = max_anims;
		int fw = image_width;
		int fh = image_height;
		
		bitmap = getProjectBitmap(anims, fw, fh, max_layers);
		saveBitmap(getTempFile(file_name[0] + ".undo"), 
				true, false, (max_layers > 1) ? 2 : 1, anims, fw, fh);
	}
	
	void saveRedoProject() {
		EditAct act = current.getLocalClassName().equals("EditAct") ? (EditAct) current
				: previous.getLocalClassName().equals("EditAct") ? (EditAct) previous : null;
		act.saveCurrentFrame();
		
		resetUndo();
		// Saving a redo snapshot removes the undo file, so only one direction exists at a time.
		if (getTempFile(file_name[0] + ".undo").exists()) {
			getTempFile(file_name[0] + ".undo").delete();	
		}
		
		int anims = max_anims;
		int fw = image_width;
		int fh = image_height;
		
		bitmap = getProjectBitmap(anims, fw, fh, max_layers);
		saveBitmap(getTempFile(file_name[0] + ".redo"), 
				true, false, (max_layers > 1) ? 2 : 1, anims, fw, fh);
	}
	
	void loadSprite() {
		loadSprite(false);
	}
}
