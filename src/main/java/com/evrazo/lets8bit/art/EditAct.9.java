package com.evrazo.lets8bit.art;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Editor screen that maps hardware and keyboard keys to editing actions. Most keys first cancel
 * frame managing, then stop playback, and only act normally when neither is active.
 */
public class EditAct extends Activity {
	public Button[] but_anim, but_color;
	private Button but_alpha;
	public EditView edit_view;
	private TextView text_scale;
	public LinearLayout lay_sv_colors, lay_sv_anims;
	public View selView;
	private boolean manage = false;
	public boolean play_state = false, frameSave = false;

	/**
	 * Message 1000 refreshes everything through Global. The same handler also posts the delayed
	 * startConf runnable.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1000:
				Global.get().refreshAll();
				break;
			}
		}
	}; // mHandler

	/**
	 * Order matters: a pending manage or a running playback is ended first, and that press does
	 * nothing else. Otherwise mode_brush toggles between 1 (eraser) and 0 (the selected colour).
	 */
	public void switchBrushToEraser() {
		if (manage) {
			cancelManage();
			return;
		}
		if (play_state) {
			play_state = false;
			refreshPlayState();
			return;
		}
		if (Global.get().mode_brush != 1) {
			Global.get().mode_brush = 1;
			selectBut(0, but_alpha);
			text_scale.setText(R.string.tool_eraser);
			text_scale.startAnimation(Global.get().inside);
		} else {
			Global.get().mode_brush = 0;
			selectBut(0, but_color[Global.get().sel_color]);
			// Pads the colour to 8 hex digits, for example 0xFF00 gives "FF00" and is shown as
			// "#0000FF00". Negative ints already yield 8 digits, so the loop does not run for
			// them.
			String str = Integer.toHexString(Global.get().color[Global.get().sel_color]).toUpperCase();
			while (str.length() < 8)
				str = "0" + str;
			text_scale.setText("#" + str);
			text_scale.startAnimation(Global.get().inside);
		}
	} // switchBrushToEraser

