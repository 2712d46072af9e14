package com.evrazo.lets8bit.art;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

public class EditAct extends Activity {
	public static Resources resources;

	public ImageView cursor, touch;
	private LinearLayout lay_main, lay_tools, lay_colors, lay_selection;
	public LinearLayout lay_sv_anims, lay_layers;

	public Button[] but_layer, but_anim;
	public EditView edit_view;

	private Button but_play, but_play2, but_conf;

	private boolean manage = false;
	public boolean play_state = false;
	private boolean play_state_old = false;

	public int frame_num = 0;

	public View selView;

	public Bitmap[] frames;
	public Drawable[] btm_layer, btm_anim;

	private LinearLayout.LayoutParams layoutParams;
	private HorizontalScrollView sv_anims;


	/**
	 * Toggles between playback and editing according to play_state. If anything fails, play_state
	 * is flipped back so the flag matches the screen, and play_state_old is left unchanged because
	 * it is only updated at the end of a successful pass.
	 */
	public void refreshPlayState() {
		try {
			Drawable drawable;

			if (play_state) {
				// The frame being edited is saved before makeFrames so that playback shows the
				// latest strokes. Undo history is cleared at this point.
				saveCurrentFrame();
				Global.get().resetUndo();

				makeFrames();

				drawable = resources.getDrawable(R.drawable.ic_stop);
				if (Global.get().conf_color_theme > 0) drawable = Global.get().getIconTheme(drawable);	

				if (!manage) {
					but_anim[Global.get().sel_anim].setBackgroundResource(R.drawable.but_mark_back);
					setPadding(but_anim[Global.get().sel_anim]);
				}

				but_conf.setCompoundDrawablesWithIntrinsicBounds(null, Global.get().getIconTheme(resources.getDrawable(R.drawable.ic_film)), null, null);
				but_play.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
				but_play2.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
				
				// Panels are hidden only when the state really changed and the edit mode is not 0.
				// A repeated call with the same state would otherwise replay the slide-out
				// animation.
				if (Global.get().mode_edit != 0 && play_state_old != play_state) {
					setInfo(false);
					lay_tools.setVisibility(View.GONE);
					lay_tools.startAnimation(Global.get().outside);

					// When tool 5 is active, only the selection bar is visible, so that bar is the
					// one hidden instead of the main or colour panels.
					if (Global.get().tool == 5) {
						lay_selection.setVisibility(View.GONE);
						lay_selection.startAnimation(Global.get().outside);
					} else {
						if (Global.get().mode_edit == 1) {
							lay_main.setVisibility(View.GONE);
							lay_main.startAnimation(Global.get().outside);
						} else lay_colors.setVisibility(View.GONE);
					}

					if (lay_layers.getVisibility() == View.VISIBLE) {
						lay_layers.setVisibility(View.GONE);
						lay_layers.startAnimation(Global.get().outside);
					}
				}

				// Playback always starts from the selected frame. The first bitmap is handed to
				// the view before the stepping callback is posted.
				frame_num = Global.get().sel_anim;
				edit_view.interbitmap = frames[frame_num];
				edit_view.play();
				mHandler.post(mStep);

				cursor.setVisibility(View.GONE);
				touch.setVisibility(View.GONE);
			} else {
				drawable = resources.getDrawable(R.drawable.ic_play);
				if (Global.get().conf_color_theme > 0) drawable = Global.get().getIconTheme(drawable);

				if (!manage) {
					frame_num = Global.get().sel_anim;
					but_anim[Global.get().sel_anim].setBackgroundResource(R.drawable.but_select_back);
					setPadding(but_anim[Global.get().sel_anim]);
				}

				// Scrolls so the selected frame button sits in the middle of the strip. For
				// example, with button 4, a size of 100 and a width of 500, the target is 400 -
				// (500 - 100) / 2 = 200.
				sv_anims.smoothScrollTo((int) ((float) Global.get().sel_anim * Global.get().button_size - ((float) sv_anims.getMeasuredWidth() - Global.get().button_size) / 2), 0);
				but_conf.setCompoundDrawablesWithIntrinsicBounds(null, Global.get().getIconTheme(resources.getDrawable(R.drawable.ic_conf)), null, null);
				but_play.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
				but_play2.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);

				if (Global.get().mode_edit != 0 && play_state_old != play_state) {
					setInfo(false);

					// Tool 9 brings back neither the selection bar nor the colour panels, only the
					// tool bar.
					if (Global.get().tool == 5) {
						lay_selection.setVisibility(View.VISIBLE);
						lay_selection.startAnimation(Global.get().inside);
					} else if (Global.get().tool != 9) {
						if (Global.get().mode_edit == 1) {
							lay_main.setVisibility(View.VISIBLE);
							lay_colors.setVisibility(View.VISIBLE);
							lay_main.startAnimation(Global.get().inside);
						} else {
							lay_colors.setVisibility(View.VISIBLE);
							lay_colors.startAnimation(Global.get().inside);
						}
					}

					lay_tools.setVisibility(View.VISIBLE);
					lay_tools.startAnimation(Global.get().inside);

					// The layer panel comes back only if it is hidden, the user enabled it, and
					// the edit mode is above 0.
					if (lay_layers.getVisibility() == View.GONE && Global.get().show_layers && Global.get().mode_edit > 0) {
						lay_layers.setVisibility(View.VISIBLE);
						lay_layers.startAnimation(Global.get().inside);
					}
				}

				// Stepping is stopped before the frame is reloaded, so a late step cannot replace
				// the bitmap that loadFrame sets.
				mHandler.removeCallbacks(mStep);
				loadFrame();
				edit_view.stop();

				if (edit_view.easyScroll && Global.get().conf_scroll_mode > 0) {
					cursor.setVisibility(View.VISIBLE);
					touch.setVisibility(View.VISIBLE);
					touch.setImageDrawable(resources.getDrawable(R.drawable.touch));
				} else {
					cursor.setVisibility(View.GONE);
					touch.setVisibility(View.GONE);
				}
			}

			play_state_old = play_state;
			changeTopPanel();
		} catch (Exception e) {
			play_state = !play_state;
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			play_state = !play_state;
			InfoBar.create(R.string.error_42, 0);
			e.printStackTrace();
		}

	}

	/**
	 * Rebuilds the composite "bitmap" file of every frame from its layer files, after making sure
	 * each frame has a first layer.
	 */
	public void refreshFramesFiles() {
		
		for (int i = 0; i < Global.get().max_anims; i++) {
			createFirstLayer(i);
			
			Global.get().bitmap = getFrameFromLayers(i);
			Global.get().saveBitmap(Global.get().getTempFile("bitmap" + Global.get().fillZeros(i)), true, false);
		}
		
	}
	
	/**
	 * Rebuilds the thumbnails of the selected layer and frame. Any failure is ignored, and the old
	 * thumbnails stay in place.
	 */
	public void refreshSample() {
		setUndoBut();

		try {
			// The longer side gets anim_width and the shorter side is scaled down by the aspect
			// ratio. For example, a 64x32 image with anim_width 80 has an aspect of 2, which gives
			// 80x40.
			int w = (int) Global.get().anim_width, h = (int) Global.get().anim_width;
			float aspect_ratio = (float) edit_view.image_width / (float) edit_view.image_height;

			if (edit_view.image_width < edit_view.image_height) w = (int) ((float) w * aspect_ratio); else h= (int) ((float) h / aspect_ratio);

			// Math.max keeps each side at least 1 pixel, because createScaledBitmap rejects a size
			// of 0.
			btm_layer[Global.get().sel_layer] = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(edit_view.bitmap, Math.max(w, 1), Math.max(h, 1), false));
			btm_anim[Global.get().sel_anim] = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(getFrameFromLayers(), Math.max(w, 1), Math.max(h, 1), false));

			// Index 3 is the bottom compound drawable, and passing it back keeps it while the top
			// icon is replaced.
			but_layer[Global.get().sel_layer].setCompoundDrawablesWithIntrinsicBounds(null, btm_layer[Global.get().sel_layer], null, but_layer[Global.get().sel_layer].getCompoundDrawables()[3]);
			but_anim[Global.get().sel_anim].setCompoundDrawablesWithIntrinsicBounds(null, btm_anim[Global.get().sel_anim], null, but_anim[Global.get().sel_anim].getCompoundDrawables()[3]);
		} catch (Exception e) {}

	}

	/**
	 * Composites all layers of the current frame. The selected layer is taken from the live edit
	 * bitmap, so strokes that are not yet saved are included. On failure it returns the edit
	 * bitmap alone, or null.
	 */
	public Bitmap getFrameFromLayers() {
		try {
			boolean b = false;
			Bitmap[] layers = Global.get().getLayers();
			Bitmap b_dest = Bitmap.createBitmap(Global.get().image_width, Global.get().image_height, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(b_dest);
			Paint paint = null;
			
			for (int i = 0; i < Global.get().max_layers; i++) {
				// Layers with a mode of 5 or more, or with alpha 0, are skipped.
				if (Global.get().layer_mode[i] < 5 && Global.get().layer_alpha[i] != 0) {
					layers[i].prepareToDraw();
					canvas.save();
					// The first layer that is drawn always uses paint mode 0, since there is
					// nothing beneath it to blend with. Later layers use their own blend mode.
					paint = edit_view.getPaint(b ? (int) Global.get().layer_mode[i] : 0);
					// layer_alpha is a percentage. For example, 50 becomes 50 * 255 / 100 = 127.
					paint.setAlpha(Global.get().layer_alpha[i] * 255 / 100);
					canvas.drawBitmap(i == Global.get().sel_layer ? edit_view.bitmap : layers[i], 0, 0, paint);
					canvas.restore();

					b = true;
				}
			}

			return b_dest;
		} catch (Exception e) {
			return (edit_view != null && edit_view.bitmap != null) ? edit_view.bitmap: null;
		} catch(OutOfMemoryError e) {
			InfoBar.create(R.string.error_44, -1);
			return (edit_view != null && edit_view.bitmap != null) ? edit_view.bitmap: null;
		}

	}

	/**
	 * Same compositing as above, but it reads only the stored layers of the given frame. It has no
	 * catch, so errors reach the caller.
	 */
	public Bitmap getFrameFromLayers(int anim) {
		boolean b = false;
		Bitmap[] layers = Global.get().getLayers(anim);
		Bitmap b_dest = Bitmap.createBitmap(Global.get().image_width, Global.get().image_height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(b_dest);
		Paint paint = null;
		
		for (int i = 0; i < Global.get().max_layers; i++) {
			if (Global.get().layer_mode[i] < 5 && Global.get().layer_alpha[i] != 0) {
				layers[i].prepareToDraw();
				canvas.save();
				paint = edit_view.getPaint(b ? (int) Global.get().layer_mode[i] : 0);
				paint.setAlpha(Global.get().layer_alpha[i] * 255 / 100);
				canvas.drawBitmap(layers[i], 0, 0, paint);
				canvas.restore();

				b = true;
			}
		}

		return b_dest;
	}

	/**
	 * Merges layers sup through inf inclusive. It returns null unless 0 <= sup < inf < max_layers.
	 */
	public Bitmap getMergedLayer(int num, int sup, int inf) {
		if (sup < 0 || sup >= Global.get().max_layers) return null;
		else if (sup >= inf) return null;
		else if (inf < 0 || inf >= Global.get().max_layers) return null;

		boolean b = false;
		Bitmap[] layers = Global.get().getLayers(num);
		Bitmap b_dest = Bitmap.createBitmap(Global.get().image_width, Global.get().image_height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(b_dest);
		Paint paint = null;

		for (int i = sup; i <= inf; i++) {
			if (Global.get().layer_mode[i] < 5 && Global.get().layer_alpha[i] != 0) {
				layers[i].prepareToDraw();
				canvas.save();
				paint = edit_view.getPaint(b ? (int) Global.get().layer_mode[i] : 0);
				paint.setAlpha(Global.get().layer_alpha[i] * 255 / 100);
				canvas.drawBitmap(layers[i], 0, 0, paint);
				canvas.restore();

				b = true;
			}
		}

		return b_dest;
	}

	public void saveCurrentFrame() {
		saveCurrentFrame(false);
	}

	/**
	 * Writes the frame only when maxNumber or number is not -1, or when force is true.
	 */
	public void saveCurrentFrame(boolean force) {
		saveScale();
		edit_view.checkSelection();

		if (Global.get().maxNumber != -1 || Global.get().number != -1 || force) {
			try {
				// With one layer, the frame entry shares the edit bitmap itself rather than a
				// composite. If building the frame fails, frames is set to null.
				frames[Global.get().sel_anim] = Global.get().max_layers > 1 ? getFrameFromLayers() : edit_view.bitmap;
			} catch (OutOfMemoryError | Exception e) {
				frames = null;
			}

			// When closing, the files are written on a separate thread. That thread then finishes
			// the activity and Global, or it sends message 1000 so the handler refreshes, but only
			// while EditAct is still current.
			if (Global.get().close) {
				Global.get().thread = new Thread(new Runnable() {
					public void run() {
						if (Global.get() == null) return;

						if (Global.get().max_layers > 1) {
							Global.get().bitmap = edit_view.bitmap;
							// The layer file is written before the composite, because
							// getFrameFromLayers reads the stored layers of the other layers.
							Global.get().saveBitmap(Global.get().getTempFile("layer" + Global.get().fillZeros(Global.get().sel_anim) + Global.get().fillZeros(Global.get().sel_layer)), true, false);

							Global.get().bitmap = getFrameFromLayers();
							Global.get().saveBitmap(Global.get().getTempFile("bitmap" + Global.get().fillZeros(Global.get().sel_anim)), true, false);
						} else {
							Global.get().bitmap = edit_view.bitmap;
							Global.get().saveBitmap(Global.get().getTempFile("bitmap" + Global.get().fillZeros(Global.get().sel_anim)), true, false);
						}

						if (Global.get().close) {
							Global.get().current.finish();
							Global.get().finish();
						} else {
							Global.get().thread = null;
							if (Global.get().current.getLocalClassName().equals("EditAct")) mHandler.sendEmptyMessage(1000);
						}
					}
				});

				Global.get().thread.setName("SavingCurrentFrame");
				Global.get().thread.setDaemon(false);
				Global.get().thread.setPriority(Thread.MAX_PRIORITY);
				Global.get().thread.start();
				
			} else {
				if (Global.get().max_layers > 1) {
					Global.get().bitmap = edit_view.bitmap;
					Global.get().saveBitmap(Global.get().getTempFile("layer" + Global.get().fillZeros(Global.get().sel_anim) + Global.get().fillZeros(Global.get().sel_layer)), true, false);

					Global.get().bitmap = getFrameFromLayers();
					Global.get().saveBitmap(Global.get().getTempFile("bitmap" + Global.get().fillZeros(Global.get().sel_anim)), true, false);
				} else {
					Global.get().bitmap = edit_view.bitmap;
					Global.get().saveBitmap(Global.get().getTempFile("bitmap" + Global.get().fillZeros(Global.get().sel_anim)), true, false);
				}
			}

		}

	}

	/**
	 * Inserts a new frame, either right after the selected one or at the end, depending on
	 * conf_add_after. An undo snapshot is saved first.
	 */
	public void addFrame(boolean duplicate) {
		Global.get().not_modify_image = false;
		Global.get().saveUndoProject();

		if ((Global.get().conf_add_after)) {
			// Files are moved from the last frame down to the one after the selection. Working
			// backwards means each rename goes to a slot that is already free, so no file is
			// overwritten. anim_rate must have room for max_anims + 1 entries.
			for (int i = Global.get().max_anims - 1; i > Global.get().sel_anim; i--) {
				Global.get().getTempFile("bitmap" + Global.get().fillZeros(i)).renameTo(Global.get().getTempFile("bitmap" + Global.get().fillZeros(i+1)));

				for (int j = 0; j < Global.get().max_layers; j++) {
					File src = Global.get().getTempFile("layer" + Global.get().fillZeros(i) + Global.get().fillZeros(j));

					// Frames can lack some layer files, so only files that exist are moved.
					if (src.exists()) {
						File dest = Global.get().getTempFile("layer" + Global.get().fillZeros(i+1) + Global.get().fillZeros(j));

						src.renameTo(dest);
					}
				}

				Global.get().anim_rate[i+1] = Global.get().anim_rate[i];
			}

			Global.get().max_anims++;
			Global.get().sel_anim++;

			if (duplicate) {
				Global.get().anim_rate[Global.get().sel_anim] = Global.get().anim_rate[Global.get().sel_anim - 1];

				File src = Global.get().getTempFile("bitmap" + Global.get().fillZeros(Global.get().sel_anim - 1));
				File dest = Global.get().getTempFile("bitmap" + Global.get().fillZeros(Global.get().sel_anim));

				try {
					Global.get().fileCopy(src, dest);
				} catch (IOException e) {}

				for (int i = 0; i < Global.get().max_layers; i++) {
					src = Global.get().getTempFile("layer" + Global.get().fillZeros(Global.get().sel_anim - 1) + Global.get().fillZeros(i));
					dest = Global.get().getTempFile("layer" + Global.get().fillZeros(Global.get().sel_anim) + Global.get().fillZeros(i));

					if (src.exists()) {
						try {
							Global.get().fileCopy(src, dest);
						} catch (IOException e) {}
					}
				}
			} else {
				// A new empty frame gets a default rate of 10.
				Global.get().anim_rate[Global.get().sel_anim] = 10;
				Global.get().loaded_bitmap = null;

				edit_view.loadBitmap();
				Global.get().bitmap = edit_view.bitmap;
				Global.get().saveBitmap(Global.get().getTempFile("bitmap" + Global.get().fillZeros(Global.get().sel_anim)), true, false);
			}

			Global.get().refreshAll();
		} else {
			makeFrames();

			Global.get().max_anims++;

			Button b = getAnimButton();

			lay_sv_anims.addView(b, layoutParams);
			int num = lay_sv_anims.indexOfChild(b);
			// The id is derived from the button's position in the strip, so a button can be mapped
			// back to its frame index.
			b.setId(-65536 + num);
			but_anim[num] = b;

			// frames is grown to the new count, with the new slot starting as null.
			frames = Arrays.copyOf(frames, Global.get().max_anims);

			if (duplicate) {
				try {
					frames[num] = Bitmap.createBitmap(frames[Global.get().sel_anim]);
				} catch (OutOfMemoryError e) {
					frames = null;
				}

				// The copy is taken from sel_anim before sel_anim is moved to the new frame.
				// Changing that order would copy the new, empty slot onto itself.
				File src = Global.get().getTempFile("bitmap" + Global.get().fillZeros(Global.get().sel_anim));
				File dest = Global.get().getTempFile("bitmap" + Global.get().fillZeros(num));

				try {
					Global.get().fileCopy(src, dest);
				} catch (IOException e) {}

				for (int i = 0; i < Global.get().max_layers; i++) {
					src = Global.get().getTempFile("layer" + Global.get().fillZeros(Global.get().sel_anim) + Global.get().fillZeros(i));
					dest = Global.get().getTempFile("layer" + Global.get().fillZeros(num) + Global.get().fillZeros(i));

					if (src.exists()) {
						try {
							Global.get().fileCopy(src, dest);
						} catch (IOException e) {}
					}
				}

				Global.get().anim_rate[num] = Global.get().anim_rate[Global.get().sel_anim];
				Global.get().sel_anim = num;
				
				Global.get().refreshAll();
			} else {
				try {
					frames[num] = getFrameFromLayers(num);
				} catch (OutOfMemoryError e) {
					frames = null;
				}
					
				btm_anim[num] = null;
				Global.get().anim_rate[num] = 10;
				Global.get().sel_anim = num;

				Global.get().loaded_bitmap = null;
				
				edit_view.loadBitmap();
				Global.get().bitmap = edit_view.bitmap;
				Global.get().saveBitmap(Global.get().getTempFile("bitmap" + Global.get().fillZeros(Global.get().sel_anim)), true, false);

				selView = but_anim[Global.get().sel_anim];
				selectBut(1, selView);
				mHandler.postDelayed(startConf, 100);
				loadFrame();
			}

		}

	}
	
	// Message 1000 is sent by the background saving thread once the frame is written
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			if(msg.what == 1000) {
				Global.get().refreshAll();
			}
		}
	};

}
