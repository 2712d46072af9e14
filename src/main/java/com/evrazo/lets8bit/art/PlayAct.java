/*
 * Plays an animation whose frames are kept as numbered temporary bitmap files, and lets the user
 * select, add, copy, delete, cut and move frames through a horizontal strip of thumbnail buttons.
 * Most shared state lives in the Global singleton (sel_anim, max_anims, btm_anim,
 * animation_speed), while frames, but_anim and the mg_* selection arrays are local. Each frame
 * button's id is its strip index plus -65536, so every listener turns a view id back into a frame
 * index by subtracting -65536. A single Handler drives all timing: one Runnable redraws at
 * MAX_FPS, one advances frames during playback, and one samples the frame rate once per second.
 * buildAnim, posted from onResume, loads the frame files and creates the strip; selection,
 * playback and editing all rely on frames and but_anim having been built by it first.
 */
package com.evrazo.lets8bit.art;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.text.DecimalFormat;
import java.util.Arrays;

/**
 * Has two modes: a normal player mode, and a management mode (manage true) in which taps on frame
 * buttons toggle them into or out of the mg_pos selection instead of showing that frame.
 */
public class PlayAct extends Activity {

	private boolean manage = false; // режим выделения
	private boolean move = false; // перемещение выделенного блока
	/**
	 * Count of valid entries at the front of mg_pos; entries past this count are stale and must
	 * not be read.
	 */
	private int mg_number = 0; // кол-во выделенных фреймов
	/**
	 * Frame indices of the selection; sortPos puts them in descending order before they are
	 * removed, copied or moved. Sized to MAX_ANIMS by buildAnim.
	 */
	private int mg_pos[]; // порядок выделенных фреймов
	/**
	 * Kept parallel to mg_pos: cutSelected fills it with the selected frames' bitmaps, and sortPos
	 * swaps it together with mg_pos so each bitmap stays paired with its index.
	 */
	private Bitmap mg_bitmap[]; // изображения выделенных фреймов
	public Bitmap frames[]; // массив загруженных фреймов
	public Button but_anim[]; // кнопки переключения фреймов
	public int frame_num = 0; // текущий проигрываемый фрейм
	/**
	 * Set in buildAnim from MAX_PX and the image size; every per-frame array is allocated with
	 * this length.
	 */
	public int MAX_ANIMS; // максимальное количество фреймов

	/**
	 * Set at the end of buildAnim, so onResume builds the strip only once per activity instance.
	 */
	private boolean samples_loaded = false; // загружены ли фреймы

	private LinearLayout.LayoutParams layoutParams;
	private RelativeLayout frame;
	private Button but_play;
	private Button but_add;
	private Button but_delete;
	private Button but_load;
	private Button but_manager;
	private Button but_close;
	private Button but_conf;
	public PlayView play_view;
	private LinearLayout lay_anims;
	private HorizontalScrollView sv_anims;
	private LinearLayout lay_manage;
	private LinearLayout lay_ext_tools;
	private LinearLayout lay_ext_info;
	private LinearLayout lay_main;
	private LinearLayout lay_ext_main;
	private TextView text_frame;
	private TextView text_info;
	private TextView text_speed;
	private TextView text_manager;
	private TextView text_move;
	private TextView text_clear;
	private TextView text_invert;
	boolean play_state; // состояние проигрывателя

	/**
	 * Thumbnail scale set in buildAnim: anim_width divided by the longer side of the image.
	 */
	private double sc; // коэффицент масштабирования
	private int w, h; // ширина и высота фрейма

	/**
	 * The frame index and frame count last written to text_frame; setInfo rewrites the label only
	 * when one of them changes.
	 */
	private int fr0;
	private int max0;

	/**
	 * Redraws counted by mRunnable since the last fpsCheck; fpsCheck resets it to 1 every second,
	 * and fps0 keeps the last sampled value for display.
	 */
	private int fps;
	private int fps0;
	/**
	 * Cached play state and speed last shown, compared in setInfo so labels are rewritten and
	 * animated only on change.
	 */
	private boolean info0;
	private float sp0;

	/**
	 * Read from the launching intent's "open" extra: 1 imports a file as the whole image, 2
	 * imports it as a new block of frames; 0 means nothing to open.
	 */
	int open_type = 0;

	/**
	 * Handles clicks for the toolbar buttons, the management panel texts and every frame button.
	 * For most toolbar actions, a click made in management mode only leaves that mode.
	 */
	View.OnClickListener listener = new View.OnClickListener() {
		@SuppressLint("ResourceType")
		@Override
		public void onClick(View view) {

			switch (view.getId()) {
			// кнопка меню
			case R.id.but_conf:
				if (manage) {
					cancelManage();
				} else {
					play_view.changeMode();
					changeMode();
				}
				break;
			// кнопка сохранения в файл
			case R.id.but_load:
				if (manage) {
					cancelManage();
				} else {
					if (play_state) {
						play_state = false;
						refreshPlayState();
					}
					FileBar.create();
				}
				break;
			// управление фреймами
			case R.id.but_manager:
				if (manage) { // выйти из режима управление фреймами
					cancelManage();
				} else { // включить режим управления фреймами
					startManage();
					selectBut(but_anim[Global.get().sel_anim]);
				}
				break;
			// закрыть текущую активность
			case R.id.but_close:
				if (manage) { // выйти из режима управление фреймами
					cancelManage();
				} else {
					FakeLoadBar.create();
					Runnable closeAct = new Runnable() {
						@Override
						public void run() {
							FakeLoadBar.close();
							finish();
							startActivity(new Intent().setClass(PlayAct.this,
									EditAct.class));
						}
					};
					// The close runs on a later pass of the message loop, after the load bar has
					// been created; it then finishes this activity and starts EditAct.
					mHandler.postDelayed(closeAct, 1);
				}
				break;
			// вырезать выделение
			case R.id.text_move:
				cutSelected();
				break;
			// добавить фрейм или скопировать выделение
			case R.id.but_add:
				// Outside management mode this copies the current frame straight away. In
				// management mode it only opens an InfoBar with code 16; the copy of the selection
				// is not done here.
				if (play_state) {
					InfoBar.create(R.string.stop_play_before, 0);
				} else {
					if (!manage) {
						copySelected();
					} else {
						if (mg_number > 0) {
							InfoBar.create(R.string.copy_frames, 16);
							break;
						} else {
							InfoBar.create(R.string.error_21, 0);
							break;
						}
					}
				}
				break;
			// удалить фрейм
			case R.id.but_delete:
				if (play_state) {
					InfoBar.create(R.string.stop_play_before, 0);
				} else {
					// At least one frame must always remain, so deleting is refused when only one
					// frame exists. The delete itself is not done here: InfoBar code 14 is opened
					// instead.
					if (Global.get().max_anims > 1) {
						if (!manage) {
							InfoBar.create(R.string.remove_frames, 14);
						} else {
							if (mg_number > 0) {
								InfoBar.create(R.string.remove_frames, 14);
								break;
							} else {
								InfoBar.create(R.string.error_21, 0);
								break;
							}
						}
					} else {
						InfoBar.create(
								String.format(getString(R.string.error_26),
										String.valueOf(MAX_ANIMS)), 0);
					}
				}
				break;
			// очистить выделение
			case R.id.text_clear:
				clearSelection();
				break;
			// инвертировать выделение
			case R.id.text_invert:
				invertSelection();
				break;
			// кнопка запуска проигрывания
			case R.id.but_play:
				if (manage) { // выключить режим управления фреймами
					cancelManage();
				} else {
					if (!manage) {
						play_state = !play_state;
						refreshPlayState();
					} else {
						cancelManage();
					}
				}
				break;
			// настройка скорости проигрывания
			case R.id.text_speed:
				if (manage) {
					cancelManage();
				} else {
					PlaybackBar.create();
				}
				break;
			// наложение выделения на фреймы
			// или переключение на новый фрейм
			default:
				// Only frame buttons fall through to here, with ids from -65536 upward. For
				// example, the button for frame 3 has id -65533, and -65533 - (-65536) gives 3.
				if (view.getId() >= -65536) {
					// Tapping a frame while playing only stops the playback; it does not select
					// that frame.
					if (play_state) {
						play_state = false;
						refreshPlayState();
					} else {
						// During a move, tapping a frame that is itself in the selection is
						// ignored. Any other frame becomes the drop target in sel_anim, and
						// InfoBar code 15 is opened to carry out the move.
						if (manage && move) {
							boolean ok = true;
							for (int i = 0; i < mg_number; i++) {
								if (mg_pos[i] == view.getId() - (-65536))
									ok = false;
							}
							if (ok) {
								Global.get().sel_anim = view.getId()
										- (-65536);
								InfoBar.create(R.string.move_frames, 15);
							}
						} else {
							selectBut(view);
						}
					}
				}
				break;
			}
		}
	};