	/*
	 * HARDWARE AND KEYBOARD KEYS SELECT TOOLS, UNDO / REDO, ZOOM, PLAY / STOP
	 * ANIMATION, SAVE AND OPEN FILES
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		switch (event.getKeyCode()) {
		case KeyEvent.KEYCODE_BACK: // Undo
		case KeyEvent.KEYCODE_DEL:
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				// A BACK or DEL press whose source is exactly a mouse toggles brush and eraser
				// instead of undoing. The equality test does not match combined source flags.
				if (event.getSource() == InputDevice.SOURCE_MOUSE) { // mouse
					switchBrushToEraser();
					return true;
				}
				// Setting 3 returns false so the system handles the key, for example BACK leaving
				// the activity.
				if (Global.get().conf_noundo_action == 3)
					return false;
				if (manage)
					cancelManage(); // Cancel frame managing
				else if (play_state) {
					play_state = false;
					refreshPlayState();
				} else if (!edit_view.checkSelection()) {
					// With nothing to undo (number is -1), setting 0 closes the app, setting 1
					// still calls loadUndo, and any other value does nothing.
					if (Global.get().number == -1)
						switch (Global.get().conf_noundo_action) {
						case 0:
							closeApp();
							break;
						case 1:
							Global.get().loadUndo(edit_view);
							break;
						}
					else
						Global.get().loadUndo(edit_view);
				}
			}
			// Returns true for both down and up so the release never reaches the default handling.
			return true;
		case KeyEvent.KEYCODE_APOSTROPHE: // Change scale
			if (event.getAction() == KeyEvent.ACTION_DOWN)
				changeScale();
			return true;
		case KeyEvent.KEYCODE_SPACE: // Toggle easy scroll
		case KeyEvent.KEYCODE_SCROLL_LOCK:
		case KeyEvent.KEYCODE_BACKSLASH:
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				if (manage) {
					cancelManage(); // Cancel frame managing
					// After cancelling manage the event is also passed to the default dispatch.
					return super.dispatchKeyEvent(event);
				} else if (play_state) {
					play_state = false;
					refreshPlayState();
					// Stopping playback also turns off easy scroll without saving it to
					// conf_easy_scroll.
					edit_view.easyScroll = false;
				} else {
					edit_view.easyScroll = !edit_view.easyScroll;
					Global.get().conf_easy_scroll = edit_view.easyScroll;
					refreshScrollButton();
				}
			}
			return true;
		case KeyEvent.KEYCODE_ESCAPE: // Close
		case KeyEvent.KEYCODE_MEDIA_CLOSE:
			if (event.getAction() == KeyEvent.ACTION_DOWN)
				closeApp();
			return true;
		case KeyEvent.KEYCODE_DPAD_CENTER: // Play / Stop animation
		case KeyEvent.KEYCODE_ENTER:
			// Enter and D-pad centre are released to the system when the current mode reserves
			// them: play setting 2, or edit setting 4. Otherwise they fall through to play/stop.
			if (play_state) {
				if (Global.get().conf_play_volume == 2)
					return false;
			} else if (Global.get().conf_edit_volume == 4)
				return false;
			// fall through
		case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
		case KeyEvent.KEYCODE_MEDIA_PLAY:
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				if (manage)
					cancelManage(); // Cancel frame managing
				else if (Global.get().conf_ask_before_resize && (Global.get().number != Global.get().maxNumber || Global.get().number != -1))
					InfoBar.create(R.string.clear_undos, 50);
				else {
					// The temp project is cleared before playback toggles, under the same
					// condition as the confirmation above.
					if (Global.get().number != Global.get().maxNumber || Global.get().number != -1)
						Global.get().clearTempProject();
					play_state = !play_state;
					refreshPlayState();
				}
			}
			return true;
		case KeyEvent.KEYCODE_Q: // Save
		case KeyEvent.KEYCODE_F1:
			// The save logic runs only on ACTION_DOWN. Up and repeat events of other actions are
			// still consumed.
			if (event.getAction() != KeyEvent.ACTION_DOWN)
				return true;
			if (manage)
				cancelManage(); // Cancel frame managing
			else if (play_state) {
				play_state = false;
				refreshPlayState();
			} else {
				// Save route: a project saved before goes straight to LoadBar. The default-dir
				// option asks for a name. The ask option asks for a name when the first file_dir
				// is FILE_DIR or ANIM_DIR or the file is missing, and asks for confirmation
				// otherwise.
				if (Global.get().anim_was_saved)
					LoadBar.create(38);
				else if (Global.get().conf_def_dir_save)
					NameBar.create();
				else if (Global.get().conf_ask_def_dir_save) {
					if (Global.get().file_dir[0].equals(Global.get().FILE_DIR) || Global.get().file_dir[0].equals(Global.get().ANIM_DIR) || !Global.get().getFile(0).exists())
						NameBar.create();
					else
						InfoBar.create(R.string.confirm_save, 28);
				} else
					LoadBar.create(38);
				return true;
			}
			// Reached only after cancelling manage or stopping playback.
			return super.dispatchKeyEvent(event);
		case KeyEvent.KEYCODE_X: // Brush / Eraser
			if (event.getAction() == KeyEvent.ACTION_DOWN)
				switchBrushToEraser();
			return true;
		case KeyEvent.KEYCODE_SHIFT_LEFT: // Layers
		case KeyEvent.KEYCODE_A:
			if (event.getAction() == KeyEvent.ACTION_DOWN)
				showLayers(!Global.get().show_layers);
			return true;
		case KeyEvent.KEYCODE_SHIFT_RIGHT: // Brushes panel
		case KeyEvent.KEYCODE_SETTINGS:
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				if (manage) {
					cancelManage(); // Cancel frame managing
					// The brushes panel opens only when neither manage nor playback was active.
					return super.dispatchKeyEvent(event);
				} else if (play_state) {
					play_state = false;
					refreshPlayState();
					return super.dispatchKeyEvent(event);
				} else
					BrushBar.create(); // Brushes panel
			}
			return true;
		case KeyEvent.KEYCODE_SLASH: // Toggle mode
		case KeyEvent.KEYCODE_MENU:
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				// Shares the noundo setting 3 with BACK, so the menu key is also left to the
				// system.
				if (Global.get().conf_noundo_action == 3)
					return false;
				edit_view.changeMode();
				changeMode(false);
			}
			return true;
		case KeyEvent.KEYCODE_1: // Tools
		case KeyEvent.KEYCODE_B:
			if (event.getAction() == KeyEvent.ACTION_DOWN)
				changeTool(0);
			return true;
		case KeyEvent.KEYCODE_2:
		case KeyEvent.KEYCODE_L:
			if (event.getAction() == KeyEvent.ACTION_DOWN)
				changeTool(1);
			return true;
		case KeyEvent.KEYCODE_6:
		case KeyEvent.KEYCODE_F:
			if (event.getAction() == KeyEvent.ACTION_DOWN)
				changeTool(2);
			return true;
		case KeyEvent.KEYCODE_7:
		case KeyEvent.KEYCODE_W:
			if (event.getAction() == KeyEvent.ACTION_DOWN)
				changeTool(3);
			return true;
		case KeyEvent.KEYCODE_8:
		case KeyEvent.KEYCODE_D:
			if (event.getAction() == KeyEvent.ACTION_DOWN)
				changeTool(4);
			return true;
		case KeyEvent.KEYCODE_9:
		case KeyEvent.KEYCODE_E:
			if (event.getAction() == KeyEvent.ACTION_DOWN)
				changeTool(5);
			return true;
		case KeyEvent.KEYCODE_3:
		case KeyEvent.KEYCODE_S:
			if (event.getAction() == KeyEvent.ACTION_DOWN)
				changeTool(6);
			return true;
		case KeyEvent.KEYCODE_4:
		case KeyEvent.KEYCODE_C:
			if (event.getAction() == KeyEvent.ACTION_DOWN)
				changeTool(7);
			return true;
		case KeyEvent.KEYCODE_5:
		case KeyEvent.KEYCODE_P:
			if (event.getAction() == KeyEvent.ACTION_DOWN)
				changeTool(8);
			return true;
		case KeyEvent.KEYCODE_0:
		case KeyEvent.KEYCODE_M:
			if (event.getAction() == KeyEvent.ACTION_DOWN)
				changeTool(9);
			return true;
		case KeyEvent.KEYCODE_EXPLORER: // Open file
		case KeyEvent.KEYCODE_GRAVE:
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				// HOME_DIR is reset to ANIM_DIR before the explorer starts. Request code 1
				// identifies its result.
				Global.get().HOME_DIR = Global.get().ANIM_DIR;
				Intent intent = new Intent().setClass(this, ExplorerAct.class);
				intent.setType("*/*");
				intent.addCategory("android.intent.category.OPENABLE");
				startActivityForResult(intent, 1);
			}
			return true;
		case KeyEvent.KEYCODE_DPAD_UP: // Zoom in
			if (play_state) {
				if (Global.get().conf_play_volume == 2)
					return false;
			} else if (Global.get().conf_edit_volume == 4)
				return false;
			// fall through
		case KeyEvent.KEYCODE_PLUS:
		case KeyEvent.KEYCODE_ZOOM_IN:
			if (event.getAction() == KeyEvent.ACTION_DOWN)
				edit_view.scaleUp();
			return true;
		case KeyEvent.KEYCODE_DPAD_DOWN: // Zoom out
			if (play_state) {
				if (Global.get().conf_play_volume == 2)
					return false;
			} else if (Global.get().conf_edit_volume == 4)
				return false;
			// fall through
		case KeyEvent.KEYCODE_MINUS:
		case KeyEvent.KEYCODE_ZOOM_OUT:
			if (event.getAction() == KeyEvent.ACTION_DOWN)
				edit_view.scaleDown();
			return true;
		case KeyEvent.KEYCODE_VOLUME_DOWN: // Decrease / previous
		case KeyEvent.KEYCODE_DPAD_LEFT:
		case KeyEvent.KEYCODE_LEFT_BRACKET:
		case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
		case KeyEvent.KEYCODE_MEDIA_REWIND:
		case KeyEvent.KEYCODE_MEDIA_SKIP_BACKWARD:
		case KeyEvent.KEYCODE_MEDIA_STEP_BACKWARD:
			if (event.getAction() == KeyEvent.ACTION_DOWN)
				if (play_state)
					switch (Global.get().conf_play_volume) {
					case 0:
						speedDown();
						break;
					case 1:
						edit_view.scaleDown();
						break;
					case 2:
						// Returning false passes the volume key to the system.
						return false;
					}
				else
					switch (Global.get().conf_edit_volume) {
					case 0:
						edit_view.scaleDown();
						break;
					case 1:
						choosePrevFrame();
						break;
					case 2:
						// Colours cycle only when the colour list holds more than one view.
						// Stepping back from 0 wraps to max_colors - 1.
						if (lay_sv_colors.getChildCount() > 1) {
							Global.get().sel_color--;
							if (Global.get().sel_color < 0)
								Global.get().sel_color = Global.get().max_colors - 1;
							Global.get().mode_brush = 0;
							selectBut(0, but_color[Global.get().sel_color]);
							String str = Integer.toHexString(Global.get().color[Global.get().sel_color]).toUpperCase();
							while (str.length() < 8)
								str = "0" + str;
							text_scale.setText("#" + str);
							text_scale.startAnimation(Global.get().inside);
							// startConf runs 50 ms later on the UI handler.
							mHandler.postDelayed(startConf, 50);
						}
						break;
					case 3:
						// Width of the current tool is clamped to at least 1 px. The increase key
						// clamps it to at most 1000.
						Global.get().brush_size[Global.get().tool]--;
						if (Global.get().brush_size[Global.get().tool] < 1)
							Global.get().brush_size[Global.get().tool] = 1;
						setInfo(getString(R.string.lines_width) + " " + String.valueOf(Global.get().brush_size[Global.get().tool]) + " px");
						edit_view.clearTool(false); // Refresh preview
						break;
					case 4:
						return false;
					case 5:
						Global.get().loadUndo(edit_view); // Undo last action
						break;
					}
			// In frame-step mode the frame is loaded on key release, not on each down or repeat.
			// It loads only when frameSave is set and more than one frame exists, and the flag is
			// cleared before loading.
			if (event.getAction() == KeyEvent.ACTION_UP && !play_state && (Global.get().conf_edit_volume == 1) && frameSave && lay_sv_anims.getChildCount() > 1) {
				frameSave = false;
				selView = but_anim[Global.get().sel_anim];
				loadFrame();
			}
			return true;
		case KeyEvent.KEYCODE_VOLUME_UP: // Increase / next
		case KeyEvent.KEYCODE_DPAD_RIGHT:
		case KeyEvent.KEYCODE_RIGHT_BRACKET:
		case KeyEvent.KEYCODE_MEDIA_NEXT:
		case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
		case KeyEvent.KEYCODE_MEDIA_SKIP_FORWARD:
		case KeyEvent.KEYCODE_MEDIA_STEP_FORWARD:
			if (event.getAction() == KeyEvent.ACTION_DOWN)
				if (play_state) {
					switch (Global.get().conf_play_volume) {
					case 0:
						speedUp();
						break;
					case 1:
						edit_view.scaleUp();
						break;
					case 2:
						return false;
					}
				} else {
					switch (Global.get().conf_edit_volume) {
					case 0:
						edit_view.scaleUp();
						break;
					case 1:
						chooseNextFrame();
						break;
					case 2:
						if (lay_sv_colors.getChildCount() > 1) {
							Global.get().sel_color++;
							// Stepping past the last colour wraps back to 0.
							if (Global.get().sel_color >= Global.get().max_colors)
								Global.get().sel_color = 0;
							Global.get().mode_brush = 0;
							selectBut(0, but_color[Global.get().sel_color]);
							String str = Integer.toHexString(Global.get().color[Global.get().sel_color]).toUpperCase();
							while (str.length() < 8)
								str = "0" + str;
							text_scale.setText("#" + str);
							text_scale.startAnimation(Global.get().inside);
							mHandler.postDelayed(startConf, 50);
						}
						break;
					case 3:
						Global.get().brush_size[Global.get().tool]++;
						if (Global.get().brush_size[Global.get().tool] > 1000)
							Global.get().brush_size[Global.get().tool] = 1000;
						setInfo(getString(R.string.lines_width) + " " + String.valueOf(Global.get().brush_size[Global.get().tool]) + " px");
						edit_view.clearTool(false); // Refresh preview
						break;
					case 4:
						return false;
					case 5:
						Global.get().loadRedo(edit_view);
						break;
					}
				}
			if (event.getAction() == KeyEvent.ACTION_UP && !play_state && (Global.get().conf_edit_volume == 1) && frameSave && lay_sv_anims.getChildCount() > 1) {
				frameSave = false;
				selView = but_anim[Global.get().sel_anim];
				loadFrame();
			}
			return true;
		default:
			return super.dispatchKeyEvent(event);
		} // switch
	} // dispatchKeyEvent

} // class EditAct