	// долгое нажатие
	View.OnLongClickListener longlistener = new View.OnLongClickListener() {
		@SuppressLint("ResourceType")
		@Override
		public boolean onLongClick(final View view) {

			switch (view.getId()) {
			// кнопка запуска проигрывания
			case R.id.but_play:
				if (!manage) {
					PlaybackBar.create();
				} else {
					cancelManage();
				}
				break;

			default:
				// A long press on a frame outside management mode selects that frame and enters
				// management mode. Because false is returned, the ordinary click still runs on
				// release and, now in management mode, toggles that frame through selectBut.
				if (view.getId() >= -65536) {
					if (!manage) {
						selectBut(view);
						startManage();
					}
				}
				break;
			}
			return false;
		}
	};

	// выключить режим управления фреймами по любому касанию к проигрывателю
	View.OnTouchListener view_listener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View sender, MotionEvent event) {
			// Always returns false, so PlayView still receives the touch after management mode has
			// been closed.
			try {
				if (!manage) {
					return false;
				}
				cancelManage();
			} catch (final IllegalArgumentException e) {
				return false;
			}
			return false;
		}
	};

	// скорость экрана
	Handler mHandler = new Handler();
	/**
	 * Redraw loop. It counts each pass in fps and reschedules itself every 1000 / MAX_FPS ms,
	 * which is 33 ms at 30. Removing the callback before reposting keeps at most one pending copy.
	 */
	Runnable mRunnable = new Runnable() {
		@Override
		public void run() {
			fps++;
			play_view.redraw();
			mHandler.removeCallbacks(mRunnable);
			mHandler.postDelayed(mRunnable, 1000 / Global.get().MAX_FPS);
		}
	};

	// скорость проигрывания
	Runnable mStep = new Runnable() {
		// Playback step. When stopped, it shows the selected frame once and does not reschedule.
		// When playing, it advances frame_num with wrap-around and reposts itself after 10000 /
		// animation_speed ms, so animation_speed is in tenths of a frame per second: 120 gives 83
		// ms, about 12 fps.
		@Override
		public void run() {
			if (!play_state) {
				play_view.bitmap = frames[Global.get().sel_anim];
				play_view.redraw();
				mHandler.removeCallbacks(mStep);
			} else {
				if (++frame_num >= Global.get().max_anims) {
					frame_num = 0;
				}
				// Centres the current button in the strip: x = index * size - viewWidth / 2 + size
				// / 2. For example, with 60 px buttons, a 600 px view and frame 10, the scroll
				// position is 600 - 300 + 30 = 330.
				sv_anims.smoothScrollTo(frame_num * (int) Global.get().button_size
						- sv_anims.getMeasuredWidth() / 2
						+ (int) Global.get().button_size / 2, 0);
				// With interpolation on, the frame after frame_num (wrapping to 0) goes into
				// bitmap or interbitmap, depending on play_view.refreshCheck().
				if (Global.get().conf_play_interpolation) {
					if (!play_view.refreshCheck()) {
						play_view.bitmap = frames[frame_num + 1 >= Global.get().max_anims ? 0
								: frame_num + 1];
					} else {
						play_view.interbitmap = frames[frame_num + 1 >= Global.get().max_anims ? 0
								: frame_num + 1];
					}
				} else {
					play_view.bitmap = frames[frame_num];
				}
				play_view.redraw();
				if (Global.get().mode_edit == 2)
					setInfo(false);
				mHandler.removeCallbacks(mStep);
				mHandler.postDelayed(mStep, 10000 / Global.get().animation_speed);
			}
		}
	};

	/**
	 * Once per second, it shows the number of redraws counted in fps (only when the full panel,
	 * mode 2, is visible) and then restarts the count.
	 */
	Runnable fpsCheck = new Runnable() {
		@Override
		public void run() {
			if (Global.get().mode_edit == 2)
				setInfo(true);
			fps = 1;
			mHandler.removeCallbacks(fpsCheck);
			mHandler.postDelayed(fpsCheck, 1000);
		}
	};

	/**
	 * Refreshes labels and the play state, and recentres the strip on sel_anim. It is posted with
	 * a delay after layout changes so that the strip's measured width is available.
	 */
	Runnable startConf = new Runnable() {
		@Override
		public void run() {
			setInfo(false);
			refreshPlayState();
			sv_anims.smoothScrollTo(Global.get().sel_anim
					* (int) Global.get().button_size - sv_anims.getMeasuredWidth()
					/ 2 + (int) Global.get().button_size / 2, 0);
			mHandler.removeCallbacks(startConf);
		}
	};

	Runnable startAnim = new Runnable() {
		@Override
		public void run() {
			play_view.redraw();
			setInfo(false);
			mHandler.removeCallbacks(startAnim);
		}
	};

	/**
	 * Shares the saved GIF through the system chooser. The default save directory or the normal
	 * GIF path is used depending on conf_def_dir_save. error_39 is shown when the file does not
	 * exist, and error_33 when no app can take the intent.
	 */
	Runnable share = new Runnable() {
		@Override
		public void run() {
			File shared_file;
			if (Global.get().conf_def_dir_save) {
				shared_file = Global.get().getDefDirGif();
			} else {
				shared_file = Global.get().getGif();
			}

			if (shared_file.exists()) {
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("image/jpeg");
				shareIntent
						.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(shared_file));
				shareIntent.putExtra(
						Intent.EXTRA_SUBJECT,
						"[" + getString(R.string.app_name) + "] "
								+ Global.get().gif_name);
				try {
					startActivity(Intent.createChooser(shareIntent,
							getString(R.string.share_via)));
				} catch (ActivityNotFoundException activityNotFound) {
					InfoBar.create(R.string.error_33, 0);
				}
			} else {
				InfoBar.create(R.string.error_39, 0);
			}
			mHandler.removeCallbacks(share);
		}
	};

	// генерация контрола и фреймов
	Runnable buildAnim = new Runnable() {
		@Override
		public void run() {
			// удаление контрола
			lay_anims.removeAllViews();

			// определение высоты и ширины фрейма
			w = play_view.image_width;
			h = play_view.image_height;
			// The longer side is scaled to anim_width. For example, with anim_width 48 and a 16x8
			// image, sc is 3 and the thumbnails are 48x24.
			sc = w > h ? Global.get().anim_width
					/ (double) play_view.image_width
					: Global.get().anim_width / (double) play_view.image_height;

			// The frame count is capped so that width*height*frames stays within MAX_PX, and is
			// at least 1. For example, MAX_PX 2^23 with 128x128 frames allows 512 frames.
			MAX_ANIMS = Math.max(1, Global.get().MAX_PX / (play_view.image_width * play_view.image_height));

			// The stored frame count and the selection are clamped into the new limit before any
			// array is indexed with them.
			if (Global.get().max_anims > MAX_ANIMS) {
				Global.get().max_anims = MAX_ANIMS;
			}
			if (Global.get().sel_anim >= Global.get().max_anims) {
				Global.get().sel_anim = Global.get().max_anims - 1;
			}

			but_anim = new Button[MAX_ANIMS];
			// The thumbnail cache is kept across builds unless it does not exist yet or
			// btm_refresh asks for it to be rebuilt.
			if (Global.get().btm_anim == null || Global.get().btm_refresh) {
				Global.get().btm_anim = new Bitmap[MAX_ANIMS];
			}
			
			frames = new Bitmap[MAX_ANIMS];

			mg_pos = new int[MAX_ANIMS];
			mg_bitmap = new Bitmap[MAX_ANIMS];

			// Frame i is always stored as the temp file named "bitmap" plus fillZeros(i).
			// removeFrame, copySelected and moveSelected rely on the same naming.
			File[] files = new File[Global.get().max_anims];
			
			for (int i = 0; i < Global.get().max_anims; i++) {
				files[i] = Global.get().getTempFile("bitmap"+ Global.get().fillZeros(i));
			}

			Bitmap[] bitmaps = Global.get().loadFrames(files, false);
			
				System.arraycopy(bitmaps, 0, frames, 0, bitmaps.length);
				
				if(frames.length < files.length){
					Global.get().max_anims = frames.length;
				}
			// основной цикл сборки
			for (int i = 0; i < Global.get().max_anims; i++) {

				// The strip was emptied at the start, so the child index x of each new button
				// equals i, and it also determines the button's id.
				Button button = getButton();
				lay_anims.addView(button, layoutParams);
				int x = lay_anims.indexOfChild(button);

				button.setId(x + (-65536));
				but_anim[x] = button;

				try {

					// Thumbnails are rescaled only when a refresh was requested; otherwise the
					// cached btm_anim entry at this index is reused.
					if (Global.get().btm_refresh) {
						Global.get().btm_anim[x] = Bitmap.createScaledBitmap(
								frames[i], (int) (sc * w), (int) (sc * h),
								false);
					}

					BitmapDrawable dr = new BitmapDrawable(
							getResources(), Global.get().btm_anim[x]);

					but_anim[x].setCompoundDrawablesWithIntrinsicBounds(null,
							null, null, dr);
				} catch (Exception e) { // фрейм без превью при ошибке
				}
			}

			// Later rebuilds reuse these thumbnails until some code sets btm_refresh again.
			Global.get().btm_refresh = false;

			// для оптимизации скорости отрисовки
			for (int i = 0; i < Global.get().max_anims; i++) {
				frames[i].prepareToDraw();
			}

			// Outside management mode the current frame is highlighted again. In management mode
			// the selection is emptied and any move is dropped, and selectBut(null) draws every
			// button unselected.
			if (!manage) {
				selectBut(but_anim[Global.get().sel_anim]);
			} else {
				mg_number = 0;
				move = false;
				selectBut(null);
			}

			// Recentres the strip once the new buttons have been laid out.
			mHandler.postDelayed(startConf, 50);

			System.gc();

			samples_loaded = true;
		}
	};

	// показать панель загрузки изображения с SD
	Runnable splashOpenBar = new Runnable() {
		@Override
		public void run() {
			Global.get().opened_goto_show = false;
			Global.get().lastFiles(true);
			OpenAsList.create();
		}
	};

	// показать панель сохранения на SD
	Runnable splashSaveBar = new Runnable() {
		@Override
		public void run() {
			Global.get().saved_goto_show = false;
			FileBar.create();
		}
	};

	// загрузка изображения с SD
	Runnable openAction = new Runnable() {
		@Override
		public void run() {
			File filepath;
			switch (open_type) {
			// import as global file
			case 1:
				// While not_modify_image is set the import goes ahead. Otherwise InfoBar code 7 is
				// opened with the confirm_open_image text.
				if (Global.get().not_modify_image) {
					Global.get().saveConf();

					filepath = Global.get().opened_file;
					// The last four characters are taken as the extension; for example, "walk.gif"
					// gives ".gif".
					String type = filepath.getName().substring(
							filepath.getName().length() - 4);
					if (type.equalsIgnoreCase(Global.get().GIF)) { // if Gif
						Global.get().lastFiles(false);
						Global.get().file_dir[0] = filepath.getAbsolutePath()
								.substring(
										0,
										filepath.getAbsolutePath().lastIndexOf(
												File.separator));
						Global.get().file_name[0] = filepath.getName();

						try {
							GifDecoder d = new GifDecoder();
							// A read status of 0 means the GIF was decoded, so its frame count is
							// used. Any other status or any exception leaves a single frame.
							if (d.read(new FileInputStream(filepath)) == 0) {
								Global.get().max_anims = d.frameCount;
							} else {
								Global.get().max_anims = 1;
							}
						} catch (Exception e) {
							Global.get().max_anims = 1;
						}

						// A GIF with several frames is handed to LoadBar code 43 and the sprite
						// check is skipped. A one-frame GIF falls through to the sprite check.
						if (Global.get().max_anims > 1) {
							LoadBar.create(43);
							break;
						}
					}

					// check sprite
					int anims_info[] = Global.get().checkSpriteIndex(
							Global.get().opened_file);
					if (anims_info != null) { // is sprite
						Global.get().lastFiles(false);
						Global.get().file_dir[0] = filepath.getAbsolutePath()
								.substring(
										0,
										filepath.getAbsolutePath().lastIndexOf(
												File.separator));
						Global.get().file_name[0] = filepath.getName();

						Global.get().max_anims = anims_info[0];
						Global.get().image_width = anims_info[1];
						Global.get().image_height = anims_info[2];
						LoadBar.create(31);
						break;
					}
					OpenSpriteBar.create(false);
					break;

				} else {
					InfoBar.create(R.string.confirm_open_image, 7);
					break;
				}
				// import new block
			case 2:
				// A block can be added only while fewer than MAX_ANIMS frames exist.
				if (Global.get().max_anims < MAX_ANIMS) {
					OpenSpriteBar.create(true);
				} else {
					InfoBar.create(
							String.format(getString(R.string.error_26),
									String.valueOf(MAX_ANIMS)), 0);
				}
				break;
			}
		}
	};

	// создание активности
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Global must be initialised before any Global.get() call below, including the theme
		// lookup.
		Global.init(this);
		super.setTheme(Global.get().getTheme(0)); // применение стандартной
													// темы для текущей
													// активити
		setContentView(R.layout.play_act);
		overridePendingTransition(R.anim.inside, R.anim.outside);

		// The editor below hands over its current frame as drawn (composed when there are layers)
		// in Global.bitmap, which saveCurrentFrame writes in onPostCreate.
		if (Global.get().current.getLocalClassName().equals("EditAct")) ((EditAct) Global.get().current).saveCurrentFrame(true);
		// From here on, Global refers to this player as the current and previous activity.
		Global.get().current = this;
		Global.get().previous = this;

		// Playback starts running when autoplay is configured; refreshPlayState applies this once
		// startConf runs.
		play_state = Global.get().conf_autoplay;
		Global.get().btm_refresh = true; // the strip's thumbnails are built anew for this player

		frame = (RelativeLayout) findViewById(R.id.frame);
		sv_anims = (HorizontalScrollView) findViewById(R.id.sv_anims);
		lay_anims = (LinearLayout) findViewById(R.id.lay_anims);
		lay_manage = (LinearLayout) findViewById(R.id.lay_manage);
		// The management panel stays hidden until startManage shows it.
		lay_manage.setVisibility(View.GONE);
		lay_ext_tools = (LinearLayout) findViewById(R.id.lay_ext_tools);
		lay_ext_info = (LinearLayout) findViewById(R.id.lay_ext_info);
		lay_main = (LinearLayout) findViewById(R.id.lay_main);
		lay_ext_main = (LinearLayout) findViewById(R.id.lay_ext_main);
		play_view = (PlayView) findViewById(R.id.play_view);
		// Any touch on the player view closes management mode.
		play_view.setOnTouchListener(view_listener);
		play_view.setWillNotDraw(false);

		text_frame = (TextView) findViewById(R.id.text_frame);
		text_info = (TextView) findViewById(R.id.text_info);
		text_speed = (TextView) findViewById(R.id.text_speed);
		text_manager = (TextView) findViewById(R.id.text_manager);
		text_move = (TextView) findViewById(R.id.text_move);
		text_clear = (TextView) findViewById(R.id.text_clear);
		text_invert = (TextView) findViewById(R.id.text_invert);

		TextView text_ld = (TextView) findViewById(R.id.text_load);
		text_ld.setTypeface(Global.get().font);
		text_frame.setTypeface(Global.get().font);
		text_info.setTypeface(Global.get().font);
		text_speed.setTypeface(Global.get().font);
		text_manager.setTypeface(Global.get().font);
		text_move.setTypeface(Global.get().font);
		text_clear.setTypeface(Global.get().font);
		text_invert.setTypeface(Global.get().font);

		but_play = (Button) findViewById(R.id.but_play);
		but_add = (Button) findViewById(R.id.but_add);
		but_delete = (Button) findViewById(R.id.but_delete);
		but_load = (Button) findViewById(R.id.but_load);
		but_manager = (Button) findViewById(R.id.but_manager);
		but_close = (Button) findViewById(R.id.but_close);
		but_conf = (Button) findViewById(R.id.but_conf);

		but_play.setOnClickListener(listener);
		but_add.setOnClickListener(listener);
		but_delete.setOnClickListener(listener);
		but_load.setOnClickListener(listener);
		but_close.setOnClickListener(listener);
		but_manager.setOnClickListener(listener);
		but_conf.setOnClickListener(listener);
		text_move.setOnClickListener(listener);
		text_clear.setOnClickListener(listener);
		text_invert.setOnClickListener(listener);
		text_speed.setOnClickListener(listener);

		// Among the toolbar buttons only play has a long-press action: it opens the speed panel.
		but_play.setOnLongClickListener(longlistener);

		Global.get().setButTheme(new Button[] { but_add, but_load, but_delete,
				but_manager, but_conf, but_close, but_play });
		Global.get().setLayTheme(
				new LinearLayout[] { lay_manage, lay_ext_tools, lay_ext_main,
						lay_main });
		Global.get().setTextTheme(
				new TextView[] { text_speed, text_move, text_clear,
						text_invert });

		// One shared set of layout parameters is used for every frame button added to the strip.
		layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.setMargins((int) Global.get().button_margins,
				(int) Global.get().button_margins, (int) Global.get().button_margins,
				(int) Global.get().button_margins);

		// Called with true so that fps0 is taken from the current count, which is still 0, and the
		// speed label is filled from the start.
		setInfo(true);

	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		// Applies the current mode_edit visibility before the first frame is shown.
		changeMode();

		// Runs before onResume posts buildAnim, so the frames loaded from the temp files already
		// include the frame the editor handed over.
		saveCurrentFrame();

		// An image opened before this activity started (and still flagged to be shown) brings up
		// the open panel after 400 ms.
		if (Global.get().opened_bitmap != null && Global.get().opened_file != null
				&& Global.get().opened_goto_show) {
			mHandler.postDelayed(splashOpenBar, 400);
		}

		// open type
		if (getIntent().hasExtra("open")) {
			// A positive type schedules openAction after 350 ms, and the player starts stopped
			// even if autoplay is on.
			open_type = getIntent().getIntExtra("open", 0);
			if (open_type > 0) {
				mHandler.postDelayed(openAction, 350);
				if (play_state) {
					play_state = false; // disable play mode
				}
			}
		}
	}

	// создание кнопки загрузки фреймов
	private Button getButton() {

		Button button = new Button(PlayAct.this);

		button.setWidth((int) Global.get().button_width);
		button.setHeight((int) Global.get().button_width);

		button.setBackgroundResource(Global.get().getTheme(2));
		button.setPadding((int) (Global.get().button_width - Global.get().anim_width) / 2,
				(int) (Global.get().button_width - Global.get().anim_width) / 2,
				(int) (Global.get().button_width - Global.get().anim_width) / 2,
				(int) (Global.get().button_width - (int) (h * sc)) / 2);

		button.setGravity(Gravity.CENTER);
		button.setOnClickListener(listener);
		button.setOnLongClickListener(longlistener);

		return button;
	}

	// текстовая информация
	public void setInfo(boolean fps) {

		if ((!play_state && Global.get().sel_anim != fr0)
				|| (play_state && frame_num != fr0)
				|| Global.get().max_anims != max0) {
			// While playing the counter follows the frame being played; while stopped it follows
			// the selected frame. For example, frame index 3 of 10 is shown as "4/10".
			fr0 = play_state ? frame_num : Global.get().sel_anim;
			max0 = Global.get().max_anims;
			text_frame.setText(String.valueOf(fr0 + 1) + "/"
					+ String.valueOf(max0));
		}

		if (info0 != play_state) {
			info0 = play_state;
			text_info.setText(info0 ? R.string.play_state : R.string.stop_state);
			text_info.startAnimation(Global.get().inside);
		}

		// sp0 is the speed in frames per second (animation_speed * 0.1), and the multiplier is sp0
		// divided by ANIMATION_SPEED. Below 10 tenths the speed is shown as a fraction (5 gives
		// "0.5"); from 10 up it is shown as a whole number (120 gives "12").
		if (sp0 != Global.get().animation_speed * 0.1 || fps) {
			sp0 = (float) (Global.get().animation_speed * 0.1);

			// The displayed frame rate is sampled only on calls with fps true, which come from
			// fpsCheck and onCreate.
			if (fps) {
				fps0 = this.fps;
			}

			String text;

			if (Global.get().animation_speed < 10) {
				text = new DecimalFormat("0.##").format(sp0
						/ Global.get().ANIMATION_SPEED)
						+ "x ("
						+ String.valueOf(sp0);
			} else {
				text = new DecimalFormat("0.#").format(sp0
						/ Global.get().ANIMATION_SPEED)
						+ "x ("
						+ String.valueOf((int) sp0);
			}

			text_speed.setText(text + "/" + String.valueOf(fps0) + " "
					+ getResources().getString(R.string.frame_per_sec) + ")");
		}
	}

	/**
	 * Writes to the temp file of the selected frame, using the same name pattern that buildAnim
	 * reads back.
	 */
	public void saveCurrentFrame() {
		Global.get().saveBitmap(
				Global.get().getTempFile(
						"bitmap" + Global.get().fillZeros(Global.get().sel_anim)), 
						true,
				false);
	}

	// обновление иконки проигрывателя и позиции выбранного фрейма
	public void refreshPlayState() {

		Drawable drawable = null;

		if (play_state) {
			drawable = getResources().getDrawable(R.drawable.ic_stop);
			if (Global.get().conf_color_theme > 0) {
				drawable = Global.get().getIconTheme(drawable);
			}
			if (!manage) {
				but_anim[Global.get().sel_anim]
						.setBackgroundResource(R.drawable.but_mark_back);
				but_anim[Global.get().sel_anim].setPadding((int) (Global.get().button_width - Global.get().anim_width) / 2,
						(int) (Global.get().button_width - Global.get().anim_width) / 2,
						(int) (Global.get().button_width - Global.get().anim_width) / 2,
						(int) (Global.get().button_width - (int) (h * sc)) / 2);
			}
			// The frame after frame_num (wrapping to 0) is preloaded as the interpolation target
			// before stepping starts.
			play_view.interbitmap = frames[frame_num + 1 >= Global.get().max_anims ? 0 : frame_num + 1];
		} else {
			drawable = getResources().getDrawable(R.drawable.ic_play);
			if (Global.get().conf_color_theme > 0) {
				drawable = Global.get().getIconTheme(drawable);
			}
			if (!manage) {
				// When stopping, the playback position jumps back to the selected frame, so the
				// next play starts from there.
				frame_num = Global.get().sel_anim;
				but_anim[Global.get().sel_anim]
						.setBackgroundResource(R.drawable.but_select_back);
				but_anim[Global.get().sel_anim].setPadding((int) (Global.get().button_width - Global.get().anim_width) / 2,
						(int) (Global.get().button_width - Global.get().anim_width) / 2,
						(int) (Global.get().button_width - Global.get().anim_width) / 2,
						(int) (Global.get().button_width - (int) (h * sc)) / 2);
			}
			sv_anims.smoothScrollTo(Global.get().sel_anim
					* (int) Global.get().button_size
					- sv_anims.getMeasuredWidth() / 2
					+ (int) Global.get().button_size / 2, 0);
		}
		but_play.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null,
				null);
		mHandler.post(mStep);
		setInfo(false);
	}

	// выбор фрейма
	@SuppressLint("ResourceType")
	public void selectBut(View sender) {
		if (!manage) {
			// If the selection fell off the end after frames were removed, it is clamped and the
			// last button replaces sender.
			if (Global.get().sel_anim >= Global.get().max_anims) {
				Global.get().sel_anim = Global.get().max_anims - 1;
				sender = but_anim[Global.get().sel_anim];
			}

			int btnw_temp = 0;

			int image_width = play_view.image_width;
			int image_height = play_view.image_height;

			if (image_width > image_height) {
				btnw_temp = (int) (image_height * ((double) Global.get().anim_width / (double) image_width));
			} else {
				btnw_temp = (int) (image_height * ((double) Global.get().anim_width / (double) image_height));
			}

			Global.get().setButTheme(btnw_temp, but_anim);
			Global.get().setButTheme(btnw_temp, (Button) sender, true);

			// set selected anim
			if (sender.getId() - (-65536) != Global.get().sel_anim
					&& sender.getId() >= -65536
					&& sender.getId() < MAX_ANIMS - (65536)) {
				Global.get().sel_anim = sender.getId() - (-65536);
			}

			// When stopped, mStep shows the newly selected frame at once; during playback the
			// running mStep keeps control.
			if (!play_state) {
				mHandler.post(mStep);
			}

			setInfo(false);
		} else {
			// Any selection change in management mode ends a pending move.
			move = false;
			if (sender != null) {
				togglePos(sender);
				if (sender.getId() - (-65536) != Global.get().sel_anim) {
					Global.get().sel_anim = sender.getId() - (-65536);
				}
			} else {
				if (Global.get().sel_anim >= Global.get().max_anims) {
					Global.get().sel_anim = Global.get().max_anims - 1;
				}
			}

			for (int r = 0; r < Global.get().max_anims; r++) {

				// With no sender and an empty selection, every button is drawn in the plain theme.
				if (sender != null || mg_number > 0) {
					boolean find = false;
					for (int i = 0; i < mg_number; i++) {
						if (mg_pos[i] == r) {
							find = true;
						}
					}
					if (find) {
						but_anim[r]
								.setBackgroundResource(R.drawable.but_select_back);
						but_anim[r].setPadding((int) (Global.get().button_width - Global.get().anim_width) / 2,
								(int) (Global.get().button_width - Global.get().anim_width) / 2,
								(int) (Global.get().button_width - Global.get().anim_width) / 2,
								(int) (Global.get().button_width - (int) (h * sc)) / 2);
					} else {
						but_anim[r].setBackgroundResource(Global.get()
								.getTheme(2));
						but_anim[r].setPadding((int) (Global.get().button_width - Global.get().anim_width) / 2,
								(int) (Global.get().button_width - Global.get().anim_width) / 2,
								(int) (Global.get().button_width - Global.get().anim_width) / 2,
								(int) (Global.get().button_width - (int) (h * sc)) / 2);
					}
				} else {
					but_anim[r].setBackgroundResource(Global.get().getTheme(2));
					but_anim[r].setPadding((int) (Global.get().button_width - Global.get().anim_width) / 2,
							(int) (Global.get().button_width - Global.get().anim_width) / 2,
							(int) (Global.get().button_width - Global.get().anim_width) / 2,
							(int) (Global.get().button_width - (int) (h * sc)) / 2);
				}
			}
		}
	}

	// выбор режим работы проигрывателя
	private void changeMode() {
		switch (Global.get().mode_edit) {
		case 0: // скрыть все настройки
			lay_ext_tools.setVisibility(View.GONE);
			sv_anims.setVisibility(View.GONE);
			lay_ext_info.setVisibility(View.GONE);
			lay_main.setVisibility(View.GONE);

			lay_ext_tools.startAnimation(Global.get().outside);
			lay_main.startAnimation(Global.get().outside);
			break;

		case 1: // показать проигрыватель и фреймы
			lay_ext_tools.setVisibility(View.GONE);
			sv_anims.setVisibility(View.VISIBLE);
			lay_ext_info.setVisibility(View.GONE);
			lay_main.setVisibility(View.VISIBLE);

			lay_main.startAnimation(Global.get().inside);
			break;

		case 2: // показать все настройки
			lay_ext_tools.setVisibility(View.VISIBLE);
			sv_anims.setVisibility(View.VISIBLE);
			lay_ext_info.setVisibility(View.VISIBLE);
			lay_main.setVisibility(View.VISIBLE);

			lay_ext_info.startAnimation(Global.get().inside);
			lay_ext_tools.startAnimation(Global.get().inside);
			break;
		}
	}

	// переключение в режим управления фреймами
	private void startManage() {
		selectBut(but_anim[Global.get().sel_anim]);

		mg_number = 0;
		manage = true;
		move = false;

		lay_manage.setVisibility(View.VISIBLE);

		but_manager.setBackgroundResource(R.drawable.but_select_back);
		but_manager.setPadding((int) Global.get().button_padding,
				(int) Global.get().button_padding, (int) Global.get().button_padding,
				(int) Global.get().button_padding);

		// The redraw and frame-rate timers are stopped while managing; cancelManage restarts both.
		mHandler.removeCallbacks(fpsCheck);
		mHandler.removeCallbacks(mRunnable);

		mHandler.postDelayed(startConf, 300);

		if (play_state) {
			play_state = false;
			refreshPlayState();
		}
	}

	// добавление/удаление фрейма в списке выделенных
	@SuppressLint("ResourceType")
	private void togglePos(final View view) {
		int a = -1;
		for (int i = 0; i < mg_number; i++) {
			// Only the first match of the button's frame index is removed; the tail of the list
			// shifts left over it.
			if ((mg_pos[i] == view.getId() - (-65536))
					&& (a == -1)) {
				mg_number -= 1;
				for (int j = i; j < mg_number; j++)
					mg_pos[j] = mg_pos[j + 1];
				a = i;
			}
		}

		if (a == -1) {
			mg_pos[mg_number] = view.getId() - (-65536);
			mg_number++;
		}
	}

	// отмена режиму управления фреймами
	public void cancelManage() {
		if (manage) {
			manage = false;
			move = false;
			mg_number = 1;

			lay_manage.setVisibility(View.GONE);

			but_manager.setBackgroundResource(Global.get().getTheme(2));
			but_manager.setPadding((int) Global.get().button_padding,
					(int) Global.get().button_padding, (int) Global.get().button_padding,
					(int) Global.get().button_padding);

			selectBut(but_anim[Global.get().sel_anim]);

			mHandler.postDelayed(startAnim, 50);
			mHandler.postDelayed(startConf, 300);
			mHandler.post(fpsCheck);
			mHandler.postDelayed(mRunnable, 1000 / Global.get().MAX_FPS);

			refreshPlayState();
		}
	}

	/**
	 * Removes frame sel_anim by shifting the later frames and thumbnails down one place. With
	 * remove_file, the matching temp files are renumbered as well. For example, with 5 frames,
	 * removing frame 1 deletes file 1 and renames 2 to 1, 3 to 2 and 4 to 3.
	 */
	private void removeFrame(boolean remove_file) {
		if (Global.get().max_anims > 1) {
			Global.get().max_anims--;

			if (remove_file)
				Global.get().getTempFile("bitmap" + Global.get().fillZeros(Global.get().sel_anim)).delete();

			for (int i = Global.get().sel_anim; i < Global.get().max_anims; i++) {
				Global.get().btm_anim[i] = Global.get().btm_anim[i + 1];
				frames[i] = frames[i + 1];
				if (remove_file)
					Global.get()
							.getTempFile("bitmap" + Global.get().fillZeros(i + 1))
							.renameTo(Global.get().getTempFile("bitmap"+ Global.get().fillZeros(i)));
			}
			// The freed last slot is cleared so it no longer holds the old last frame.
			frames[Global.get().max_anims] = null;

			if (Global.get().sel_anim >= Global.get().max_anims) {
				Global.get().sel_anim = Global.get().max_anims - 1;
			}

			Global.get().not_modify_image = false;

			System.gc();
		} else {
			InfoBar.create(R.string.error_29, 0);
		}
	}

	/**
	 * Sorts the selection into descending order and swaps mg_bitmap in step. For example, [2, 7,
	 * 4] becomes [7, 4, 2]. Removing frames from the highest index down keeps the indices still
	 * waiting to be removed valid.
	 */
	private void sortPos() {
		for (int i = 0; i < mg_number; i++) {
			for (int j = i; j < mg_number; j++) {
				if (mg_pos[j] > mg_pos[i]) {
					int tmp = mg_pos[j];
					mg_pos[j] = mg_pos[i];
					mg_pos[i] = tmp;

					Bitmap bm = mg_bitmap[j];
					mg_bitmap[j] = mg_bitmap[i];
					mg_bitmap[i] = bm;
				}
			}
		}
	}

	public void removeSelected() {
		Global.get().not_modify_image = false;

		if (manage) {
			// After the descending sort, each removal shifts only frames above indices that are
			// still pending, so every later mg_pos entry still names the right frame.
			sortPos();
			for (int i = 0; i < mg_number; i++) {
				Global.get().sel_anim = mg_pos[i];
				removeFrame(true);
			}
			mg_number = 0;

			mHandler.postDelayed(buildAnim, 200);
		} else {
			// Without a selection only the current button is removed. The buttons after it move
			// down one slot in but_anim, and each gets the id of its new index. For example, the
			// button at child index 3 moving into slot 2 gets -65536 + 3 - 1, which stands for
			// frame 2.
			for (int i = Global.get().sel_anim; i < Global.get().max_anims - 1; i++) {
				but_anim[i] = but_anim[i + 1];
				int x = lay_anims.indexOfChild(but_anim[i]);
				but_anim[i].setId(x + (-65536) - 1);
			}

			lay_anims.removeViewAt(Global.get().sel_anim);
			removeFrame(true);
			selectBut(but_anim[Global.get().sel_anim]);
		}

	}

	/**
	 * Duplicates frames by appending copies at the end of the strip. Each copy gets its own
	 * bitmap, temp file, thumbnail and button, and becomes the selected frame.
	 */
	public void copySelected() {

		Global.get().not_modify_image = false;

		if (manage) {
			// The whole selection must fit; otherwise nothing is copied and error_32 reports the
			// limit.
			if (Global.get().max_anims + mg_number <= MAX_ANIMS) {
				sortPos();
				// The descending list is walked from its end, so the copies are appended in
				// ascending frame order. For example, a selection {5, 2} appends a copy of 2 and
				// then a copy of 5.
				for (int i = mg_number - 1; i >= 0; i--) {
					Global.get().sel_anim = mg_pos[i];
					Global.get().max_anims++;
					Button button = getButton();
					lay_anims.addView(button, layoutParams);
					int x = lay_anims.indexOfChild(button);
					// The new button is the last child, so x equals the new max_anims - 1, and its
					// id follows the -65536 offset scheme.
					button.setId(x - 65536);
					frames[x] = Bitmap.createBitmap(frames[Global.get().sel_anim]);
					// Global.bitmap carries the new frame into saveBitmap, which writes it under
					// the name for index x.
					Global.get().bitmap = frames[x];
					Global.get().saveBitmap(
							Global.get().getTempFile("bitmap"+ Global.get().fillZeros(x)), 
									true,
							false);
					Global.get().sel_anim = x;
					but_anim[x] = button;
					Global.get().btm_anim[x] = Bitmap.createScaledBitmap(
							frames[x], (int) (sc * w), (int) (sc * h), false);
					BitmapDrawable dr = new BitmapDrawable(getResources(),
							Global.get().btm_anim[x]);
					but_anim[x].setCompoundDrawablesWithIntrinsicBounds(null,
							null, null, dr);
				}

				mg_number = 0;
				selectBut(null);
				mHandler.postDelayed(startConf, 100);
			} else {
				InfoBar.create(
						String.format(getString(R.string.error_32),
								String.valueOf(MAX_ANIMS)), 0);
			}
		} else {
			if (Global.get().max_anims < MAX_ANIMS) {
				Global.get().max_anims++;
				Button button = getButton();
				lay_anims.addView(button, layoutParams);
				int x = lay_anims.indexOfChild(button);
				button.setId(-65536 + x);

				frames[x] = Bitmap.createBitmap(frames[Global.get().sel_anim]);
				Global.get().bitmap = frames[x];
				Global.get().saveBitmap(
						Global.get().getTempFile("bitmap"+ Global.get().fillZeros(x)), 
						true,
						false);
				Global.get().sel_anim = x;
				but_anim[x] = button;

				Global.get().btm_anim[x] = Bitmap.createScaledBitmap(frames[x],
						(int) (sc * w), (int) (sc * h), false);

				BitmapDrawable dr = new BitmapDrawable(getResources(),
						Global.get().btm_anim[x]);
				but_anim[x].setCompoundDrawablesWithIntrinsicBounds(null, null,
						null, dr);

				selectBut(but_anim[Global.get().sel_anim]);

				mHandler.postDelayed(startConf, 100);
			} else {
				InfoBar.create(
						String.format(getString(R.string.error_26),
								String.valueOf(MAX_ANIMS)), 0);
			}
		}
	}

	/**
	 * The first press records the selected frames' bitmaps in mg_bitmap, marks their buttons and
	 * sets move; the next tap on a target frame starts the move. A second press cancels the move.
	 * At least one frame must stay unselected.
	 */
	private void cutSelected() {
		if (mg_number > 0) {
			if (mg_number < Global.get().max_anims) {
				if (!move) {
					for (int i = 0; i < mg_number; i++) {
						mg_bitmap[i] = frames[mg_pos[i]];
						but_anim[mg_pos[i]]
								.setBackgroundResource(R.drawable.but_mark_back);
						but_anim[mg_pos[i]]
								.setPadding(
										(int) (Global.get().button_width - Global.get().anim_width) / 2,
										(int) (Global.get().button_width - Global.get().anim_width) / 2,
										(int) (Global.get().button_width - Global.get().anim_width) / 2,
										(int) (Global.get().button_width - (int) (h * sc)) / 2);
					}
					move = true;
					// Sorting after mg_bitmap is filled is correct because sortPos swaps both
					// arrays together.
					sortPos();
				} else {
					move = false;
					selectBut(null);
				}
			} else {
				InfoBar.create(R.string.error_31, 0);
			}
		} else {
			InfoBar.create(R.string.error_21, 0);
		}
	}

	/**
	 * Moves the cut frames so they follow the target frame in sel_anim, in ascending order. For
	 * example, with 6 frames, selection [4, 1] and target 3, x drops to 2 and the result is 0, 2,
	 * 3, 1, 4, 5.
	 */
	public void moveSelected() {

		int x = Global.get().sel_anim;

		move = false;
		selectBut(null);

		for (int i = 0; i < mg_number; i++) {
			// Each selected index at or below the target removes one frame in front of it, so x
			// keeps pointing at the target after the removals.
			if (mg_pos[i] <= x) {
				x--;
			}
			Global.get().sel_anim = mg_pos[i];
			// Frames are removed without touching their files; all files are rewritten below.
			// Because cutSelected requires one unselected frame, the one-frame guard in
			// removeFrame is never hit here.
			removeFrame(false);
		}

		Global.get().max_anims += mg_number;
		// shift
		for (int i = Global.get().max_anims - 1; i > x + mg_number; i--) {
			frames[i] = frames[i - mg_number];
		}

		// paste
		for (int i = x + 1; i <= x + mg_number; i++) {
			// The descending mg_bitmap is read backwards, so the lowest original index lands
			// first. For example, with [4, 1] and x 2, slot 3 gets frame 1 and slot 4 gets frame
			// 4.
			frames[i] = mg_bitmap[mg_number - (i - x)];
		}

		mg_number = 0;

		lay_anims.removeAllViews();

		for (int i = 0; i < Global.get().max_anims; i++) {
			Button button = getButton();
			lay_anims.addView(button, layoutParams);
			int p = lay_anims.indexOfChild(button);
			button.setId(p + (-65536));
			but_anim[p] = button;

			try {
				Global.get().btm_anim[p] = Bitmap.createScaledBitmap(frames[i],
						(int) (sc * w), (int) (sc * h), false);
				BitmapDrawable dr = new BitmapDrawable(getResources(),
						Global.get().btm_anim[p]);
				but_anim[p].setCompoundDrawablesWithIntrinsicBounds(null, null,
						null, dr);
			} catch (Exception e) {
			}
		}

		// Every index may now hold a different frame, so all temp files are rewritten to match.
		for (int i = 0; i < Global.get().max_anims; i++) {
			Global.get().bitmap = frames[i];
			Global.get().saveBitmap(
					Global.get().getTempFile(
							"bitmap" + Global.get().fillZeros(i)), true, false);
		}

		Global.get().sel_anim = x;
		selectBut(null);
		mHandler.postDelayed(startConf, 200);

		System.gc();

	}

	// очистить позицию выделения фреймов
	private void clearSelection() {
		move = false;
		mg_number = 0;
		selectBut(null);
	}

	// инвертировать позицию выделения фреймов
	private void invertSelection() {
		move = false;
		if (mg_number <= 0) {
			for (int i = 0; i < Global.get().max_anims; i++) {
				mg_pos[i] = i;
			}
			mg_number = Global.get().max_anims;
		} else {
			boolean temp_list[] = new boolean[Global.get().max_anims];
			Arrays.fill(temp_list, true);

			for (int i = 0; i < mg_number; i++) {
				temp_list[mg_pos[i]] = false;
			}

			int p = 0;
			for (int i = 0; i < Global.get().max_anims; i++) {
				if (temp_list[i] == true) {
					mg_pos[p] = i;
					p++;
				}
			}

			mg_number = Global.get().max_anims - mg_number;
		}

		selectBut(null);
	}

	// обработка клавиш громкости
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		int action = event.getAction();
		int keyCode = event.getKeyCode();
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_UP:
			if (action == KeyEvent.ACTION_DOWN) {

				if (play_state) {
					switch (Global.get().conf_play_volume) {
					// speed
					case 0:
						// Speed rises by 1 below 10 and by 10 from 10 upward, up to MAX_FPS * 10.
						// For example, 9 goes to 10, then 20. mStep is reposted at once so the new
						// delay takes effect.
						if (Global.get().animation_speed < Global.get().MAX_FPS * 10) {
							if (Global.get().animation_speed >= 10) {
								Global.get().animation_speed += 10;
							} else {
								Global.get().animation_speed += 1;
							}
						}
						setInfo(false);
						mHandler.removeCallbacks(mStep);
						mHandler.post(mStep);
						break;
					// zoom
					case 1:
						play_view.scaleUp();
						break;
					// next frame
					case 2:
						break;
					}
				} else {
					switch (Global.get().conf_stop_volume) {
					// speed
					case 0:
						if (Global.get().animation_speed < Global.get().MAX_FPS * 10) {
							if (Global.get().animation_speed >= 10) {
								Global.get().animation_speed += 10;
							} else {
								Global.get().animation_speed += 1;
							}
						}
						setInfo(false);
						mHandler.removeCallbacks(mStep);
						mHandler.post(mStep);
						break;
					// zoom
					case 1:
						play_view.scaleUp();
						break;
					// next frame
					case 2:
						// Stepping through frames works only while stopped, wraps past the last
						// frame, and needs at least two buttons in the strip.
						if (lay_anims.getChildCount() > 1) {
							int frame = Global.get().sel_anim + 1;
							selectBut(but_anim[frame >= Global.get().max_anims ? 0
									: frame]);
							mHandler.postDelayed(startConf, 50);
						}
						break;
					}
				}

			}
			return true;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			if (action == KeyEvent.ACTION_DOWN) {
				if (play_state) {
					switch (Global.get().conf_play_volume) {
					// speed
					case 0:
						// Speed falls by 10 above 10 and by 1 at 10 or below, never under 1. For
						// example, 20 goes to 10, then 9.
						if (Global.get().animation_speed > 1) {
							if (Global.get().animation_speed > 10) {
								Global.get().animation_speed -= 10;
							} else {
								Global.get().animation_speed -= 1;
							}
						}
						setInfo(false);
						mHandler.removeCallbacks(mStep);
						mHandler.post(mStep);
						break;
					// zoom
					case 1:
						play_view.scaleDown();
						break;
					// prev frame
					case 2:
						break;
					}
				} else {
					switch (Global.get().conf_stop_volume) {
					// speed
					case 0:
						if (Global.get().animation_speed > 1) {
							if (Global.get().animation_speed > 10) {
								Global.get().animation_speed -= 10;
							} else {
								Global.get().animation_speed -= 1;
							}
						}
						setInfo(false);
						mHandler.removeCallbacks(mStep);
						mHandler.post(mStep);
						break;
					// zoom
					case 1:
						play_view.scaleDown();
						break;
					// prev frame
					case 2:
						if (lay_anims.getChildCount() > 1) {
							int frame = Global.get().sel_anim - 1;
							selectBut(but_anim[frame < 0 ? Global.get().max_anims - 1
									: frame]);
							mHandler.postDelayed(startConf, 50);
						}
						break;
					}
				}

			}
			return true;
		default:
			return super.dispatchKeyEvent(event);
		}
	}

	// ответ из активности выбора файла
	@Override
	protected synchronized void onActivityResult(final int requestCode,
			int resultCode, final Intent data) {
		if (requestCode == 1) {
			File filepath = null;
			int image_type = 0;
			if (resultCode == Activity.RESULT_OK) {
				filepath = Global.get().getOpenFilePath(data);

				if (filepath == null) {
					Log.e("Open file", "Wrong file format");
					InfoBar.create(R.string.error_01, 0);
				} else {
					if (filepath != null && filepath.getName().length() >= 4) {
						String type = filepath.getName().substring(
								filepath.getName().length() - 4);

						image_type = type.equalsIgnoreCase(".plt") ? 1 : 0;
						image_type = type.equalsIgnoreCase(".pal") ? 1 : image_type;
						image_type = type.equalsIgnoreCase(".png")
								|| type.equalsIgnoreCase(".gif")
								|| type.equalsIgnoreCase(".jpg")
								|| type.equalsIgnoreCase(".bmp") ? 2 : image_type;
					}

					switch (image_type) {
					case 0:
						Log.e("load_result", "Wrong file format");
						InfoBar.create(R.string.error_01, 0);
						break;

					// загружаем палитру
					case 1:
						// A palette's directory and name are stored first; a successful load
						// selects its last colour and switches to ColorAct.
						Global.get().lastColors(false);
						Global.get().color_dir[0] = filepath.getAbsolutePath()
								.substring(
										0,
										filepath.getAbsolutePath().lastIndexOf(
												File.separator));
						Global.get().color_name[0] = filepath.getName();

						if (Global.get().loadPalette(
								Global.get().getPalette(0), false)) {
							Global.get().sel_color = Global.get().max_colors - 1;
							Global.get().autosave = false;
							finish();
							startActivity(new Intent().setClass(this,
									ColorAct.class));
						} else {
							Log.e("load_result", "Palette eroor!");
							InfoBar.create(R.string.error_25, 0);
						}
						break;
					// загружаем изображение
					case 2:
						// The picked image is kept in Global, and the open panel appears after 400
						// ms once the bitmap has loaded.
						Global.get().opened_file = filepath;
						Global.get().opened_bitmap = Global.get().loadBitmap(filepath, false);
						Global.get().opened_show = true;
						if (Global.get().opened_bitmap != null
								&& Global.get().opened_file != null
								&& Global.get().opened_show) {
							mHandler.postDelayed(splashOpenBar, 400);
						}
						break;
					}
				}
			}
			if (resultCode == Activity.RESULT_CANCELED) {
				Log.v("load_result", "Cancel");
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	// изменение ориентации
	@Override
	public void onConfigurationChanged(Configuration conf) {
		super.onConfigurationChanged(conf);
		// The player view is rotated for the new orientation, and the strip is recentred after
		// layout.
		play_view.rotate();
		mHandler.postDelayed(startConf, 300);
	}

	// возврат
	@Override
	public void onResume() {
		// Applies the chosen background and restarts the redraw and frame-rate timers. The strip
		// is built only on the first resume.
		super.onResume();

		switch (Global.get().conf_back_color) {
		case 1:
			frame.setBackgroundResource(R.drawable.back_alpha_2);
			break;
		case 2:
			frame.setBackgroundResource(R.drawable.back_alpha_3);
			break;
		default:
			frame.setBackgroundResource(R.drawable.back_alpha);
			break;
		}

		play_view.rotate();
		Global.get().HWAcheck(play_view);
		mHandler.postDelayed(startConf, 1000);

		mHandler.post(fpsCheck);
		mHandler.postDelayed(mRunnable, 1000 / Global.get().MAX_FPS);

		if (!samples_loaded) {
			mHandler.postDelayed(buildAnim, 300);
		}
	}

	// пауза
	@Override
	public void onPause() {
		super.onPause();
		// Playback is stopped first, so refreshPlayState posts mStep; the removeCallbacks that
		// follows cancels that post, leaving no timer running while paused.
		Global.get().saveConf();
		if (play_state) {
			play_state = false;
			refreshPlayState();
		}

		mHandler.removeCallbacks(mStep);

		mHandler.removeCallbacks(fpsCheck);
		mHandler.removeCallbacks(mRunnable);
	}

	// фиксация нажатия на сенсорную кнопку "назад"
	@Override
	public void onBackPressed() {
		if (manage) {
			cancelManage();
		} else {
			FakeLoadBar.create();
			Runnable closeAct = new Runnable() {
				@Override
				public void run() {
					FakeLoadBar.close();
					finish();
					startActivity(new Intent().setClass(PlayAct.this,
							EditAct.class));
				}
			};
			mHandler.postDelayed(closeAct, 1);
		}
		return;
	}

	// фиксация долгого нажатия на сенсорную кнопку "назад"
	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (manage) {
				cancelManage();
			} else {
				FakeLoadBar.create();
				Runnable closeAct = new Runnable() {
					@Override
					public void run() {
						FakeLoadBar.close();
						finish();
						startActivity(new Intent().setClass(PlayAct.this,
								EditAct.class));
					}
				};
				mHandler.postDelayed(closeAct, 1);
			}
			return true;
		} else {
			return super.onKeyLongPress(keyCode, event);
		}
	}

	// эмуляция сенсорной кнопки "настройки"
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		if (manage) {
			cancelManage();
		} else {
			play_view.changeMode();
			changeMode();
		}
		return false;
	}
}
