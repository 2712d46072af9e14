/*
 * Runs the pixel-art editor screen. Every toolbar, swatch, frame and layer button goes through one
 * click listener and one long-click listener, and drawing is handed to EditView. Project state
 * lives in the Global singleton. Frames and layers are temporary files named "bitmap" plus a
 * zero-filled frame number, or "layer" plus frame and layer numbers, so adding, removing, moving,
 * merging or copying them means renaming or copying files, adjusting Global counters and calling
 * Global.refreshAll. mHandler schedules runnables for redraw, playback ticks, strip scrolling,
 * strip rebuilding and sharing. Most actions first leave frame-management mode, then stop
 * playback, and only act when neither is active.
 */
package com.evrazo.lets8bit.art;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import androidx.core.content.FileProvider;
import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Locale;

public class EditAct extends Activity {
	
	/**
	 * The drawing surface; its bitmap, scale, selection and tool state are read and changed from
	 * almost every method here.
	 */
	public EditView edit_view;
	public TextView load_view;
	/**
	 * Shown only while easy scroll is on and conf_scroll_mode is above zero; taps on touch drive
	 * touchDown and touchUp.
	 */
	public ImageView cursor, touch;
	/**
	 * Indexed by color, frame and layer number; each generated button's id is its group base plus
	 * that index, which is how the listeners recover the index.
	 */
	public Button[] but_color, but_anim, but_layer;
	/**
	 * Full composited bitmap per frame for playback; makeFrames fills it lazily and it is set to
	 * null on out-of-memory so it is rebuilt later.
	 */
	public Bitmap[] frames;
	/**
	 * Thumbnail drawables shown on the frame and layer buttons, kept per index so loadSamples can
	 * reuse them.
	 */
	public Drawable[] btm_anim, btm_layer;
	/**
	 * Last scale written to the info text; setInfo() compares against it to four decimals and only
	 * rewrites the text on a change.
	 */
	private float sc0;
	private DecimalFormat nf = new DecimalFormat("0.#");
	/**
	 * manage is frame-management mode; move means the marked frames wait for a click on the frame
	 * they should follow.
	 */
	private boolean manage = false, move = false;
	/**
	 * Count and frame indices of frames marked in management mode; mg_pos is allocated with
	 * MAX_SAMPLES entries in buildAnim.
	 */
	private int mg_number = 0, mg_pos[];
	/**
	 * Limit from Global.getMaxAnims, refreshed before each add check; selectBut also uses it as
	 * the upper bound for frame and layer ids.
	 */
	public int MAX_ANIMS = 0;
	/**
	 * Copied from the "open" intent extra in onResume; openAction uses it to pick palette, image
	 * or error handling.
	 */
	private int open_type = 0;
	/**
	 * frameSave is true while a volume key steps through frames: the frame is saved once on key
	 * down and the new one is loaded on key up.
	 */
	public boolean play_state = false, frameSave = false;
	/**
	 * Value of play_state at the end of the last refreshPlayState, so panels are only animated on
	 * a real change.
	 */
	private boolean play_state_old = false;
	private LinearLayout lay_main, lay_tools, lay_anims, lay_manage, lay_colors, lay_top, lay_selection;
	public LinearLayout lay_layers;
	public LinearLayout lay_sv_anims, lay_sv_colors, lay_sv_layers;
	public static Resources resources;
	private LinearLayout.LayoutParams layoutParams;
	private Button but_swap, but_scroll, but_select, but_undo, but_redo, but_cut, but_copy, but_paste;
	private Button but_tool_ext, but_brush, but_fill, but_line, but_mode, but_layers, but_palette_editor;
	private Button but_alpha, but_add_frame, but_add_layer, but_play, but_drop, but_magicwand;
	private Button but_play2, but_square, but_circle, but_spray, but_scale, but_clear, but_load, but_conf;
	private ScrollView sv_tools, sv_layers;
	private HorizontalScrollView sv_anims, sv_colors;
	/**
	 * Running loadSamples task, or null; checkLoad cancels it so a fresh task can start.
	 */
	private AsyncTask loading;
	/**
	 * Index of the next frame mStep will show; wrapped to 0 at max_anims.
	 */
	public int frame_num = 0;
	private RelativeLayout frame;
	/**
	 * Checker-pattern bitmap drawn behind each color swatch; refreshBackgroundColor sets it before
	 * rebuilding the color strip.
	 */
	private Bitmap drw_alpha;
	/**
	 * Set by changeTool; setPreviousTool returns to prev_tool_id, and -1 means no tool has been
	 * chosen yet.
	 */
	private int tool_id = -1, prev_tool_id = -1;
	/**
	 * Indexed by the tool ids used in changeTool: 0 brush, 1 line, 2 fill, 3 swap, 4 drop, 5
	 * select, 6 square, 7 circle, 8 spray, 9 magic wand.
	 */
	private int tool_name[] =
		{R.string.tool_brush, R.string.tool_line, R.string.tool_fill,
			R.string.tool_swap, R.string.tool_drop, R.string.tool_select,
			R.string.tool_square, R.string.tool_circle, R.string.tool_spray, R.string.tool_magicwand};
	/**
	 * Undo/redo state drawn last by setUndoBut; -1 forces the first call to draw, and later calls
	 * return early when the state is unchanged.
	 */
	private int oldstate = -1;
	/**
	 * Current frame and layer buttons; they also hold the pending target while a confirm bar or
	 * LoadBar finishes a switch.
	 */
	public View selView, selLayer;
	private TextView text_move, text_copy, text_clear, text_remove, text_invert, text_scale;
	/**
	 * Shared click handler. Fixed buttons are matched by resource id in the switch and each case
	 * returns; generated buttons fall to the default branch and are then matched by their id
	 * range.
	 */
	View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			int id = view.getId();
			switch(view.getId()) {
				// A click while managing frames only leaves that mode. Otherwise EditView switches
				// its edit mode first and changeMode(false) then lays out the panels for the new
				// mode with animation.
				case R.id.but_mode: {
					if(manage) {
						cancelManage();
						return;
					}
					edit_view.changeMode();
					changeMode(false);
					return;
				}
				// The same guard recurs through this listener: leaving management mode or stopping
				// playback uses up the click, and the button's own action runs only when neither
				// was active.
				case R.id.but_tool_ext: {
					if(manage) {
						cancelManage();
						return;
					}
					if(play_state) {
						play_state = false;
						refreshPlayState();
						return;
					}
					BrushBar.create();
					return;
				}
				// Undo and redo have no guard and act on the canvas directly through Global.
				case R.id.but_undo: {
					Global.get().loadUndo(edit_view);
					return;
				}
				case R.id.but_redo: {
					Global.get().loadRedo(edit_view);
					return;
				}
				case R.id.but_copy: {
					if(manage) {
						cancelManage();
						return;
					}
					if(play_state) {
						play_state = false;
						refreshPlayState();
						return;
					}
					// fillAction is what refreshSelectionButtons treats as a selection existing.
					// Copy stores the reframed selection in Global's buffer, and setInfo(0, 0)
					// refreshes the size text from the selection.
					if(edit_view.fillAction) {
						Global.get().setBuffer(edit_view.reframeSelection());
						setInfo(0, 0);
						return;
					}
					InfoBar.create(R.string.error_21, 0);
					return;
				}
				case R.id.but_cut: {
					if(manage) {
						cancelManage();
						return;
					}
					if(play_state) {
						play_state = false;
						refreshPlayState();
						return;
					}
					// Cut first copies the selection into the buffer, then removes it from the
					// canvas; setInfo() then refreshes the scale text.
					if(edit_view.fillAction) {
						Global.get().setBuffer(edit_view.reframeSelection());
						edit_view.cutSelection();
						setInfo();
						return;
					}
					InfoBar.create(R.string.error_21, 0);
					return;
				}
				case R.id.but_paste: {
					if(manage) {
						cancelManage();
						return;
					}
					if(play_state) {
						play_state = false;
						refreshPlayState();
						return;
					}

					// Paste carries no selection test here; it is handed to LoadBar with code 19.
					LoadBar.create(19);
					return;
				}
				// Each tool button maps to the tool id order used by tool_name and setTool.
				case R.id.but_square: {
					changeTool(6);
					return;
				}
				case R.id.but_circle: {
					changeTool(7);
					return;
				}
				case R.id.but_brush: {
					changeTool(0);
					return;
				}
				case R.id.but_fill: {
					changeTool(2);
					return;
				}
				case R.id.but_line: {
					changeTool(1);
					return;
				}
				case R.id.but_magicwand: {
					changeTool(9);
					return;
				}
				case R.id.but_spray: {
					changeTool(8);
					return;
				}
				case R.id.but_scale: {
					changeScale();
					return;
				}
				// With a selection the selected pixels are cut without touching the buffer;
				// without one, fillSelection runs and the position text is reset.
				case R.id.but_clear: {
					if(manage) {
						cancelManage();
						return;
					}
					if(play_state) {
						play_state = false;
						refreshPlayState();
						return;
					}
					if(edit_view.fillAction) {
						edit_view.cutSelection();
						setInfo();
					} else {
						edit_view.fillSelection();
						setInfo(0, 0);
					}
					return;
				}
				case R.id.but_swap: {
					changeTool(3);
					return;
				}
				case R.id.but_drop: {
					changeTool(4);
					return;
				}
				case R.id.but_select: {
					changeTool(5);
					return;
				}
				case R.id.but_load: {
					if(manage) {
						cancelManage();
						return;
					}
					if(play_state) {
						play_state = false;
						refreshPlayState();
						return;
					}
					// FileBar works on Global.bitmap, so the current canvas bitmap is published
					// there first.
					Global.get().bitmap = edit_view.bitmap;
					FileBar.create();
					return;
				}
				// Stopping playback through this button also forces easy scroll off; otherwise
				// easy scroll is toggled and stored in the config so it survives a restart.
				case R.id.but_scroll: {
					if(manage) {
						cancelManage();
						return;
					}
					if(play_state) {
						play_state = false;
						refreshPlayState();
						edit_view.easyScroll = false;
					} else {
						edit_view.easyScroll = !edit_view.easyScroll;
						Global.get().conf_easy_scroll = edit_view.easyScroll;
					}
					refreshScrollButton();
					return;
				}
				case R.id.but_conf: {
					if(manage) {
						cancelManage();
						return;
					}
					// During playback the settings button opens the playback bar, matching its
					// film icon set by refreshPlayState.
					if(play_state) {
						PlaybackBar.create();
						return;
					}
					ActionList.create();
					return;
				}
				case R.id.but_play:
				case R.id.but_play2: {
					if(manage) {
						cancelManage();
						return;
					}
					// With confirmation turned on and undo history present, a confirm bar with
					// code 50 is shown and playback does not start. The history test holds unless
					// number and maxNumber are both -1.
					if(Global.get().conf_ask_before_resize)
						if((Global.get().number != Global.get().maxNumber) || (Global.get().number != -1)) {
							InfoBar.create(R.string.clear_undos, 50);
							return;
						}
					// Without confirmation the undo history is cleared at once, because starting
					// playback resets undo in refreshPlayState anyway.
					if((Global.get().number != Global.get().maxNumber) || (Global.get().number != -1)) {
						Global.get().clearTempProject();
					}
					play_state ^= true;
					refreshPlayState();
					return;
				}
				case R.id.but_add_frame: {
					if(manage) {
						cancelManage();
						return;
					}
					if(play_state) {
						play_state = false;
						refreshPlayState();
						return;
					}
					// The limit is refreshed each time. Under it, an undo snapshot of the project
					// is taken first, then LoadBar adds either a copy (code 21, when
					// conf_copy_add) or a blank frame (code 25).
					MAX_ANIMS = Global.get().getMaxAnims();
					if(Global.get().max_anims < MAX_ANIMS) {
						Global.get().saveUndoProject();
						if(Global.get().conf_copy_add) LoadBar.create(21);
						else LoadBar.create(25);
					} else {
						InfoBar.create(String.format(getString(R.string.error_26),
							String.valueOf(MAX_ANIMS)), 0);
					}
					return;
				}
				case R.id.but_add_layer: {
					if(manage) {
						cancelManage();
						return;
					}
					if(play_state) {
						play_state = false;
						refreshPlayState();
						return;
					}
					// The layers panel is opened first so the new layer button is visible. Layers
					// share the frame limit: with MAX_ANIMS 64, a 64th layer is still allowed but
					// a 65th is refused.
					showLayers(true);
					MAX_ANIMS = Global.get().getMaxAnims();
					if(Global.get().max_layers < MAX_ANIMS) {
						Global.get().saveUndoProject();
						addLayer(false);
					} else {
						InfoBar.create(
							String.format(getString(R.string.error_26), String.valueOf(MAX_ANIMS)), 0);
					}
					return;
				}
				case R.id.but_alpha: {
					switchBrushToEraser();
					return;
				}
				case R.id.but_layers: {
					showLayers(!Global.get().show_layers);
					return;
				}
				case R.id.but_palette_editor: {
					if(manage) {
						cancelManage();
						return;
					}
					if(play_state) {
						play_state = false;
						refreshPlayState();
						return;
					}
					// Any floating selection is committed and the undo entry rewritten before
					// leaving for ColorAct, so returning from it finds a saved state.
					edit_view.checkSelection();
					if(Global.get().number >= 0)
						Global.get().resaveUndo(edit_view);
					startActivity(new Intent().setClass(EditAct.this, ColorAct.class));
					return;
				}
				// The text_* entries are the actions on the frame-management panel.
				case R.id.text_move: {
					cutSelected();
					return;
				}
				case R.id.text_copy: {
					if(mg_number <= 0) {
						InfoBar.create(R.string.error_21, 0);
						return;
					}
					copySelected();
					return;
				}
				case R.id.text_invert: {
					invertSelection();
					return;
				}
				case R.id.text_remove: {
					// Removing every frame is refused before the empty check; for example with 3
					// frames all marked, error_29 is shown.
					if(mg_number == Global.get().max_anims) {
						InfoBar.create(R.string.error_29, 0);
						return;
					}
					if(mg_number <= 0) {
						InfoBar.create(R.string.error_21, 0);
						return;
					}
					removeSelected();
					return;
				}
				case R.id.text_clear: {
					clearSelection();
					return;
				}
				default:
					break;
			}



			// layer buttons
			if(id >= -1431699456 && id < -1431689456) {
				// Layer buttons carry ids 0xAAAA0000 plus the layer index; the range check covers
				// 10000 ids from there.
				if(manage) {
					cancelManage();
					return;
				}
				if(play_state) {
					play_state = false;
					refreshPlayState();
					return;
				}
				showLayers(true);
				// A tap on another layer switches to it; a tap on the layer already selected opens
				// the layer list.
				if(view != selLayer) {
					// The target is stored in selLayer so the confirm bar (code 43) can finish the
					// switch after the user answers.
					if(Global.get().conf_ask_before_resize &&
						(Global.get().number != Global.get().maxNumber ||
							Global.get().number != -1)) {
						selLayer = view;
						InfoBar.create(R.string.clear_undos, 43);
						return;
					}
					if((Global.get().number != Global.get().maxNumber) ||
						(Global.get().number != -1)) {
						Global.get().clearTempProject();
					}
					// Small projects switch at once. saveCurrentFrame must run before selectBut
					// changes sel_layer, otherwise the canvas would be written into the new
					// layer's file. Larger projects switch through LoadBar code 52, using
					// selLayer.
					if(isNotHardOperation()) {
						saveCurrentFrame();
						selectBut(2, view);
						loadFrame();
					} else {
						selLayer = view;
						LoadBar.create(52);
					}
				} else {
					LayerList.create();
				}
			}
			// color buttons
			if(id >= -859045888 && id < -859035888) {
				// Color swatches carry ids 0xCCCC0000 plus the palette index.
				if(manage) {
					cancelManage();
					return;
				}
				if(play_state) {
					play_state = false;
					refreshPlayState();
					return;
				}
				// A second tap on the selected swatch in brush mode opens the color bar; any other
				// tap selects the swatch, leaves eraser mode and shows its hex code.
				if(view == but_color[Global.get().sel_color] && Global.get().mode_brush == 0)
					ColorBar.create();
				else {
					Global.get().mode_brush = 0;
					selectBut(0, view);
					String str = Integer.toHexString(Global.get().color[Global.get().sel_color]).toUpperCase();
					// Pads to eight hex digits; for example a color of 0xFF00 gives "FF00", which
					// becomes "#0000FF00".
					while(str.length() < 8)
						str = "0" + str;
					setInfo("#" + str);
				}
			}
			// frame buttons
			if(id >= -65536 && id < -55536) {
				// Frame buttons carry ids 0xFFFF0000 plus the frame index, that is -65536 + index.
				if(play_state) {
					play_state = false;
					refreshPlayState();
				} else if(manage) {
					boolean outside = true;
					// While marked frames wait to move, a tap on a frame outside the marks becomes
					// the target and moveSelected runs; a tap on a marked frame does nothing.
					// Without a pending move, selectBut toggles the tapped frame's mark.
					if(move) {
						for(int i = 0; i < mg_number; i++)
							if(mg_pos[i] == (view.getId() - (-65536))) {
								outside = false;
							}
						if(outside) {
							Global.get().sel_anim = view.getId() - (-65536);
							moveSelected();
						}
					} else {
						selectBut(1, view);
					}
				} else
				if(view != selView) {
					// As for layers: the target waits in selView while the confirm bar (code 18)
					// is shown.
					if(Global.get().conf_ask_before_resize &&
						(Global.get().number != Global.get().maxNumber ||
							Global.get().number != -1)) {
						selView = view;
						InfoBar.create(R.string.clear_undos, 18);
						return;
					}
					if((Global.get().number != Global.get().maxNumber) ||
						(Global.get().number != -1)) {
						Global.get().clearTempProject();
					}
					// Same order as for layers: the current frame is saved under the old sel_anim
					// before selectBut moves to the new one, and larger projects switch through
					// LoadBar code 22.
					if(isNotHardOperation()) {
						saveCurrentFrame();
						selectBut(1, view);
						loadFrame();
					} else {
						selView = view;
						LoadBar.create(22);
					}
				} else {
					// A tap on the frame already selected shows its 1-based number and opens the
					// frame list.
					setInfo(Global.get().sel_anim);
					FrameList.create();
				}
			}
		}
	};

  /**
   * Long-press handler. For tools it selects the tool and opens the brush bar; for frames, layers
   * and swatches it repeats the click behaviour and then opens a list or editor. It always returns
   * false, so the long press is never reported as consumed.
   */
  View.OnLongClickListener longlistener = view -> {
    switch (view.getId()) {
      case R.id.but_layers:
        if (EditAct.this.manage) {
          cancelManage();
        } else if (EditAct.this.play_state) {
          play_state = false;
          refreshPlayState();
        } else {
          showLayers(true);
          LayerList.create();
        }
        break;
      case R.id.but_alpha:
        if (EditAct.this.manage) {
          cancelManage();
        } else if (EditAct.this.play_state) {
          play_state = false;
          refreshPlayState();
        } else {
          // Long-pressing the eraser asks, with confirm code 13, whether to clear the canvas.
          InfoBar.create(R.string.clear_canvas, 13);
        }
        break;
      case R.id.but_add_frame:
        if (EditAct.this.manage) {
          cancelManage();
        } else if (EditAct.this.play_state) {
          play_state = false;
          refreshPlayState();
        } else {
          FrameList.create();
        }
        break;
      // Unlike the other entries, this one has no management or playback guard.
      case R.id.but_add_layer:
        showLayers(true);
        LayerList.create();
        break;
      case R.id.but_conf:
        if (EditAct.this.play_state) {
          PlaybackBar.create();
        } else {
          // As in the palette-editor click, the selection is committed and undo rewritten before
          // ConfigAct starts.
          EditAct.this.edit_view.checkSelection();
          if (Global.get().number >= 0)
            Global.get().resaveUndo(EditAct.this.edit_view);
          startActivity(new Intent().setClass(EditAct.this, ConfigAct.class));
        }
        break;
      case R.id.but_load: {
        // The explorer starts in the animation folder; its result arrives in onActivityResult with
        // request code 1.
        Global.get().HOME_DIR = Global.get().ANIM_DIR;
        Intent intent = new Intent().setClass(EditAct.this, ExplorerAct.class);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(intent, 1);
        break;
      }
      case R.id.but_play:
      case R.id.but_play2:
        if (!EditAct.this.manage) {
          PlaybackBar.create();
        } else {
          cancelManage();
        }
        break;
      case R.id.but_tool_ext:
        if (EditAct.this.manage) {
          cancelManage();
        } else if (EditAct.this.play_state) {
          play_state = false;
          refreshPlayState();
        } else {
          ToolsList.create();
        }
        break;

      // changeTool guards management mode and playback itself; the brush bar then opens for the
      // chosen tool.
      case R.id.but_swap:
        changeTool(3);
        BrushBar.create();
        break;
      case R.id.but_brush:
        changeTool(0);
        BrushBar.create();
        break;
      case R.id.but_fill:
        changeTool(2);
        BrushBar.create();
        break;
      case R.id.but_line:
        changeTool(1);
        BrushBar.create();
        break;
      case R.id.but_drop:
        changeTool(4);
        BrushBar.create();
        break;
      case R.id.but_spray:
        changeTool(8);
        BrushBar.create();
        break;
      case R.id.but_select:
        changeTool(5);
        BrushBar.create();
        break;
      case R.id.but_square:
        changeTool(6);
        BrushBar.create();
        break;
      case R.id.but_circle:
        changeTool(7);
        BrushBar.create();
        break;
      case R.id.but_magicwand:
        changeTool(9);
        BrushBar.create();
        break;

      default:
        // Color buttons use ids starting at -859045888
        if (view.getId() >= -859045888 && view.getId() < -859035888) {
          if (EditAct.this.manage) {
            cancelManage();
          } else if (EditAct.this.play_state) {
            play_state = false;
            refreshPlayState();
          } else {
            Global.get().mode_brush = 0;
            selectBut(0, view);
            String code = Integer.toHexString(Global.get().color[Global.get().sel_color]).toUpperCase();
            while (code.length() < 8)
              code = "0" + code;
            EditAct.this.text_scale.setText("#" + code);
            EditAct.this.text_scale.startAnimation(Global.get().inside);
            EditAct.this.edit_view.checkSelection();
            if (Global.get().number >= 0)
              Global.get().resaveUndo(EditAct.this.edit_view);
            startActivity(new Intent().setClass(EditAct.this, ColorAct.class));
          }
        }

        // Frame buttons use ids starting at -65536, layer buttons at -1431699456
        if (view.getId() >= -65536 && view.getId() < -55536) {
          if (EditAct.this.manage) {
            cancelManage();
          } else if (EditAct.this.play_state) {
            play_state = false;
            refreshPlayState();
          } else if (view != EditAct.this.selView) {
            if (Global.get().conf_ask_before_resize && (Global.get().number != Global.get().maxNumber || Global.get().number != -1)) {
              selView = view;
              InfoBar.create(R.string.clear_undos, 18);
            } else {
              if (Global.get().number != Global.get().maxNumber || Global.get().number != -1)
                Global.get().clearTempProject();

              if (isNotHardOperation()) {
                saveCurrentFrame();
                selectBut(1, view);
                loadFrame();
                FrameList.create();
              } else {
                selView = view;
                LoadBar.create(22);
                FrameList.create();
              }
            }
          } else {
            setInfo(Global.get().sel_anim);
            FrameList.create();
          }
        } else if (view.getId() >= -1431699456 && view.getId() < -1431689456) {
          if (EditAct.this.manage) {
            cancelManage();
          } else if (EditAct.this.play_state) {
            play_state = false;
            refreshPlayState();
          } else {
            showLayers(true);
            if (view != EditAct.this.selLayer) {
              if (Global.get().conf_ask_before_resize && (Global.get().number != Global.get().maxNumber || Global.get().number != -1)) {
                selLayer = view;
                InfoBar.create(R.string.clear_undos, 43);
              } else {
                if (Global.get().number != Global.get().maxNumber || Global.get().number != -1)
                  Global.get().clearTempProject();
                if (isNotHardOperation()) {
                  saveCurrentFrame();
                  selectBut(2, view);
                  loadFrame();
                  LayerList.create();
                } else {
                  selLayer = view;
                  LoadBar.create(52);
                  LayerList.create();
                }
              }
            } else {
              LayerList.create();
            }
          }
        }

        break;
    }
    return false;
  };
  /**
   * Redraw loop. It refreshes the scale text and canvas, then reposts itself every 1000 / max(10,
   * MAX_FPS) ms: 33 ms at 30 fps, 100 ms for any rate of 10 or below. Removing callbacks first
   * keeps only one copy queued. startManage and onPause stop it.
   */
  Runnable mRunnable = new Runnable() {
    @Override
    public void run() {
      setInfo();
      edit_view.redraw();
      mHandler.removeCallbacks(mRunnable);
      mHandler.postDelayed(mRunnable, 1000 / Math.max(10, Global.get().MAX_FPS));
    }
  };
  /**
   * Playback tick, started by refreshPlayState. It stops rescheduling once play_state is false,
   * and an exception thrown before the repost also ends the loop.
   */
  Runnable mStep = new Runnable() {
    public void run() {
      try {
        if (play_state) {
          // frame_num may reach max_anims after the last tick or after frames are removed, so it
          // wraps to the first frame.
          if (frame_num >= Global.get().max_anims)
            frame_num = 0;

          // Centres frame frame_num in the strip; for example frame 5 with 100 px buttons in a 500
          // px strip scrolls to 500 - 200 = 300.
          sv_anims.smoothScrollTo((int) (frame_num * Global.get().button_size - (sv_anims.getMeasuredWidth() - Global.get().button_size) / 2f), 0);

          // With interpolation, the next frame (wrapping to 0) is handed to the view, either as
          // the in-between target or as the bitmap, depending on refreshCheck.
          if (Global.get().conf_play_interpolation) {
            if (edit_view.refreshCheck())
              edit_view.interbitmap = frames[frame_num + 1 < Global.get().max_anims ? frame_num + 1 : 0];
            else
              edit_view.bitmap = frames[frame_num + 1 < Global.get().max_anims ? frame_num + 1 : 0];
          } else
            edit_view.bitmap = frames[frame_num];
          edit_view.redraw();

          // Message 1 is queued by setInfo() and setInfo(boolean) to keep their text on screen for
          // a second, so the frame counter waits.
          if (!mHandler.hasMessages(1))
            setInfo(frame_num);

          mHandler.removeCallbacks(mStep);
          // The delay is anim_rate of the frame times 1000 divided by animation_speed; rate 10 at
          // speed 100 gives 100 ms, and max(1, …) avoids dividing by zero.
          mHandler.postDelayed(mStep, (Global.get().anim_rate[frame_num] * 1000) / Math.max(1, Global.get().animation_speed));

          frame_num++;
        }
      } catch (Exception e) { }
    }
  };
  /**
   * Scrolls each visible strip so its selected item is centred. Colors use the swatch width from
   * getColorButton plus both margins.
   */
  Runnable startConf = new Runnable() {
    @Override
    public void run() {
      try {
        float size = Global.get().button_size;
        float sizeColors = Global.get().button_width * Global.get().conf_palette_short_sample / 3f + 2f * Global.get().button_margins;
        if (lay_anims.getVisibility() == View.VISIBLE && lay_main.getVisibility() == View.VISIBLE)
          sv_anims.smoothScrollTo((int) (Global.get().sel_anim * size - (sv_anims.getMeasuredWidth() - size) / 2f), 0);
        if (lay_colors.getVisibility() == View.VISIBLE && lay_main.getVisibility() == View.VISIBLE)
          sv_colors.smoothScrollTo((int) (Global.get().sel_color * sizeColors - (sv_colors.getMeasuredWidth() - sizeColors) / 2f), 0);
        int sel = Global.get().tool;
        // Tool rows are not in tool-id order: ids 0 and 1 stay, 2 to 5 move down three rows and 6
        // to 9 move up three; for example fill (2) scrolls to row 5 and circle (7) to row 4.
        if (lay_tools.getVisibility() == View.VISIBLE)
          sv_tools.smoothScrollTo(0, (int) (((sel >= 2) ? (sel < 6 ? sel + 3 : sel - 3) : sel) * size - (sv_tools.getMeasuredHeight() - size) / 2f));
        int sel_layer = Global.get().sel_layer;
        // The layer strip lists the layers top down, so layer sel_layer is row max_layers - 1 - sel_layer.
        if (lay_layers.getVisibility() == View.VISIBLE)
          sv_layers.smoothScrollTo(0, (int) ((Global.get().max_layers - 1 - sel_layer) * size - (sv_layers.getMeasuredHeight() - size) / 2f));
      } catch (Exception e) { }
    }
  };
  /**
   * Hides the top bar and info text; changeTopPanel schedules it two seconds ahead only in mode 0
   * during playback.
   */
  Runnable hideTopBar = new Runnable() {
    @Override
    public void run() {
      if (lay_top.getVisibility() == View.VISIBLE) {
        lay_top.startAnimation(Global.get().outside);
        lay_top.setVisibility(View.INVISIBLE);
        text_scale.startAnimation(Global.get().outside);
        text_scale.setVisibility(View.INVISIBLE);
      }
    }
  };
  /**
   * Rebuilds the frame and layer strips after the project changes. Selections are clamped to the
   * current counts, arrays are allocated at MAX_SAMPLES, and thumbnails are kept unless Global
   * asks for a refresh. Any running load is cancelled before a new loadSamples starts.
   */
  Runnable buildAnim = new Runnable() {
    @Override
    public void run() {
      try {
        MAX_ANIMS = Global.get().getMaxAnims();
        if (Global.get().max_anims > MAX_ANIMS || Global.get().max_layers > MAX_ANIMS)
          InfoBar.create(R.string.error_42, 0);
        if (Global.get().sel_anim >= Global.get().max_anims)
          Global.get().sel_anim = Global.get().max_anims - 1;
        if (Global.get().sel_layer >= Global.get().max_layers)
          Global.get().sel_layer = Global.get().max_layers - 1;
        but_anim = new Button[Global.get().MAX_SAMPLES];
        mg_pos = new int[Global.get().MAX_SAMPLES];
        if (btm_anim == null || Global.get().btm_refresh)
          btm_anim = new Drawable[Global.get().MAX_SAMPLES];
        lay_sv_layers.removeAllViews();
        btm_layer = new Drawable[Global.get().MAX_SAMPLES];
        loadLayers();
        checkLoad();
        loading = new loadSamples().execute();
      } catch (Exception e) { }
    }
  };
  Runnable buildColor = new Runnable() {
    @Override
    public void run() {
      try {
        lay_sv_colors.removeAllViews();
        // Capped at 10000 because but_color has 10000 slots.
        Global.get().max_colors = Math.min(Global.get().max_colors, 10000);
        for (int i = 0; i < Global.get().max_colors; i++) {
          Button button = getColorButton();
          lay_sv_colors.addView(button, layoutParams);
          int index = lay_sv_colors.indexOfChild(button);
          // The id comes from the child index, so it always equals the swatch's palette index.
          button.setId(-859045888 + index);
          but_color[index] = button;
          but_color[index].setCompoundDrawablesWithIntrinsicBounds(null, null, null, Global.get().getDrawableColor(drw_alpha, Global.get().getColor(index)));
        }
        Global.get().mode_brush = 0;
        // Keeps the selection inside the 10000-slot array before it is used as an index.
        Global.get().sel_color = Math.min(Global.get().sel_color, 9999);
        selectBut(0, but_color[Global.get().sel_color]);
        mHandler.postDelayed(startConf, 50);
      } catch (Exception e) { }
    }
  };
  /**
   * Counts app starts down in shared preferences. The count stops at zero, and a stored -10 is
   * left alone and never shows the bar. The bar is skipped if the current activity is finishing.
   */
  Runnable splashLikeBar = new Runnable() {
    @Override
    public void run() {
      try {
        Global.get().app_start_count = Global.get().mSettings.getInt("app_start_count", Global.get().app_start_count);
        if (Global.get().app_start_count > 0)
          Global.get().app_start_count--;
        SharedPreferences.Editor editor = Global.get().mSettings.edit();
        editor.putInt("app_start_count", Global.get().app_start_count);
        Log.v("count", String.valueOf(Global.get().app_start_count));
        if (Global.get().app_start_count <= 0 && Global.get().app_start_count != -10 && !Global.get().current.isFinishing())
          LikeBar.create();
        editor.apply();
      } catch (Exception e) { }
    }
  };

  /**
   * Shares Global.share_file through the app's FileProvider (authority: package name plus
   * ".provider"). A missing file shows error_39, and no app to receive it shows error_33.
   */
  Runnable share = new Runnable() {
    @Override
    public void run() {
      try {
        File file;

        // The file saveBitmap has just written is the one sent.
        file = Global.get().share_file;

        if (file.exists()) {
          final Intent intent = new Intent(Intent.ACTION_SEND);

          intent.setType("image/*");
          intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getBaseContext(), getApplicationContext().getPackageName() + ".provider", file));
          intent.putExtra(Intent.EXTRA_TEXT, Global.get().file_name[0] + " [" + getString(R.string.app_name) + "] https://play.google.com/store/apps/details?id=com.evrazo.lets8bit.art.free");

          try {
            startActivity(Intent.createChooser(intent, getString(R.string.share_via)));
          } catch (ActivityNotFoundException ex) {
            InfoBar.create(R.string.error_33, 0);
          }
        } else
          InfoBar.create(R.string.error_39, 0);
        mHandler.removeCallbacks(share);
      } catch (Exception e) { }
    }
  };

  // post share Gif

  Runnable shareGif = new Runnable() {
    // Same as share, but the GIF comes from the default folder or the project folder depending on
    // conf_def_dir_save.
    @Override
    public void run() {
      try {
        File file;

        if (Global.get().conf_def_dir_save)
          file = Global.get().getDefDirGif();
        else
          file = Global.get().getGif();

        if (file.exists()) {
          final Intent intent = new Intent(Intent.ACTION_SEND);

          intent.setType("image/*");
          intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getBaseContext(), getApplicationContext().getPackageName() + ".provider", file));
          intent.putExtra(Intent.EXTRA_TEXT, Global.get().gif_name + " [" + getString(R.string.app_name) + "] https://play.google.com/store/apps/details?id=com.evrazo.lets8bit.art.free");

          try {
            startActivity(Intent.createChooser(intent, getString(R.string.share_via)));
          } catch (ActivityNotFoundException ex) {
            InfoBar.create(R.string.error_33, 0);
          }
        } else
          InfoBar.create(R.string.error_39, 0);
        mHandler.removeCallbacks(shareGif);
      } catch (Exception e) { }
    }
  };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Resource
		super.onCreate(savedInstanceState);
		
		// Global must exist before anything below reads it, and the theme must be set before
		// setContentView inflates the layout.
		Global.init(this);		
		super.setTheme(Global.get().getTheme(0));
		
		setContentView(R.layout.edit_act);
		overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
		// The stored orientation setting is one above the value passed to the platform.
		setRequestedOrientation(Global.get().ORIENTATION - 1);
		Log.d("APP", "Start editor");	

		// Locale
		resources = getResources();
	    // Forces the app's chosen language over the system locale for every string loaded after
	    // this.
	    Configuration cp = resources.getConfiguration();
		cp.locale = new Locale(Global.get().LOCALES[Global.get().LANGUAGE]);
		resources.updateConfiguration(cp, null);
		
		// Init layouts 
		frame = findViewById(R.id.frame);

		sv_colors = findViewById(R.id.sv_colors);
		lay_sv_colors = findViewById(R.id.lay_sv_colors);
		
		sv_anims = findViewById(R.id.sv_anims);
		lay_sv_anims = findViewById(R.id.lay_sv_anims);
		
		sv_tools = findViewById(R.id.sv_toolbar);
		
		sv_layers = findViewById(R.id.sv_layers);
		lay_sv_layers = findViewById(R.id.lay_sv_layers);
		lay_manage = findViewById(R.id.lay_manage);
		lay_manage.setVisibility(View.GONE);
		
		edit_view = findViewById(R.id.edit_view);
		edit_view.setWillNotDraw(false);
		edit_view.easyScroll = Global.get().conf_easy_scroll;
		cursor = findViewById(R.id.cursor);

		touch = findViewById(R.id.touch);
		// A touch while managing or playing only leaves that state and returns false. Otherwise a
		// press starts the easy-scroll stroke and a release ends it, with the view's selected flag
		// tracking the press.
		touch.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent m) {
	        	if (manage) {
	        		cancelManage();
	        		return false;
	        	}
				if (play_state) {
					play_state = false;
					refreshPlayState();
					return false;
				}
	        	// кнопки
				if ((m.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
					touchDown();
					touch.setSelected(true);
				}
				if ((m.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
					touchUp(true);
					touch.setSelected(false);
				}
				return true;
			}
		});
		
		TextView text_load = findViewById(R.id.text_load);
		text_load.setTypeface(Global.get().font);
		load_view = findViewById(R.id.text_load2);
		load_view.setTypeface(Global.get().font);
		TextView text_manager = findViewById(R.id.text_manager);
		text_manager.setTypeface(Global.get().font);
		text_scale = findViewById(R.id.text_scale);
		text_move = findViewById(R.id.text_move);
		text_clear = findViewById(R.id.text_clear);
		text_invert = findViewById(R.id.text_invert);
		text_copy = findViewById(R.id.text_copy);		
		text_remove = findViewById(R.id.text_remove);
		text_scale.setTypeface(Global.get().font);
		text_move.setTypeface(Global.get().font);
		text_clear.setTypeface(Global.get().font);
		text_invert.setTypeface(Global.get().font);
		text_copy.setTypeface(Global.get().font);
		text_remove.setTypeface(Global.get().font);		
		text_move.setOnClickListener(listener);
		text_clear.setOnClickListener(listener);
		text_invert.setOnClickListener(listener);
		text_copy.setOnClickListener(listener);
		text_remove.setOnClickListener(listener);

		// Device pixels per dp along x; at 320 dpi this is 2, so the info text gets a 2 px shadow
		// radius and offset.
		float sdpi = resources.getDisplayMetrics().xdpi / 160;
		text_scale.setTextColor(getResources().getColor(Global.get().getTheme(7)));
		text_scale.setShadowLayer(sdpi, sdpi, sdpi, resources.getColor(Global.get().getTheme(8)));
		
	
		lay_layers = findViewById(R.id.lay_layers);		
		lay_tools = findViewById(R.id.lay_tools);	
		lay_anims = findViewById(R.id.lay_anims);
		lay_colors = findViewById(R.id.lay_colors);
		lay_selection = findViewById(R.id.lay_selection);
		lay_main = findViewById(R.id.lay_main);
		lay_top = findViewById(R.id.lay_top);

		// init but's 
		but_scale = findViewById(R.id.but_scale);
		but_scroll = findViewById(R.id.but_scroll);
		but_mode = findViewById(R.id.but_mode);
		but_palette_editor = findViewById(R.id.but_palette_editor);
		but_add_frame = findViewById(R.id.but_add_frame);
		but_alpha = findViewById(R.id.but_alpha);
		but_load = findViewById(R.id.but_load);
		but_redo = findViewById(R.id.but_redo);
		but_undo = findViewById(R.id.but_undo);
		but_conf = findViewById(R.id.but_conf);
		but_clear = findViewById(R.id.but_clear);
		but_cut = findViewById(R.id.but_cut);
		but_copy = findViewById(R.id.but_copy);
		but_paste = findViewById(R.id.but_paste);
		but_play = findViewById(R.id.but_play);
		but_play2 = findViewById(R.id.but_play2);

		but_add_layer = findViewById(R.id.but_add_layer);
		but_layers = findViewById(R.id.but_layers);
		but_tool_ext = findViewById(R.id.but_tool_ext);
		but_brush = findViewById(R.id.but_brush);
		but_line = findViewById(R.id.but_line);
		but_square = findViewById(R.id.but_square);
		but_circle = findViewById(R.id.but_circle);
		but_spray = findViewById(R.id.but_spray);
		but_fill = findViewById(R.id.but_fill);
		but_swap = findViewById(R.id.but_swap);
		but_drop = findViewById(R.id.but_drop);
		but_select = findViewById(R.id.but_select);
		but_magicwand = findViewById(R.id.but_magicwand);
		
		but_scale.setOnClickListener(listener);
		but_scroll.setOnClickListener(listener);
		but_mode.setOnClickListener(listener);
		but_palette_editor.setOnClickListener(listener);
		but_add_frame.setOnClickListener(listener);
		but_alpha.setOnClickListener(listener);
		but_load.setOnClickListener(listener);
		but_redo.setOnClickListener(listener);
		but_undo.setOnClickListener(listener);
		but_conf.setOnClickListener(listener);
		but_clear.setOnClickListener(listener);
		but_cut.setOnClickListener(listener);
		but_copy.setOnClickListener(listener);
		but_paste.setOnClickListener(listener);
		but_play.setOnClickListener(listener);
		but_play2.setOnClickListener(listener);
		
		but_add_layer.setOnClickListener(listener);
		but_layers.setOnClickListener(listener);
		but_tool_ext.setOnClickListener(listener);
		but_brush.setOnClickListener(listener);
		but_line.setOnClickListener(listener);
		but_square.setOnClickListener(listener);
		but_circle.setOnClickListener(listener);
		but_spray.setOnClickListener(listener);
		but_fill.setOnClickListener(listener);
		but_swap.setOnClickListener(listener);
		but_drop.setOnClickListener(listener);
		but_select.setOnClickListener(listener);
		but_magicwand.setOnClickListener(listener);
		
		// init long listener
		but_load.setOnLongClickListener(longlistener);
		but_alpha.setOnLongClickListener(longlistener);
		but_add_frame.setOnLongClickListener(longlistener);
		but_conf.setOnLongClickListener(longlistener);
		but_add_layer.setOnLongClickListener(longlistener);
		but_layers.setOnLongClickListener(longlistener);
		but_tool_ext.setOnLongClickListener(longlistener);
		but_brush.setOnLongClickListener(longlistener);
		but_line.setOnLongClickListener(longlistener);
		but_square.setOnLongClickListener(longlistener);
		but_circle.setOnLongClickListener(longlistener);
		but_spray.setOnLongClickListener(longlistener);
		but_fill.setOnLongClickListener(longlistener);
		but_swap.setOnLongClickListener(longlistener);
		but_drop.setOnLongClickListener(longlistener);
		but_select.setOnLongClickListener(longlistener);
		but_magicwand.setOnLongClickListener(longlistener);
		but_play.setOnLongClickListener(longlistener);
		but_play2.setOnLongClickListener(longlistener);

		// init color buttons list
		but_color = new Button[10000];
				
		// refresh theme
		Global.get().setButTheme(new Button[] {
				but_add_layer, 
				but_layers, 
				but_scale,
				but_scroll,
				but_mode,
				but_palette_editor,
				
				but_add_frame,
				but_alpha,
				but_load,
				but_undo,
				but_redo,				
				but_conf,				
				
				but_clear,
				but_cut,
				but_copy,
				but_paste,

				but_play,
				but_play2,

				but_tool_ext,
				but_brush, 
				but_line, 
				but_square,
				but_circle,
				but_spray,
				but_fill,
				but_swap,
				but_drop,
				but_select,
				but_magicwand
		});

		Global.get().setLayTheme(new LinearLayout[]{ 
				lay_layers,
				lay_tools,
				lay_main,
				lay_top,
				lay_selection,
				lay_manage
		});

		load_view.setTextColor(getResources().getColor(Global.get().getTheme(7)));
		text_load.setTextColor(getResources().getColor(Global.get().getTheme(7)));
		Global.get().setTextTheme(new TextView[]{text_move, text_clear, text_invert, text_copy, text_remove });
		Global.get().setTextTheme(text_manager);
		
		lay_layers.setVisibility(View.GONE);
		
		// The steps below run in order: background and swatch rebuild, scroll button, selection
		// icons, then the shared LayoutParams that buildColor and loadSamples use when they add
		// buttons later.
		edit_view.refreshRef(true);

		refreshBackgroundColor();
		
		refreshScrollButton();
		
		refreshSelectionButtons(edit_view.fillAction);

		layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.setMargins((int)Global.get().button_margins, 
				(int)Global.get().button_margins, 
				(int)Global.get().button_margins, 
				(int)Global.get().button_margins);
		// true skips the panel animations, since nothing has been shown yet.
		changeMode(true); // set current mode
		Global.get().mode_brush = 0;
		edit_view.setBrushColor(Global.get().getColor(-1));
	
		setUndoBut();
		
		// onResume reads previous to decide whether to reload the undo bitmap, so current and
		// previous are tracked here too.
		if (Global.get().current != this) {
			Global.get().previous = Global.get().current;
			Global.get().current = this;
		}
		
		// The shared bitmap is read only after loadFrame, so it points at the bitmap of the loaded
		// frame. On a first start loadFrame builds a new project, which drops the file StartAct
		// was handed, so that file is kept for openAction.
		File opened_file = Global.get().opened_file;
		Bitmap opened_bitmap = Global.get().opened_bitmap;
		loadFrame(true);
		Global.get().opened_file = opened_file;
		Global.get().opened_bitmap = opened_bitmap;
		Global.get().bitmap = edit_view.bitmap;
		
		// The rate-the-app bar is delayed so the editor can draw first.
		mHandler.postDelayed(splashLikeBar, 700);
		
		setTool();
	}

    /**
     * Message 1000, sent by the background save thread, runs refreshAll on the UI thread. Messages
     * 1, 2 and 3 have no case; they only sit in the queue as one-second flags that hasMessages
     * checks.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 1000:
				Global.get().refreshAll();
            }
        }
    };

	/**
	 * Shows the "open as" list for an image that StartAct or the file explorer loaded, after
	 * adding it to the recent files.
	 */
	Runnable splashOpenBar = new Runnable() {
		public void run() {
			try {
				Global.get().opened_goto_show = false;
				
				Global.get().lastFiles(true);
				
				if (!Global.get().current.isFinishing()) 
					OpenAsList.create();

			} catch (Exception e) {}
		}
	}; 
		
    /**
     * Runs the action requested by the "open" extra: 1 loads a palette file, 2 offers the image
     * StartAct loaded, 3 reports an error. Any other value does nothing.
     */
    Runnable openAction = new Runnable() {
        public void run() {
        	try {
	            switch (open_type) {
	            
	            case 1:         
	    		  loadColorsFromFile(Global.get().opened_file);
	    		  
	    		  Global.get().opened_file = null;
	    		  return;
	    		  
	            case 2:
	                if (Global.get().opened_bitmap != null && Global.get().opened_file != null) {
	                	mHandler.post(splashOpenBar);
	                } else {
	                	InfoBar.create(EditAct.this.getString(R.string.error_01) + (Global.get().opened_file == null ? "" : "\n[" + Global.get().opened_file.toString() + "]"), 0); 
	                }
					return;

	            case 3:
	            	InfoBar.create(R.string.error_01, 0);
	            }
        	} catch (Exception e) {
        		
        	}
        }
    };
	
	/**
	 * In easy-scroll mode the first tap starts a stroke at the cursor and shows the "ok" icon; a
	 * tap while the view is already touched ends it.
	 */
	public void touchDown() {
		if (edit_view.easyScroll && Global.get().conf_scroll_mode > 0) {
			if (!edit_view.touched) {
				touch.setImageDrawable(resources.getDrawable(R.drawable.touch_ok));
				edit_view.touchDown(true);
			}	
			else {
				touch.setImageDrawable(resources.getDrawable(R.drawable.touch));
				edit_view.touchMove(true, true);
			}	
		}
	}
	
	/**
	 * Only scroll mode 1 ends the stroke on release; mode 2 waits for the next tap in touchDown.
	 */
	public void touchUp(boolean force) {
		if (edit_view.easyScroll && Global.get().conf_scroll_mode == 1) {
			// If force is true, the stroke ends even while the touch view is still selected. The
			// listener always passes true, before it clears the selection.
			if (!touch.isSelected() || force) {
				touch.setImageDrawable(resources.getDrawable(R.drawable.touch));
				edit_view.touchMove(true, true);
			}
		}
	}
			
	private Button getColorButton() {
		try {
			Button r = new Button(this);
			// The cast applies to button_width alone: width 60 with conf_palette_short_sample 3
			// gives 60 * 3 / 3 = 60 px, and sample 1 gives 20 px.
			r.setWidth((int)Global.get().button_width * Global.get().conf_palette_short_sample / 3);
			r.setHeight((int)Global.get().button_width);
			r.setBackgroundResource(Global.get().getTheme(2));
			Global.get().setPadding(r);
			r.setGravity(Gravity.CENTER);
			r.setOnClickListener(listener);
			r.setOnLongClickListener(longlistener);
			return r;
		} catch (OutOfMemoryError e) {
			// On out-of-memory the button is null, and error_44 is shown.
			InfoBar.create(R.string.error_44, -1);
			return null;
		}
	}
	
	/**
	 * Frame and layer buttons are square and use this class's setPadding, which centres the
	 * thumbnail by image aspect.
	 */
	private Button getAnimButton() {
		try {
			Button r = new Button(this);
			r.setWidth((int)Global.get().button_width);
			r.setHeight((int)Global.get().button_width);
			r.setBackgroundResource(Global.get().getTheme(2));
			setPadding(r);
			r.setGravity(Gravity.CENTER);
			r.setOnClickListener(listener);
			r.setOnLongClickListener(longlistener);
			return r;
		} catch (OutOfMemoryError e) {
			InfoBar.create(R.string.error_44, -1);
			return null;
		}
	}

	/**
	 * True when pixels times max(frames, layers) is at most one million; 64x64 with 200 frames
	 * gives 819,200 and passes, 128x128 with 100 frames gives 1,638,400 and goes through LoadBar.
	 */
	public boolean isNotHardOperation() {
		return (Global.get().image_width * Global.get().image_height * Math.max(Global.get().max_anims, Global.get().max_layers) <= 1000000);
	}

	// set X Y pixel size to text info
	public void setInfo(int x, int y) {
		// Message 3 is queued by setInfo(String), so for a second its text is not overwritten by
		// coordinates.
		if (mHandler.hasMessages(3)) return;
		// With the select tool and a selection, the text shows the selection size (bRect minus one
		// each way) and its 1-based top-left corner, or the rotation angle when it is rotated.
		if (Global.get().tool == 5 && edit_view.selectionExist()) {
			if (edit_view.selangle != 0) this.text_scale.setText(nf.format(edit_view.selangle) + "° [" + 
					String.valueOf(edit_view.bRect.width() - 1) + "x" + String.valueOf(edit_view.bRect.height() - 1) + "] px");
			else this.text_scale.setText("[" +
				String.valueOf(edit_view.bRect.width() - 1) + "x" + String.valueOf(edit_view.bRect.height() - 1) + "] " + 
				String.valueOf(edit_view.bRect.left + 1) + "x" + String.valueOf(edit_view.bRect.top + 1)+ " px");
		}
		else
			this.text_scale.setText(String.valueOf(x >= 0 ? x >= edit_view.image_width ? edit_view.image_width - 1 : x : 0) + "x" + 
					(y >= 0 ? y >= edit_view.image_height ? edit_view.image_height - 1 : y : 0) + " px");
	}
	
	// set scale text info
	public void setInfo() {
		// Skipped while message 2 is queued by setInfo(boolean) and while the target scale is
		// still 0.
		if ( (int)(edit_view.targetScale * 10000) != (int)(sc0 * 10000) &&
				!mHandler.hasMessages(2) && edit_view.targetScale != 0) {
			sc0 = edit_view.targetScale;
			// Below 1 the ratio is "1:n" with n = ceil(1/scale), so 0.3 shows "1:4"; otherwise the
			// integer part, so 2.5 shows "2:1".
			this.text_scale.setText(sc0 < 1 ? 
					"1:" + String.valueOf((int)(Math.ceil(1 / sc0))) :
					String.valueOf((int)sc0) + ":1");
			// Message 1 has no case in mHandler, so it sits in the queue for a second; while it
			// is queued, mStep leaves the frame info alone.
			mHandler.sendEmptyMessageDelayed(1, 1000);
		}
	}

	// set frames info
	public void setInfo(int anim) {
		// Shows a 1-based counter, so index 0 of 12 frames reads "1/12". The fade-in is skipped
		// during playback because mStep calls this on every tick.
		text_scale.setText(String.valueOf(anim + 1) + "/" + String.valueOf(Global.get().max_anims));
		if (!play_state)
			text_scale.startAnimation(Global.get().inside);
	}

	// set info text
	public void setInfo(String text) {
		// Queues message 3 so that setInfo(x, y) leaves this text visible for a second.
		mHandler.sendEmptyMessageDelayed(3, 1000);
		text_scale.setText(text);
		text_scale.startAnimation(Global.get().inside);
	}
	
	// set playback speed info or play state text
	public void setInfo(boolean play) {
		// Speed is stored as ten times frames per second, so 125 shows "12.5". Total time is the
		// sum of anim_rate / animation_speed: 12 frames at rate 10 and speed 100 give 1.2 s, shown
		// with one decimal. Shorter totals get more decimals.
		if (play) {
			DecimalFormat f = new DecimalFormat("0.##");
			String s = f.format(Global.get().animation_speed * 0.1f);
			String sf = "0";
			float maxtime = 0;
			for (int i = 0; i < Global.get().max_anims; i++) maxtime += (float)Global.get().anim_rate[i] / Global.get().animation_speed; 
			if (maxtime < 0.1) sf = "0.###";
			else if (maxtime < 1) sf = "0.##";
			else if (maxtime < 10) sf = "0.#";
			f = new DecimalFormat(sf);
			String sec = f.format(maxtime);
			this.text_scale.setText(s + " " + getResources().getString(R.string.frame_per_sec) + " (" + sec + " " + getResources().getString(R.string.sec) + ")");
		} else {
			this.text_scale.setText(play_state ? R.string.play_state : R.string.stop_state);
			text_scale.startAnimation(Global.get().inside);
		}
		// Both flags hold this text against the frame counter (1) and the scale text (2).
		mHandler.sendEmptyMessageDelayed(1, 1000);
		mHandler.sendEmptyMessageDelayed(2, 500);
	}
		
	// select button
	public void selectBut(int num, View secView) {
		selectBut(num, secView, false);
	}

    
    /**
     * num selects the group: 0 colors, 1 frames, 2 layers. no_load stops a frame selection from
     * restarting the thumbnail loader, which loadSamples needs when it calls this itself.
     */
    public void selectBut(int num, View secView, boolean no_load) {
        
        // Button ids are offset by a per-group base: colors 0xCCCC0000, anims 0xFFFF0000, layers 0xAAAA0000
        switch (num) {
            case 0:
                // Every swatch and the eraser lose their highlight. The range check keeps a
                // non-swatch view, such as the eraser button, from changing sel_color; for example
                // id 0xCCCC0000 + 7 selects color 7.
                if (secView != null) {
                    but_alpha.setBackgroundResource(Global.get().getTheme(2));
                    Global.get().setPadding(but_alpha);
                    for(Button but : but_color){
                        if (but != null) {
                            but.setBackgroundResource(Global.get().getTheme(2));
                            Global.get().setPadding(but);
                        }
                    }
                    secView.setBackgroundResource(R.drawable.but_select_back);
                    Global.get().setPadding(secView);
                    if (secView.getId() - 0xCCCC0000 != Global.get().sel_color && secView.getId() >= 0xCCCC0000 && secView.getId() < (0xCCCC0000 + 10000))
                        Global.get().sel_color = secView.getId() - 0xCCCC0000;
                    if (Global.get().sel_color >= Global.get().max_colors)
                        Global.get().sel_color = Global.get().max_colors - 1;
                    // The brush is reloaded from Global, and EditView's dropper flags reset so a
                    // later pick starts fresh.
                    edit_view.setBrushColor(Global.get().getColor(-1));
                    edit_view.ask_replace_color = false;
                    edit_view.already_add_color = false;
                }
                break;
            case 1:
                if (!manage) {
                    for(Button but : but_anim){
                        if (but != null) {
                            but.setBackgroundResource(Global.get().getTheme(2));
                            setPadding(but);
                        }
                    }
                    secView.setBackgroundResource(R.drawable.but_select_back);
                    setPadding(secView);
                    if (secView.getId() - 0xffff0000 != Global.get().sel_anim && secView.getId() >= 0xffff0000 && secView.getId() < (0xffff0000 + MAX_ANIMS))
                        Global.get().sel_anim = secView.getId() - 0xffff0000;
                    if (Global.get().sel_anim >= Global.get().max_anims)
                        Global.get().sel_anim = Global.get().max_anims - 1;
                    setInfo(Global.get().sel_anim);
                    // checkLoad is true only if it cancelled a running loader, which is then
                    // restarted.
                    if (!no_load && checkLoad()) loading = new loadSamples().execute();
                } else {
                    // In management mode the tapped frame's mark is toggled and it becomes
                    // sel_anim; a null view only repaints. Each frame button is then drawn marked
                    // or plain; buttons not built yet throw and are skipped.
                    move = false;
                    if (secView != null) {
                        togglePos(secView);
                        if (secView.getId() - 0xffff0000 != Global.get().sel_anim)
                            Global.get().sel_anim = secView.getId() - 0xffff0000;
                    } else {
                        if (Global.get().sel_anim >= Global.get().max_anims) {
                            Global.get().sel_anim = Global.get().max_anims - 1;
                        }
                    }
                    for (int i = 0; i < Global.get().max_anims; i++) {
                        if (secView == null && mg_number <= 0) {
                            try {
                                but_anim[i].setBackgroundResource(Global.get().getTheme(2));
                                setPadding(but_anim[i]);
                            } catch (NullPointerException e) {
                            }
                        } else {
                            boolean isChanged = false;
                            for (int j = 0; j < mg_number; j++)
                                if (mg_pos[j] == i) isChanged = true;
                            try {
                                if (isChanged) {
                                    but_anim[i].setBackgroundResource(R.drawable.but_select_back);
                                } else {
                                    but_anim[i].setBackgroundResource(Global.get().getTheme(2));
                                }
                                setPadding(but_anim[i]);
                            } catch (NullPointerException e) {
                            }
                        }
                    }
                    // The panel texts are greyed to match what the handlers accept: clear and copy
                    // need at least one mark, move and remove also need at least one frame left
                    // unmarked.
                    boolean isNull = mg_number == 0;
                    boolean isAll = mg_number == Global.get().max_anims;
                    Drawable d = getResources().getDrawable(R.drawable.ic_clear);
                    text_clear.setTextColor(isNull ? getResources().getColor(R.color.mark_color) : getResources().getColor(Global.get().getTheme(4)));
                    text_clear.setCompoundDrawablesRelativeWithIntrinsicBounds(isNull ? Global.get().getIconMarkTheme(d) : Global.get().getIconTheme(d), null, null, null);
                    d = getResources().getDrawable(R.drawable.ic_move);
                    text_move.setTextColor(isNull || isAll ? getResources().getColor(R.color.mark_color) : getResources().getColor(Global.get().getTheme(4)));
                    text_move.setCompoundDrawablesRelativeWithIntrinsicBounds(isNull || isAll ? Global.get().getIconMarkTheme(d) : Global.get().getIconTheme(d), null, null, null);
                    d = getResources().getDrawable(R.drawable.ic_copy);
                    text_copy.setTextColor(isNull ? getResources().getColor(R.color.mark_color) : getResources().getColor(Global.get().getTheme(4)));
                    text_copy.setCompoundDrawablesRelativeWithIntrinsicBounds(isNull ? Global.get().getIconMarkTheme(d) : Global.get().getIconTheme(d), null, null, null);
                    d = getResources().getDrawable(R.drawable.ic_delete);
                    text_remove.setTextColor(isNull || isAll ? getResources().getColor(R.color.mark_color) : getResources().getColor(Global.get().getTheme(4)));
                    text_remove.setCompoundDrawablesRelativeWithIntrinsicBounds(isNull || isAll ? Global.get().getIconMarkTheme(d) : Global.get().getIconTheme(d), null, null, null);
                }
                selView = secView;
                break;
            case 2:
                for(Button but : but_layer){
                    if (but != null) {
                        but.setBackgroundResource(Global.get().getTheme(2));
                        setPadding(but);
                    }
                }
                secView.setBackgroundResource(R.drawable.but_select_back);
                setPadding(secView);
                // Same offset scheme as frames, with base 0xAAAA0000.
                if (secView.getId() - 0xAAAA0000 != Global.get().sel_layer && secView.getId() >= 0xAAAA0000 && secView.getId() < (0xAAAA0000 + MAX_ANIMS))
                    Global.get().sel_layer = secView.getId() - 0xAAAA0000;
                if (Global.get().sel_layer >= Global.get().max_layers)
                    Global.get().sel_layer = Global.get().max_layers - 1;
                // Unnamed layers show the default label with their zero-filled index.
                String name = Global.get().layer_name[Global.get().sel_layer];
                if (name == null) {
                    setInfo(String.format(getString(R.string.layer), Global.get().fillZeros(Global.get().sel_layer)));
                } else {
                    setInfo(name);
                }
                selLayer = secView;
                break;
        }
    }
    
    public void saveScale() {
        
        Global.get().scrollX = edit_view.targetX;
        Global.get().scrollY = edit_view.targetY;
        Global.get().scale = edit_view.checkScale(edit_view.targetScale, false);
    }
    
    public void loadFrame() {
        loadFrame(false);
    }
    
    /**
     * reload is true only at startup: the layer strip is not rebuilt, selections are just clamped.
     * In management mode nothing is loaded into the canvas. A project with one layer reads the
     * frame's "bitmap" file instead of a "layer" file.
     */
    public void loadFrame(boolean reload) {
        
        if (!reload) loadLayers();
        else {
            if (Global.get().sel_anim >= Global.get().max_anims)
                Global.get().sel_anim = Global.get().max_anims - 1;
            if (Global.get().sel_layer >= Global.get().max_layers)
                Global.get().sel_layer = Global.get().max_layers - 1;
        }
        showLayers();
        if (!manage) {
            if (Global.get().max_layers > 1)
                Global.get().loaded_bitmap = Global.get().loadBitmap(Global.get().getTempFile("layer" + Global.get().fillZeros(Global.get().sel_anim) + Global.get().fillZeros(Global.get().sel_layer)), true);
            else
                Global.get().loaded_bitmap = Global.get().loadBitmap(Global.get().getTempFile("bitmap" + Global.get().fillZeros(Global.get().sel_anim)), true);
            refreshScrollButton();
            edit_view.loadBitmap();
            edit_view.loadPhantom();
            setUndoBut();
        }
    }
    
    /**
     * The strip is rebuilt when its size differs from max_layers. Each button is inserted at child
     * 0, so layer i sits at child max_layers - 1 - i and layer 0 ends up last. but_layer is
     * allocated once with MAX_ANIMS slots.
     */
    public void loadLayers() {
        
        if (lay_sv_layers.getChildCount() != Global.get().max_layers)
            lay_sv_layers.removeAllViews();
        if (lay_sv_layers.getChildCount() == 0) {
            if (but_layer == null) {
                if (MAX_ANIMS == 0) MAX_ANIMS = Global.get().getMaxAnims();
                but_layer = new Button[MAX_ANIMS];
            }
            for (int i = 0; i < Global.get().max_layers; i++) {
                Button btn = getAnimButton();
                lay_sv_layers.addView(btn, 0, this.layoutParams);
                btn.setId(0xAAAA0000 + i);
                but_layer[i] = btn;
                if (i == Global.get().sel_layer) {
                    selLayer = btn;
                    btn.setBackgroundResource(R.drawable.but_select_back);
                    Global.get().setPadding(btn);
                }
            }
        }
        // Ensures the frame has layer files before thumbnails are read.
        createFirstLayer(Global.get().sel_anim);
        for (int i = 0; i < Global.get().max_layers; i++) {
            Drawable ic_lay = null;
            // The translucent-layer icon is replaced by the blend-mode icon whenever a mode is
            // set; modes 5 to 8 all show the hidden icon.
            if (Global.get().layer_alpha[i] < 100) ic_lay = resources.getDrawable(R.drawable.ic_lay_alpha);
            switch (Global.get().layer_mode[i]) {
                case 1:
                    ic_lay = resources.getDrawable(R.drawable.ic_bm_lighten_lay);
                    break;
                case 2:
                    ic_lay = resources.getDrawable(R.drawable.ic_bm_darken_lay);
                    break;
                case 3:
                    ic_lay = resources.getDrawable(R.drawable.ic_bm_multiply_lay);
                    break;
                case 4:
                    ic_lay = resources.getDrawable(R.drawable.ic_bm_add_lay);
                    break;
                case 5:
                case 6:
                case 7:
                case 8:
                    ic_lay = resources.getDrawable(R.drawable.ic_hide_lay);
                    break;
            }
            if (i == Global.get().sel_layer) {
                selLayer = but_layer[i];
                selLayer.setBackgroundResource(R.drawable.but_select_back);
                setPadding(selLayer);
    
            } else {
                but_layer[i].setBackgroundResource(Global.get().getTheme(2));
                setPadding(but_layer[i]);
            }
            
            try {
                File f;
                if (Global.get().max_layers > 1)
                    f = Global.get().getTempFile("layer" + Global.get().fillZeros(Global.get().sel_anim) + Global.get().fillZeros(i));
                else f = Global.get().getTempFile("bitmap" + Global.get().fillZeros(Global.get().sel_anim));
    
                if (f.exists()) {
                    btm_layer[i] = Global.get().getFrameSample(f);
                } else {
                    btm_layer[i] = null;
                }
                // Same reversed child order as above; failures to read a thumbnail leave that
                // button unchanged.
                Button btn = (Button) lay_sv_layers.getChildAt(Global.get().max_layers - 1 - i);
                btn.setCompoundDrawablesWithIntrinsicBounds(null, btm_layer[i], null, ic_lay);
            } catch (Exception e) {
            }
        }
    }
    
    /**
     * In a multi-layer project, a frame with no layer files yet gets its flat "bitmap" file copied
     * to layer 0, so it has the same file layout as the other frames.
     */
    public void createFirstLayer(int curAnim) {
        
        if (Global.get().max_layers > 1) {
            int i, c = 0;
            for (i = 0; i < Global.get().max_layers; i++)
                if (Global.get().getTempFile("layer" + Global.get().fillZeros(curAnim) + Global.get().fillZeros(i)).exists()) c++;
            if (c == 0) {
                File f0 = Global.get().getTempFile("bitmap" + Global.get().fillZeros(curAnim));
                File f1 = Global.get().getTempFile("layer" + Global.get().fillZeros(curAnim) + Global.get().fillZeros(0));
                try {
                    Global.get().fileCopy(f0, f1);
                } catch (IOException e) {
                    InfoBar.create(R.string.error_28, 0);
                }
            }
        }
    }
    
    /**
     * Any value other than 1 or 2 uses the first checker. drw_alpha must be set before buildColor
     * runs, since every swatch is drawn over it.
     */
    public void refreshBackgroundColor() {
        
        Drawable d;
        switch (Global.get().conf_back_color) {
            default:
                d = resources.getDrawable(R.drawable.color_alpha);
                frame.setBackgroundResource(R.drawable.back_alpha);
                break;
            case 1:
                d = resources.getDrawable(R.drawable.color_alpha_2);
                frame.setBackgroundResource(R.drawable.back_alpha_2);
                break;
            case 2:
                d = resources.getDrawable(R.drawable.color_alpha_3);
                frame.setBackgroundResource(R.drawable.back_alpha_3);
                break;
        }
        drw_alpha = Global.get().drawableToBitmap(d);
        lay_sv_colors.removeAllViews();
        mHandler.postDelayed(buildColor, 10);
    }
    
    private void setPadding(View view) {
        
        // For example a button width of 80 and thumbnail width 60 give 10 px padding on each side.
        int dp = (int) ((Global.get().button_width - Global.get().anim_width) / 2f);
        float aspect = (float) Global.get().image_height / Global.get().image_width;
        // Extra top padding centres wide images vertically
        int dp_top = 0;
        if (Global.get().image_height < Global.get().image_width) {
            // For a 2:1 wide image aspect is 0.5, so with anim_width 60 the top padding grows by
            // 60 * 0.5 / 2 = 15.
            dp_top = (int) (Global.get().anim_width * (1 - aspect) / 2f);
        }
        view.setPadding(dp, dp + dp_top, dp, 0);
    }
    
    /**
     * Returns true only when it cancelled a running task, so callers know to start a new one.
     */
    public boolean checkLoad() {
        
        if (loading != null && loading.getStatus() == AsyncTask.Status.RUNNING) {
            loading.cancel(true);
            return true;
        } else return false;
    }
    
    /**
     * Loads frames only when the cache is null, so a cache kept from earlier playback is reused;
     * prepareToDraw readies each bitmap before mStep shows it.
     */
    public void makeFrames() {
        
        if (frames == null) frames = Global.get().getFrames();
        if (frames != null) {
            for (int i = 0; i < Global.get().max_anims; i++) {
                if (frames[i] != null) {
                    frames[i].prepareToDraw();
                }
            }
        }
    }
    
    public void refreshScrollButton() {
        
        but_scroll
                .setBackgroundResource(edit_view.easyScroll ? R.drawable.but_select_back : Global.get().getTheme(2));
        Global.get().setPadding(but_scroll);
        if (edit_view.easyScroll && Global.get().conf_scroll_mode > 0) {
            cursor.setVisibility(View.VISIBLE);
            touch.setVisibility(View.VISIBLE);
            touch.setImageDrawable(resources.getDrawable(R.drawable.touch));
        } else {
            cursor.setVisibility(View.GONE);
            touch.setVisibility(View.GONE);
        }
        // The tool preview is cleared and the last brush point set far off-canvas at -1000, so the
        // next stroke does not join the previous point.
        edit_view.clearTool(true);
        edit_view.brashXold = -1000;
        edit_view.brashYold = -1000;
    }
    
    public void refreshSelectionButtons(boolean has_selection) {
        
        Drawable d = getResources().getDrawable(R.drawable.ic_cut);
        // When has_selection is false the cut and copy icons are drawn with the mark theme.
        but_cut.setCompoundDrawablesRelativeWithIntrinsicBounds(null, !has_selection ? Global.get().getIconMarkTheme(d) : Global.get().getIconTheme(d), null, null);
        d = getResources().getDrawable(R.drawable.ic_copy);
        but_copy.setCompoundDrawablesRelativeWithIntrinsicBounds(null, !has_selection ? Global.get().getIconMarkTheme(d) : Global.get().getIconTheme(d), null, null);
    }


	/**
	 * Starting playback saves the current frame, resets undo, fills the frame cache, swaps icons,
	 * hides the tool panels (only when mode_edit is not 0 and the state changed) and posts mStep
	 * from sel_anim. Stopping reverses this and reloads the frame. On any exception or
	 * out-of-memory error play_state is flipped back.
	 */
	public void refreshPlayState() {
		try {
			Drawable drawable;

			if (play_state) {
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
				
				if (Global.get().mode_edit != 0 && play_state_old != play_state) {
					setInfo(false);
					lay_tools.setVisibility(View.GONE);
					lay_tools.startAnimation(Global.get().outside);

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

				frame_num = Global.get().sel_anim;
				// The view's in-between bitmap starts at the first frame shown, before play()
				// runs.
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

				sv_anims.smoothScrollTo((int) (Global.get().sel_anim * Global.get().button_size - (sv_anims.getMeasuredWidth() - Global.get().button_size) / 2), 0);
				but_conf.setCompoundDrawablesWithIntrinsicBounds(null, Global.get().getIconTheme(resources.getDrawable(R.drawable.ic_conf)), null, null);
				but_play.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
				but_play2.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);

				if (Global.get().mode_edit != 0 && play_state_old != play_state) {
					setInfo(false);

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

					if (lay_layers.getVisibility() == View.GONE && Global.get().show_layers && Global.get().mode_edit > 0) {
						lay_layers.setVisibility(View.VISIBLE);
						lay_layers.startAnimation(Global.get().inside);
					}
				}

				// mStep is removed before the frame is reloaded, so no late tick replaces the
				// canvas bitmap.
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
	 * For every frame, fills in missing layer files, composites the layers and rewrites the flat
	 * "bitmap" file. Playback, thumbnails and export then match the current layer settings. As
	 * elsewhere here, Global.bitmap is set right before saveBitmap.
	 */
	public void refreshFramesFiles() {
		
		for (int i = 0; i < Global.get().max_anims; i++) {
			createFirstLayer(i);
			
			Global.get().bitmap = getFrameFromLayers(i);
			Global.get().saveBitmap(Global.get().getTempFile("bitmap" + Global.get().fillZeros(i)), true, false);
		}
		
	}
	
	public void refreshSample() {
		setUndoBut();

		try {
			int w = (int) Global.get().anim_width, h = (int) Global.get().anim_width;
			// Fits the image into an anim_width square: 60 px with a 32x64 image gives 30x60, and
			// 64x32 gives 60x30; max(…, 1) keeps each side at least 1 px.
			float aspect_ratio = (float) edit_view.image_width / edit_view.image_height;

			if (edit_view.image_width < edit_view.image_height) w = (int) (w * aspect_ratio); else h= (int) (h / aspect_ratio);

			btm_layer[Global.get().sel_layer] = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(edit_view.bitmap, Math.max(w, 1), Math.max(h, 1), false));
			btm_anim[Global.get().sel_anim] = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(getFrameFromLayers(), Math.max(w, 1), Math.max(h, 1), false));

			// The bottom drawable (index 3), the mode or timing icon, is kept when the thumbnail
			// changes.
			but_layer[Global.get().sel_layer].setCompoundDrawablesWithIntrinsicBounds(null, btm_layer[Global.get().sel_layer], null, but_layer[Global.get().sel_layer].getCompoundDrawables()[3]);
			but_anim[Global.get().sel_anim].setCompoundDrawablesWithIntrinsicBounds(null, btm_anim[Global.get().sel_anim], null, but_anim[Global.get().sel_anim].getCompoundDrawables()[3]);
		} catch (Exception e) {}

	}

	/**
	 * Composites the current frame. The selected layer comes from the live canvas rather than its
	 * file, so unsaved strokes are included. Hidden modes (5 and above) and zero-alpha layers are
	 * skipped. The first drawn layer uses mode 0, since there is nothing under it to blend with.
	 * On any error the canvas bitmap is returned instead.
	 */
	public Bitmap getFrameFromLayers() {
		try {
			boolean b = false;
			Bitmap[] layers = Global.get().getLayers();
			Bitmap b_dest = Bitmap.createBitmap(Global.get().image_width, Global.get().image_height, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(b_dest);
			Paint paint = null;
			
			for (int i = 0; i < Global.get().max_layers; i++) {
				if (Global.get().layer_mode[i] < 5 && Global.get().layer_alpha[i] != 0) {
					layers[i].prepareToDraw();
					canvas.save();
					paint = edit_view.getPaint(b ? Global.get().layer_mode[i] : 0);
					// Layer alpha is a percentage; 50 becomes 50 * 255 / 100 = 127.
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
	 * Same compositing as above, but every layer of frame anim is read from its file.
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
				paint = edit_view.getPaint(b ? Global.get().layer_mode[i] : 0);
				paint.setAlpha(Global.get().layer_alpha[i] * 255 / 100);
				canvas.drawBitmap(layers[i], 0, 0, paint);
				canvas.restore();

				b = true;
			}
		}

		return b_dest;
	}

	/**
	 * Composites layers sup to inf inclusive of frame num. sup must be below inf and both must be
	 * valid indices, otherwise null is returned; for example (f, 2, 3) merges layers 2 and 3.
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
				paint = edit_view.getPaint(b ? Global.get().layer_mode[i] : 0);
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
	 * Nothing is written when number and maxNumber are both -1, unless force is set. The playback
	 * cache is updated first, and is dropped on failure so makeFrames reloads it.
	 */
	public void saveCurrentFrame(boolean force) {
		saveScale();
		edit_view.checkSelection();

		if (Global.get().maxNumber != -1 || Global.get().number != -1 || force) {
			try {
				frames[Global.get().sel_anim] = Global.get().max_layers > 1 ? getFrameFromLayers() : edit_view.bitmap;
			} catch (OutOfMemoryError | Exception e) {
				frames = null;
			}

			// When the app is closing, the files are written on a non-daemon thread so the process
			// finishes the save before the activity and Global are finished.
			if (Global.get().close) {
				Global.get().thread = new Thread(new Runnable() {
					public void run() {
						if (Global.get() == null) return;

						if (Global.get().max_layers > 1) {
							Global.get().bitmap = edit_view.bitmap;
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
							// If the editor is still in front, message 1000 asks the UI thread to
							// run refreshAll.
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
	 * conf_add_after inserts after the selected frame: from the last frame down to sel_anim + 1,
	 * every frame's files and rate move up by one. With 5 frames and sel 1, frames 4, 3, 2 become
	 * 5, 4, 3 and the new frame is 2. Working from the top down means no file is renamed onto one
	 * not yet moved. The other branch appends at the end with a new button.
	 */
	public void addFrame(boolean duplicate) {
		Global.get().not_modify_image = false;
		Global.get().saveUndoProject();

		if ((Global.get().conf_add_after)) {
			for (int i = Global.get().max_anims - 1; i > Global.get().sel_anim; i--) {
				Global.get().getTempFile("bitmap" + Global.get().fillZeros(i)).renameTo(Global.get().getTempFile("bitmap" + Global.get().fillZeros(i+1)));

				for (int j = 0; j < Global.get().max_layers; j++) {
					File src = Global.get().getTempFile("layer" + Global.get().fillZeros(i) + Global.get().fillZeros(j));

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
				} catch (IOException e) { InfoBar.create(R.string.error_28, 0); }

				for (int i = 0; i < Global.get().max_layers; i++) {
					src = Global.get().getTempFile("layer" + Global.get().fillZeros(Global.get().sel_anim - 1) + Global.get().fillZeros(i));
					dest = Global.get().getTempFile("layer" + Global.get().fillZeros(Global.get().sel_anim) + Global.get().fillZeros(i));

					if (src.exists()) {
						try {
							Global.get().fileCopy(src, dest);
						} catch (IOException e) { InfoBar.create(R.string.error_28, 0); }
					}
				}
			} else {
				// 10 is the neutral rate: loadSamples shows no timing icon for it.
				Global.get().anim_rate[Global.get().sel_anim] = 10;
				// With no loaded bitmap, EditView's loadBitmap gives the new frame a fresh canvas,
				// which is saved at once.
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
			// The new index comes from the strip's child count, so it equals the old max_anims.
			int num = lay_sv_anims.indexOfChild(b);
			b.setId(-65536 + num);
			but_anim[num] = b;

			// Grows the playback cache to the new frame count.
			frames = Arrays.copyOf(frames, Global.get().max_anims);

			if (duplicate) {
				try {
					frames[num] = Bitmap.createBitmap(frames[Global.get().sel_anim]);
				} catch (OutOfMemoryError e) {
					frames = null;
				}

				File src = Global.get().getTempFile("bitmap" + Global.get().fillZeros(Global.get().sel_anim));
				File dest = Global.get().getTempFile("bitmap" + Global.get().fillZeros(num));

				try {
					Global.get().fileCopy(src, dest);
				} catch (IOException e) { InfoBar.create(R.string.error_28, 0); }

				for (int i = 0; i < Global.get().max_layers; i++) {
					src = Global.get().getTempFile("layer" + Global.get().fillZeros(Global.get().sel_anim) + Global.get().fillZeros(i));
					dest = Global.get().getTempFile("layer" + Global.get().fillZeros(num) + Global.get().fillZeros(i));

					if (src.exists()) {
						try {
							Global.get().fileCopy(src, dest);
						} catch (IOException e) { InfoBar.create(R.string.error_28, 0); }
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

    /**
     * Añadir capa.
     * @param copy_layer    Si se copia la información de la capa actual.
     */
    public void addLayer(boolean copy_layer) {
        Global.get().not_modify_image = false;
        Global.get().saveUndoProject();
        if (Global.get().max_layers == 1) { Global.get().anim_was_saved = false; }
        Global.get().max_layers++;
        createFirstLayer(Global.get().sel_anim);

        if (copy_layer) {
            for (int f = 0; f < Global.get().max_anims; f++) {
                // The source is the selected layer in every frame. A frame still held as one bitmap
                // gets its layer 0 file first; frames with no file for that layer are skipped, and
                // copy errors are ignored.
                createFirstLayer(f);
                File file_orig = Global.get().getTempFile("layer" + Global.get().fillZeros(f) + Global.get().fillZeros(Global.get().sel_layer));
                if (file_orig.exists()) {
                    File file_dest = Global.get().getTempFile("layer" + Global.get().fillZeros(f) + Global.get().fillZeros(Global.get().max_layers-1));
                    try {
                        Global.get().fileCopy(file_orig, file_dest);
                    } catch (IOException ignored) { }
                }
            }
        }

        Button button = getAnimButton();

        lay_sv_layers.addView(button, 0, layoutParams);
        final int nl = Global.get().max_layers - 1;
        button.setId(-1431699456 + nl);
        but_layer[nl] = button;

        btm_layer[nl] = null;

        if (!copy_layer) {
            // A blank layer starts unnamed, in mode 0 and fully opaque.
            Global.get().layer_name[nl] = null;
            Global.get().layer_mode[nl] = 0;
            Global.get().layer_alpha[nl] = 100;
        } else {
            Global.get().layer_name[nl] = (Global.get().layer_name[Global.get().sel_layer] != null) ?
                    Global.get().layer_name[Global.get().sel_layer] + " " + getString(R.string.copy) : null;
            Global.get().layer_mode[nl] = Global.get().layer_mode[Global.get().sel_layer];
            Global.get().layer_alpha[nl] = Global.get().layer_alpha[Global.get().sel_layer];
        }

        selLayer = button;

        Global.get().sel_layer = nl;
        if (!copy_layer) {
            selectBut(2, but_layer[Global.get().sel_layer]);
            mHandler.postDelayed(startConf, 100L);
            loadFrame();
        } else {
            refreshFramesFiles();
            Global.get().refreshAll();
        }
    }

    /**
     * Recomposites the flat files first, while all layers are still counted, then resets layer
     * settings to a single layer. The selected layer's name and alpha are kept on layer 0.
     */
    private void mergeAllAndReset() {
        String layName = Global.get().layer_name[Global.get().sel_layer];
        Byte layAlpha = Global.get().layer_alpha[Global.get().sel_layer];
        refreshFramesFiles();
        Arrays.fill(Global.get().layer_name, null);
        Arrays.fill(Global.get().layer_mode, (byte)0);
        Arrays.fill(Global.get().layer_alpha, (byte)100);
        Global.get().layer_name[0] = layName;
        Global.get().layer_alpha[0] = layAlpha;
        Global.get().max_layers = 1;
    }

    /**
     * Fusionar capas.
     * @param mode          Modo de fusión (0, visibles; 1, hacia abajo; 2, hacia arriba; 3, esta desde abajo; 4, desde todo abajo hasta esta).
     * @param only_current  Solo al fotograma actual o a todos los fotogramas.
     */
    public void mergeLayers(int mode, boolean only_current) {
        Global.get().not_modify_image = false;
        Global.get().anim_was_saved = false;
        Global.get().saveUndoProject();
        if (Global.get().max_anims == 1) { only_current = false; }
        switch (mode) {
            case 0: // Visibles
                if (only_current) {
                    Global.get().bitmap = getMergedLayer(Global.get().sel_anim, 0, Global.get().max_layers - 1);
                    File final_file = Global.get().getTempFile("layer" + Global.get().fillZeros(Global.get().sel_anim) + Global.get().fillZeros(Global.get().sel_layer));

                    Global.get().saveBitmap(final_file, true, false);
                    for (int i = 0; i < Global.get().max_layers; i++) {
                        if (i != Global.get().sel_layer) {
                            File dest_file = Global.get().getTempFile("layer" + Global.get().fillZeros(Global.get().sel_anim) + Global.get().fillZeros(i));
                            dest_file.delete();
                        }
                    }
                } else {
                    mergeAllAndReset();
                    Global.get().sel_layer = 0;
                }
                break;
            case 1: // Hacia abajo
                if (only_current) {
                    Global.get().bitmap = getMergedLayer(Global.get().sel_anim, Global.get().sel_layer, Global.get().max_layers-1);
                    File final_file = Global.get().getTempFile("layer" + Global.get().fillZeros(Global.get().sel_anim) + Global.get().fillZeros(Global.get().sel_layer));

                    Global.get().saveBitmap(final_file, true, false);
                    for (int i = Global.get().sel_layer + 1; i < Global.get().max_layers; i++) {
                        File dest_file = Global.get().getTempFile("layer" + Global.get().fillZeros(Global.get().sel_anim) + Global.get().fillZeros(i));
                        dest_file.delete();
                    }
                } else {
                    // Merging from layer 0 covers every layer, so the project resets to one layer.
                    if (Global.get().sel_layer == 0) { // Si es la primera, resetear todas las capas
                        mergeAllAndReset();
                    } else {
                        // Otherwise layers from sel_layer up are merged into sel_layer in each
                        // frame and the count is cut; with 5 layers and sel 2, layers 2 to 4 merge
                        // and max_layers becomes 3.
                        for (int j = 0; j < Global.get().max_anims; j++) {
                            Global.get().bitmap = getMergedLayer(j, Global.get().sel_layer, Global.get().max_layers - 1);
                            File dest_file = Global.get().getTempFile("layer" + Global.get().fillZeros(j) + Global.get().fillZeros(Global.get().sel_layer));

                            Global.get().saveBitmap(dest_file, true, false);
                        }
                        Arrays.fill(Global.get().layer_name, Global.get().sel_layer + 1, Global.get().max_layers, null);
                        Arrays.fill(Global.get().layer_mode, Global.get().sel_layer + 1, Global.get().max_layers, (byte)0);
                        Arrays.fill(Global.get().layer_alpha, Global.get().sel_layer + 1, Global.get().max_layers, (byte)100);
                        Global.get().max_layers = Global.get().sel_layer + 1;
                    }
                }
                break;
            case 2: // Hacia arriba
                if (only_current) {
                    Global.get().bitmap = getMergedLayer(Global.get().sel_anim, Global.get().sel_layer, Global.get().sel_layer+1);
                    File final_file = Global.get().getTempFile("layer" + Global.get().fillZeros(Global.get().sel_anim) + Global.get().fillZeros(Global.get().sel_layer));

                    Global.get().saveBitmap(final_file, true, false);
                    File dest_file = Global.get().getTempFile("layer" + Global.get().fillZeros(Global.get().sel_anim) + Global.get().fillZeros(Global.get().sel_layer+1));
                    dest_file.delete();
                } else {
                    if (Global.get().sel_layer == 0 && Global.get().max_layers == 2) { // Si son las dos únicas capas, resetear todas las capas
                        mergeAllAndReset();
                    } else {
                        // Each frame merges layers sel and sel+1 into sel, then shifts later
                        // layers down by one; with 4 layers and sel 1, layers 1 and 2 merge and
                        // layer 3 becomes 2.
                        for (int k = 0; k < Global.get().max_anims; k++) {
                            Global.get().bitmap = getMergedLayer(k, Global.get().sel_layer, Global.get().sel_layer + 1);
                            File dest_file = Global.get().getTempFile("layer" + Global.get().fillZeros(k) + Global.get().fillZeros(Global.get().sel_layer));

                            Global.get().saveBitmap(dest_file, true, false);
                            shiftLayers(k, Global.get().sel_layer + 2, Global.get().sel_layer + 1);
                        }

                        Global.get().max_layers--;
                    }
                }
                break;
            case 3: // Esta desde abajo
                if (only_current) {
                    Global.get().bitmap = getMergedLayer(Global.get().sel_anim, Global.get().sel_layer-1, Global.get().sel_layer);
                    File final_file = Global.get().getTempFile("layer" + Global.get().fillZeros(Global.get().sel_anim) + Global.get().fillZeros(Global.get().sel_layer));

                    Global.get().saveBitmap(final_file, true, false);
                    File dest_file = Global.get().getTempFile("layer" + Global.get().fillZeros(Global.get().sel_anim) + Global.get().fillZeros(Global.get().sel_layer-1));
                    dest_file.delete();
                } else {
                    // Otherwise the result goes into sel-1 and later layers shift down, while the
                    // merged layer keeps the selected layer's name, mode and alpha. With 4 layers
                    // and sel 2, layers 1 and 2 merge into 1, layer 3 becomes 2, and sel becomes
                    // 1.
                    if (Global.get().sel_layer == 1 && Global.get().max_layers == 2) { // Si son las dos únicas capas, resetear todas las capas
                        mergeAllAndReset();
                        Global.get().sel_layer = 0;
                    } else {
                        String layName = Global.get().layer_name[Global.get().sel_layer];
                        byte layMode = Global.get().layer_mode[Global.get().sel_layer];
                        byte layAlpha = Global.get().layer_alpha[Global.get().sel_layer];

                        for (int j = 0; j < Global.get().max_anims; j++) {
                            Global.get().bitmap = getMergedLayer(j, Global.get().sel_layer-1, Global.get().sel_layer);
                            File dest_file = Global.get().getTempFile("layer" + Global.get().fillZeros(j) + Global.get().fillZeros(Global.get().sel_layer-1));

                            Global.get().saveBitmap(dest_file, true, false);
                            shiftLayers(j, Global.get().sel_layer+1, Global.get().sel_layer);
                        }

                        Global.get().max_layers--;
                        Global.get().sel_layer--;
                        Global.get().layer_name[Global.get().sel_layer] = layName;
                        Global.get().layer_mode[Global.get().sel_layer] = layMode;
                        Global.get().layer_alpha[Global.get().sel_layer] = layAlpha;
                    }
                }
                break;
            case 4: // Desde todo abajo hasta esta
                if (only_current) {
                    Global.get().bitmap = getMergedLayer(Global.get().sel_anim, 0, Global.get().sel_layer);
                    File final_file = Global.get().getTempFile("layer" + Global.get().fillZeros(Global.get().sel_anim) + Global.get().fillZeros(Global.get().sel_layer));

                    Global.get().saveBitmap(final_file, true, false);
                    for (int i = 0; i < Global.get().sel_layer; i++) {
                        File dest_file = Global.get().getTempFile("layer" + Global.get().fillZeros(Global.get().sel_anim) + Global.get().fillZeros(i));
                        dest_file.delete();
                    }
                } else {
                    // Otherwise layers 0 to sel merge into layer 0 and the rest move down to start
                    // at 1; with 5 layers and sel 2, layers 3 and 4 become 1 and 2 and the count
                    // is 3.
                    if (Global.get().sel_layer == Global.get().max_layers - 1) { // Si es el último, resetear todas las capas
                        mergeAllAndReset();
                        Global.get().sel_layer = 0;
                    } else {
                        String layName = Global.get().layer_name[Global.get().sel_layer];
                        byte layMode = Global.get().layer_mode[Global.get().sel_layer];
                        byte layAlpha = Global.get().layer_alpha[Global.get().sel_layer];

                        for (int j = 0; j < Global.get().max_anims; j++) {
                            Global.get().bitmap = getMergedLayer(j, 0, Global.get().sel_layer);
                            File dest_file = Global.get().getTempFile("layer" + Global.get().fillZeros(j) + Global.get().fillZeros(0));

                            Global.get().saveBitmap(dest_file, true, false);
                            shiftLayers(j, Global.get().sel_layer+1, 1);
                        }

                        Global.get().max_layers = Global.get().max_layers - Global.get().sel_layer;
                        Global.get().sel_layer = 0;
                        Global.get().layer_name[Global.get().sel_layer] = layName;
                        Global.get().layer_mode[Global.get().sel_layer] = layMode;
                        Global.get().layer_alpha[Global.get().sel_layer] = layAlpha;
                    }
                }
                break;
        }
        // After a change of structure the temp files are sorted, and for several layers the flat
        // frames are recomposited; for large projects that is handed to LoadBar code 64, which
        // returns before refreshAll here.
        if (!only_current) {
            Global.get().sortTempFiles();
            if (Global.get().max_layers > 1 ) {
                if (!isNotHardOperation()) {
                    LoadBar.create(64);
                    return;
                }
                refreshFramesFiles();
            }
        }

        Global.get().refreshAll();
    }

    /**
     * Desplazar los ficheros y datos de las capas de un fotograma.
     * @param frame     Fotograma.
     * @param from      Primera capa a desplazar.
     * @param to        Posición de destino de la primera capa.
     */
    public void shiftLayers(int frame, int from, int to) {
        int offset = from - to;
        for (; from < Global.get().max_layers; from++) {
            File file_orig = Global.get().getTempFile("layer" + Global.get().fillZeros(frame) + Global.get().fillZeros(from));
            int dest = from - offset;
            file_orig.renameTo(Global.get().getTempFile("layer" + Global.get().fillZeros(frame) + Global.get().fillZeros(dest)));
            if (frame == Global.get().sel_anim) {
                Global.get().layer_name[dest] = Global.get().layer_name[from];
                Global.get().layer_mode[dest] = Global.get().layer_mode[from];
                Global.get().layer_alpha[dest] = Global.get().layer_alpha[from];
            }
        }
    }

    /**
     * Copiar la capa actual a todos los fotogramas.
     */
    public void copyLayerToAllFrames() {
        Global.get().not_modify_image = false;
        Global.get().saveUndoProject();
        // With one layer the flat "bitmap" file is the layer, so it is copied over every other
        // frame. Otherwise the selected layer's file is copied into the same layer of every frame
        // and the frames are recomposited.
        if (Global.get().max_layers <= 1) {
            File file_orig = Global.get().getTempFile("bitmap" + Global.get().fillZeros(Global.get().sel_anim));
            for (int f = 0; f < Global.get().max_anims; f++) {
                if (f != Global.get().sel_anim) {
                    File file_dest = Global.get().getTempFile("bitmap" + Global.get().fillZeros(f));
                    if (file_dest.exists()) {
                        file_dest.delete();
                    }
                    try {
                        Global.get().fileCopy(file_orig, file_dest);
                    } catch (IOException ignored) { }
                }
            }
        } else {
            File file_orig = Global.get().getTempFile("layer" + Global.get().fillZeros(Global.get().sel_anim) + Global.get().fillZeros(Global.get().sel_layer));
            for (int f = 0; f < Global.get().max_anims; f++) {
                if (f != Global.get().sel_anim) {
                    // Frames still held as one flat bitmap get their layer files first, so the
                    // copy does not leave a frame with only one layer file.
                    createFirstLayer(f);
                    File file_dest = Global.get().getTempFile("layer" + Global.get().fillZeros(f) + Global.get().fillZeros(Global.get().sel_layer));
                    if (file_dest.exists()) {
                        file_dest.delete();
                    }
                    try {
                        Global.get().fileCopy(file_orig, file_dest);
                    } catch (IOException ignored) { }
                }
            }
            refreshFramesFiles();
        }
        Global.get().refreshAll();
    }

    public boolean isManage() {
        return manage;
    }

    /**
     * Pasar a modo manage.
     */
    public void startManage() {
        edit_view.checkSelection();

        saveCurrentFrame();
        mg_number = 0;
        manage = true;
        move = false;

        mHandler.removeCallbacks(mRunnable); // Quitar refresco frames
        mHandler.postDelayed(startConf, 300L);

        if (play_state) {
            play_state = false;
            refreshPlayState();
        }
        but_add_frame.setVisibility(View.GONE);
        but_play.setVisibility(View.GONE);

        switch (Global.get().mode_edit) {
            case 0:
                lay_anims.setVisibility(View.VISIBLE);
                lay_colors.setVisibility(View.GONE);
                lay_main.setVisibility(View.VISIBLE);
                lay_main.startAnimation(Global.get().inside);
                break;
            case 1:
                lay_anims.setVisibility(View.VISIBLE);
                lay_colors.setVisibility(View.GONE);
                lay_main.startAnimation(Global.get().inside);
                lay_colors.setVisibility(View.GONE);
                break;
            case 2:
                lay_colors.setVisibility(View.GONE);
                break;
        }

        if (lay_selection.getVisibility() == View.VISIBLE) {
            lay_selection.setVisibility(View.GONE);
            lay_selection.startAnimation(Global.get().outside);
        }
        if (lay_layers.getVisibility() == View.VISIBLE) {
            lay_layers.setVisibility(View.GONE);
            lay_layers.startAnimation(Global.get().outside);
        }
        if (lay_manage.getVisibility() != View.VISIBLE) {
            lay_manage.startAnimation(Global.get().inside);
        }
        lay_manage.setVisibility(View.VISIBLE);
    }

    // Añadir o quitar posición
    private void togglePos(View button) {
        boolean in_array = false;
        for (int i = 0; i < mg_number; i++)
            if (mg_pos[i] == button.getId() + 65536) {
                if (!in_array) {
                    in_array = true;
                    mg_number--;
                    if (mg_number - i >= 0)
                        System.arraycopy(mg_pos, i + 1, mg_pos, i, mg_number - i);
                }
            }
        if (!in_array) {
            mg_pos[mg_number] = button.getId() + 65536;
            mg_number++;
        }
    }

    /**
     * Salir del modo manage.
     */
    public void cancelManage() {
        // Restores normal mode: the selected frame is clamped and reselected, the redraw timer and
        // strip scroll are rescheduled, refreshPlayState redraws the play icons, and the panels of
        // the current edit mode come back while the management panel hides.
        if (!manage) return;

        manage = false;
        move = false;
        mg_number = 1;
        if (Global.get().sel_anim >= Global.get().max_anims) { Global.get().sel_anim = Global.get().max_anims - 1;}
        selectBut(1, but_anim[Global.get().sel_anim]);
        mHandler.postDelayed(startAnim, 50);

        mHandler.postDelayed(startConf, 300L);
        mHandler.postDelayed(mRunnable, 1000/Math.max(10, Global.get().MAX_FPS));
        refreshPlayState();

        but_add_frame.setVisibility(View.VISIBLE);
        but_play.setVisibility(View.VISIBLE);

        switch (Global.get().mode_edit) {
            case 0:
                lay_main.setVisibility(View.GONE);
                lay_main.startAnimation(Global.get().outside);
                break;
            case 1:
                lay_anims.setVisibility(View.GONE);
                if (Global.get().tool != 5) {
                    lay_colors.setVisibility(View.VISIBLE);
                    lay_main.startAnimation(Global.get().inside);
                } else {
                    lay_selection.setVisibility(View.VISIBLE);
                    lay_selection.startAnimation(Global.get().inside);
                }
            case 2:
                if (Global.get().tool != 5) {
                    lay_colors.setVisibility(View.VISIBLE);
                    lay_colors.startAnimation(Global.get().inside);
                } else {
                    lay_selection.setVisibility(View.VISIBLE);
                    lay_selection.startAnimation(Global.get().inside);
                }
                but_add_frame.startAnimation(Global.get().inside);
                but_play.startAnimation(Global.get().inside);
                break;
        }

        if (lay_layers.getVisibility() == View.GONE && Global.get().show_layers && Global.get().mode_edit > 0) {
            lay_layers.setVisibility(View.VISIBLE);
            lay_layers.startAnimation(Global.get().inside);
        }
        if (lay_manage.getVisibility() != View.GONE) {
            lay_manage.startAnimation(Global.get().outside);
        }
        lay_manage.setVisibility(View.GONE);
    }
    /**
     * One-shot redraw posted by cancelManage after the frame strip is reset.
     */
    Runnable startAnim = new Runnable() {
        public void run() {
            edit_view.redraw();
            mHandler.removeCallbacks(startAnim);
        }
    };

////////////////////////////////////////////////////////////////////
	public void removeFrame() {
		// The last frame cannot be removed. The selected frame's files are deleted, then every
		// later frame's files and rate move down by one; with 5 frames and sel 1, frames 2, 3, 4
		// become 1, 2, 3.
		if (Global.get().max_anims > 1) {
			edit_view.checkSelection();
			Global.get().saveUndoProject();

			Global.get().getTempFile("bitmap" + Global.get().fillZeros(Global.get().sel_anim)).delete();

			for (int i = 0; i < Global.get().max_layers; i++) {
				File
						tfile = Global.get().getTempFile("layer" + Global.get().fillZeros(Global.get().sel_anim) + Global.get().fillZeros(i));
				if (tfile.exists()) {
					tfile.delete();
				}
			}

			//сдвигаем следующие кадры на место удалённого
			for (int i = Global.get().sel_anim; i < Global.get().max_anims - 1; i++) {
				Global.get().anim_rate[i] = Global.get().anim_rate[i + 1];

				File
						file = Global.get().getTempFile("bitmap" + Global.get().fillZeros(i + 1));
				file.renameTo(Global.get().getTempFile("bitmap" + Global.get().fillZeros(i)));

				for (int i2 = 0; i2 < Global.get().max_layers; i2++) {
					File
							tfile = Global.get().getTempFile("layer" + Global.get().fillZeros(i + 1) + Global.get().fillZeros(i2));
					if (tfile.exists()) {
						tfile.renameTo(Global.get().getTempFile("layer" + Global.get().fillZeros(i) + Global.get().fillZeros(i2)));
					}
				}
			}
			Global.get().max_anims--;
			if (Global.get().sel_anim >= Global.get().max_anims) {
				Global.get().sel_anim = Global.get().max_anims - 1;
			}
			Global.get().not_modify_image = false;
			Global.get().refreshAll();
		} else {
			InfoBar.create(R.string.error_29, 0);
		}
	}

	/**
	 * Layer settings are shifted only on the first frame's pass, since they are shared by all
	 * frames. In each frame the selected layer's file is deleted and the files above it are
	 * renamed down by one.
	 */
	public void removeLayer() {
		//проверяем выделение
		edit_view.checkSelection();
		Global.get().saveUndoProject();

		//идём по всем кадрам
		for (int i = 0; i < Global.get().max_anims; i++) {
			createFirstLayer(i);

			//сдвигаем все слои вниз
			for (int i2 = Global.get().sel_layer; i2 < Global.get().max_layers; i2++) {
				//сдвиг имени, коэфициента и альфы
				if (i == 0) {
					Global.get().layer_name[i2] = Global.get().layer_name[i2 + 1];
					Global.get().layer_mode[i2] = Global.get().layer_mode[i2 + 1];
					Global.get().layer_alpha[i2] = Global.get().layer_alpha[i2 + 1];
				}

				File
						tfile = Global.get().getTempFile("layer" + Global.get().fillZeros(i) + Global.get().fillZeros(i2));
				if (tfile.exists()) {
					if (i2 == Global.get().sel_layer) {
						tfile.delete();
					} else
						tfile.renameTo(Global.get().getTempFile("layer" + Global.get().fillZeros(i) + Global.get().fillZeros(i2 - 1)));
				}
			}
		}

		//если остался один слой
		Global.get().max_layers--;
		if (Global.get().max_layers == 1) {
			Global.get().anim_was_saved = false;
		}
		if (Global.get().sel_layer >= Global.get().max_layers) {
			Global.get().sel_layer = Global.get().max_layers - 1;
		}

		// The flat frames are recomposited once the new count is set.
		refreshFramesFiles();
		// Layer files past the new count go, and all of them when one layer is left.
		Global.get().sortTempFiles();
		//ждем окончания сборки проекта
		try {
			// The wait is frames times the layers from sel_layer up to the new count, times
			// pixels, over 10000 ms; 10 frames, 2 layers and 64x64 give 10 * 2 * 4096 / 10000 = 8
			// ms.
			Thread.sleep((Global.get().max_anims * (Global.get().max_layers - Global.get().sel_layer) * Global.get().image_width * Global.get().image_height)
					/ 10000);
		} catch (InterruptedException e) {}
		Global.get().refreshAll();
	}

	////////////////////////////////////////////////////////////////////
	public void moveLayer(int side, int sel_anim) {
		int new_pos = 0;

		switch (side) {
			case 0:// to bottom
				new_pos = Global.get().max_layers - 1;
				break;
			case 1:// one down
				new_pos = Global.get().sel_layer + 1;
				break;
			case 2:// one up
				new_pos = Global.get().sel_layer - 1;
				break;
			case 3:// to top
				new_pos = 0;
				break;
			default:
				return;
		}

		// A move over several frames saves the project once before its loop (LoadBar 56).
		if (Global.get().max_anims <= 1) Global.get().saveUndoProject();

		createFirstLayer(sel_anim);

		//сохраняем перемещаемый слой
		File
				layer_file = Global.get().getTempFile("layer" + Global.get().fillZeros(sel_anim) + Global.get().fillZeros(Global.get().sel_layer));

		layer_file.renameTo(Global.get().getTempFile("layer" + Global.get().fillZeros(sel_anim) + Global.get().fillZeros(Global.get().max_layers)));

		//сохраняем имя, коэффициента и альфы
		if (sel_anim == Global.get().sel_anim && (Global.get().conf_all_frames || Global.get().max_anims <= 1)) {
			Global.get().layer_name[Global.get().max_layers] = Global.get().layer_name[Global.get().sel_layer];
			Global.get().layer_mode[Global.get().max_layers] = Global.get().layer_mode[Global.get().sel_layer];
			Global.get().layer_alpha[Global.get().max_layers] = Global.get().layer_alpha[Global.get().sel_layer];
		}

		//сдвигаем нужные
		if (new_pos < Global.get().sel_layer) {
			for (int i = Global.get().sel_layer; i > new_pos; i--) {
				layer_file = Global.get().getTempFile("layer" + Global.get().fillZeros(sel_anim) + Global.get().fillZeros(i - 1));
				if (layer_file.exists()) {
					layer_file.renameTo(Global.get().getTempFile("layer" + Global.get().fillZeros(sel_anim) + Global.get().fillZeros(i)));
				}

				//сдвигаем имя, коэффициента и альфы
				if (sel_anim == Global.get().sel_anim && (Global.get().conf_all_frames || Global.get().max_anims <= 1)) {
					Global.get().layer_name[i] = Global.get().layer_name[i - 1];
					Global.get().layer_mode[i] = Global.get().layer_mode[i - 1];
					Global.get().layer_alpha[i] = Global.get().layer_alpha[i - 1];
				}
			}
		} else if (new_pos > Global.get().sel_layer) {
			for (int i = Global.get().sel_layer + 1; i <= new_pos; i++) {
				layer_file = Global.get().getTempFile("layer" + Global.get().fillZeros(sel_anim) + Global.get().fillZeros(i));
				if (layer_file.exists()) {
					layer_file.renameTo(Global.get().getTempFile("layer" + Global.get().fillZeros(sel_anim) + Global.get().fillZeros(i - 1)));
				}

				//сдвигаем имя, коэффициента и альфы
				if (sel_anim == Global.get().sel_anim && (Global.get().conf_all_frames || Global.get().max_anims <= 1)) {
					Global.get().layer_name[i - 1] = Global.get().layer_name[i];
					Global.get().layer_mode[i - 1] = Global.get().layer_mode[i];
					Global.get().layer_alpha[i - 1] = Global.get().layer_alpha[i];
				}
			}
		}

		//записываем перемещаемый слой в нужное место
		layer_file = Global.get().getTempFile("layer" + Global.get().fillZeros(sel_anim) + Global.get().fillZeros(Global.get().max_layers));
		layer_file.renameTo(Global.get().getTempFile("layer" + Global.get().fillZeros(sel_anim) + Global.get().fillZeros(new_pos)));

		//восстанавливаем имя, коэффициента и альфы
		if (sel_anim == Global.get().sel_anim && (Global.get().conf_all_frames || Global.get().max_anims <= 1)) {
			Global.get().layer_name[new_pos] = Global.get().layer_name[Global.get().max_layers];
			Global.get().layer_mode[new_pos] = Global.get().layer_mode[Global.get().max_layers];
			Global.get().layer_alpha[new_pos] = Global.get().layer_alpha[Global.get().max_layers];
		}
	}

	////////////////////////////////////////////////////////////////////
	private void sortPos() {
		for (int i = 0; i < mg_number; i++) {
			for (int i2 = i; i2 < mg_number; i2++) {
				if (mg_pos[i2] > mg_pos[i]) {
					int
							old = mg_pos[i2];
					mg_pos[i2] = mg_pos[i];
					mg_pos[i] = old;
				}
			}
		}
	}

	////////////////////////////////////////////////////////////////////
	public void removeSelected() {
		// Marks are handled from the highest frame down, so shifting the rates after one frame
		// leaves the lower marked indices in place. With 5 frames and marks 3 and 1, rates shift
		// from 3 first, then from 1. Files are deleted and sortTempFiles is then called.
		if (manage) {
			Global.get().saveUndoProject();

			sortPos();
			for (int i = 0; i < mg_number; i++) {
				Global.get().getTempFile("bitmap" + Global.get().fillZeros(mg_pos[i])).delete();
				for (int i2 = mg_pos[i]; i2 < Global.get().max_anims - 1; i2++) {
					Global.get().anim_rate[i2] = Global.get().anim_rate[i2 + 1];
				}

				for (int i2 = 0; i2 < Global.get().max_layers; i2++) {
					File
							tfile = Global.get().getTempFile("layer" + Global.get().fillZeros(mg_pos[i]) + Global.get().fillZeros(i2));
					if (tfile.exists()) {
						tfile.delete();
					}
				}
			}

			Global.get().max_anims -= mg_number;
			if (Global.get().sel_anim >= Global.get().max_anims) {
				Global.get().sel_anim = Global.get().max_anims - 1;
			}

			Global.get().sortTempFiles();
			Global.get().not_modify_image = false;
			mg_number = 0;
			Global.get().refreshAll();
		}
	}

	////////////////////////////////////////////////////////////////////
	public void copySelected() {
		// Copies of the marked frames are appended after the last frame, in ascending source
		// order; with 6 frames and marks 4 and 1, frames 1 and 4 are copied to 6 and 7, and
		// sel_anim becomes 6. Above the limit nothing is copied and error_32 is shown.
		if (manage) {
			Global.get().saveUndoProject();

			MAX_ANIMS = Global.get().getMaxAnims();
			if (Global.get().max_anims + mg_number <= MAX_ANIMS) {
				Global.get().sortTempFiles();
				sortPos();
				for (int i = 0; i < mg_number; i++) {
					Global.get().anim_rate[Global.get().max_anims + i] = Global.get().anim_rate[mg_pos[mg_number - i - 1]];

					File
							file = Global.get().getTempFile("bitmap" + Global.get().fillZeros(mg_pos[mg_number - i - 1]));
					File
							new_file = Global.get().getTempFile("bitmap" + Global.get().fillZeros(Global.get().max_anims + i));
					try {
						Global.get().fileCopy(file, new_file);

						for (int i2 = 0; i2 < Global.get().max_layers; i2++) {
							File
									layer_file = Global.get().getTempFile("layer" + Global.get().fillZeros(mg_pos[mg_number - i - 1]) + Global.get().fillZeros(i2));
							File
									new_layer_file = Global.get().getTempFile("layer" + Global.get().fillZeros(Global.get().max_anims + i) + Global.get().fillZeros(i2));
							if (layer_file.exists()) {
								Global.get().fileCopy(layer_file, new_layer_file);
							}
						}
					} catch (IOException e) { InfoBar.create(R.string.error_28, 0); }
				}

				Global.get().not_modify_image = false;

				Global.get().max_anims += mg_number;
				Global.get().sortTempFiles();
				Global.get().sel_anim = Global.get().max_anims - mg_number;
				Global.get().refreshAll();
			} else {
				InfoBar.create(String.format(getString(R.string.error_32), String.valueOf(MAX_ANIMS)), 0);
			}
		}
	}

////////////////////////////////////////////////////////////////////
	private void cutSelected() {
		// The first press paints the marked frames with the "mark" background and arms the move
		// for the next frame tap; a second press disarms it. Moving is refused with no marks or
		// with every frame marked.
		if (mg_number != 0) {
			if (mg_number < Global.get().max_anims) {
				Global.get().saveUndoProject();
				if (!move) {
					for (int i = 0; i < mg_number; i++) {
						but_anim[mg_pos[i]].setBackgroundResource(R.drawable.but_mark_back);
						setPadding(but_anim[mg_pos[i]]);
					}
					move = true;
					sortPos();
					Global.get().not_modify_image = false;
				} else {
					move = false;
					selectBut(1, null);
				}
			} else {
				InfoBar.create(R.string.error_31, 0);
			}
		} else {
			InfoBar.create(R.string.error_21, 0);
		}
	}

	/**
	 * Places the marked frames right after the tapped frame sel_anim. Marked frames are moved past
	 * the end and their rates zeroed, later frames are moved after them, and the rates are
	 * compacted to close the zeros. With 6 frames, marks 1 and 2 and target 4, the rates become
	 * r0, r3, r4, r1, r2, r5, and sel_anim ends at 3, the first moved frame.
	 */
	public void moveSelected() {
		Global.get().saveUndoProject();
		Global.get().sortTempFiles();
		int new_sel_anim = Global.get().sel_anim;

		//выносим выбранные кадры за пределы
		for (int i = 0; i < mg_number; i++) {
			Global.get().anim_rate[Global.get().max_anims + i] = Global.get().anim_rate[mg_pos[mg_number - i - 1]];
			Global.get().anim_rate[mg_pos[mg_number - i - 1]] = 0;

			File
					file = Global.get().getTempFile("bitmap" + Global.get().fillZeros(mg_pos[mg_number - i - 1]));
			file.renameTo(Global.get().getTempFile("bitmap" + Global.get().fillZeros(Global.get().max_anims + i)));

			for (int i2 = 0; i2 < Global.get().max_layers; i2++) {
				File
						layer_file = Global.get().getTempFile("layer" + Global.get().fillZeros(mg_pos[mg_number - i - 1]) + Global.get().fillZeros(i2));
				if (layer_file.exists()) {
					layer_file.renameTo(Global.get().getTempFile("layer" + Global.get().fillZeros(Global.get().max_anims + i) + Global.get().fillZeros(i2)));
				}
			}

			// Each marked frame before the target moves the target one place down.
			if (mg_pos[mg_number - i - 1] < Global.get().sel_anim) {
				new_sel_anim--;
			}
		}

		//сдвигаем остальные под выбранные
		int shift_move = 0;
		for (int i = Global.get().sel_anim + 1; i < Global.get().max_anims; i++) {
			File
					file = Global.get().getTempFile("bitmap" + Global.get().fillZeros(i));
			if (file.exists()) {
				Global.get().anim_rate[Global.get().max_anims + mg_number + shift_move] = Global.get().anim_rate[i];
				Global.get().anim_rate[i] = 0;
				file.renameTo(Global.get().getTempFile("bitmap" + Global.get().fillZeros(Global.get().max_anims + mg_number + shift_move)));

				for (int i2 = 0; i2 < Global.get().max_layers; i2++) {
					File
							layer_file = Global.get().getTempFile("layer" + Global.get().fillZeros(i) + Global.get().fillZeros(i2));
					if (layer_file.exists()) {
						layer_file.renameTo(Global.get().getTempFile("layer" + Global.get().fillZeros(Global.get().max_anims + mg_number + shift_move) + Global.get()
								.fillZeros(i2)));
					}
				}
				shift_move++;
			}
		}

		//сдвигаем кадры после страрых позиций
		int shift = 0;
		for (int i = 0; i < Global.get().max_anims; i++) {
			// Zero-rate slots are filled from the next nonzero slot further on; shift only grows,
			// so the order of the remaining frames is kept.
			while (Global.get().anim_rate[i] == 0 && shift < Global.get().max_anims) {
				if (Global.get().anim_rate[i + shift] == 0) {
					shift++;
				} else {
					Global.get().anim_rate[i] = Global.get().anim_rate[i + shift];
					Global.get().anim_rate[i + shift] = 0;
				}
			}
		}
		Global.get().sortTempFiles();
		Global.get().not_modify_image = false;
		// One after the target's new index, which is where the first moved frame lands.
		Global.get().sel_anim = new_sel_anim + 1;
		Global.get().refreshAll();
	}

	////////////////////////////////////////////////////////////////////
	private void clearSelection() {
		move = false;
		mg_number = 0;
		selectBut(1, null);
	}

/////////////////////////////////////////////////////////////////////
	private void invertSelection() {
		move = false;
		if (mg_number > 0) {
			boolean select_anim[] = new boolean[Global.get().max_anims];
			Arrays.fill(select_anim, true);
			for (int i = 0; i < mg_number; i++) {
				select_anim[mg_pos[i]] = false;
			}
			int count = 0;
			for (int i = 0; i < Global.get().max_anims; i++) {
				if (select_anim[i]) {
					mg_pos[count] = i;
					count++;
				}
			}
			mg_number = Global.get().max_anims - mg_number;
		} else {
			for (int i = 0; i < Global.get().max_anims; i++) {
				mg_pos[i] = i;
			}
			mg_number = Global.get().max_anims;
		}

		selectBut(1, null);
	}

	/**
	 * Resets every tool icon to its themed default, then highlights the active tool. Select and
	 * magic wand hide the color strip, and only select shows the selection panel (not in mode 0).
	 * Other tools show the color strip, also the main panel in mode 1, and scroll the strips.
	 */
	public void setTool() {
		Button but = null;
		switch (Global.get().tool) {
		case 0:
			but = but_brush;
			break;
		case 1:
			but = but_line;
			break;
		case 2:
			but = but_fill;
			break;
		case 3:
			but = but_swap;
			break;
		case 4:
			but = but_drop;
			break;
		case 5:
			but = but_select;
			break;
		case 6:
			but = but_square;
			break;
		case 7:
			but = but_circle;
			break;
		case 8:
			but = but_spray;
			break;
		case 9:
			but = but_magicwand;
			break;
		}
		if (but != null) {
			Button 
					tools[] = {but_brush, but_line, but_fill, but_swap, but_drop, but_select, but_square, but_circle, but_spray, but_magicwand};
			int
					res_tools[] = {R.drawable.ic_brush, R.drawable.ic_line, R.drawable.ic_fill, R.drawable.ic_swap, R.drawable.ic_drop,
				R.drawable.ic_select, R.drawable.ic_square, R.drawable.ic_circle, R.drawable.ic_spray, R.drawable.ic_magicwand};
			for (int i = 0; i < tools.length; i++) {
				tools[i].setCompoundDrawablesWithIntrinsicBounds(null, resources.getDrawable(res_tools[i]), null, null);
			}
			Global.get().setButTheme(tools);

			Global.get().setButTheme(but, true);
		}

		// tool_id is reset, so a later setPreviousTool compares against -1.
		tool_id = -1;
		refreshScrollButton();

		// 5 - выделение, 9 - волшебная палочка
		if (Global.get().tool == 5 || Global.get().tool == 9) {
			lay_colors.setVisibility(View.GONE);
			if (Global.get().mode_edit == 1) {
				lay_main.setVisibility(View.GONE);
			}

			if (Global.get().tool == 5) {
				if (lay_selection.getVisibility() != View.VISIBLE) {
					lay_selection.startAnimation(Global.get().inside);
				}
				if (Global.get().mode_edit != 0) {
					lay_selection.setVisibility(View.VISIBLE);
				}
			} else {
				if (lay_selection.getVisibility() == View.VISIBLE) {
					lay_selection.startAnimation(Global.get().outside);
				}
				lay_selection.setVisibility(View.GONE);
			}
		} else {
			if (Global.get().mode_edit == 1) {
				if (lay_main.getVisibility() != View.VISIBLE) {
					lay_main.startAnimation(Global.get().inside);
				}
				lay_main.setVisibility(View.VISIBLE);
			}

			if (lay_colors.getVisibility() != View.VISIBLE) {
				lay_colors.startAnimation(Global.get().inside);
			}
			lay_colors.setVisibility(View.VISIBLE);

			if (lay_selection.getVisibility() != View.GONE) {
				lay_selection.startAnimation(Global.get().outside);
			}
			lay_selection.setVisibility(View.GONE);

			mHandler.postDelayed(startConf, 100);
		}
	}


    /**
     * Mode 0 hides the edit panels, mode 1 shows tools and colors, mode 2 shows the frame strip.
     * Playback and the selection tool change which panels stay. anim true (only from onCreate)
     * skips the start animations; changeTopPanel then decides on the top bar.
     */
    private void changeMode(boolean anim) {
        switch (Global.get().mode_edit) {
            case 0:
                but_mode.setCompoundDrawablesWithIntrinsicBounds(null, Global.get().getIconTheme(resources.getDrawable(R.drawable.ic_mode2)), null, null);
                lay_anims.setVisibility(LinearLayout.GONE);
                lay_main.setVisibility(LinearLayout.GONE);
                if (!play_state) {
                    lay_selection.setVisibility(LinearLayout.GONE);
                    if (Global.get().tool == 5) {
                        if (!anim) {lay_selection.startAnimation(Global.get().outside);}
                    } else {
                        lay_selection.clearAnimation();
                        if (!anim) {lay_main.startAnimation(Global.get().outside);}
                    }
                    lay_tools.setVisibility(LinearLayout.GONE);
                    if (!anim) {lay_tools.startAnimation(Global.get().outside);}
                } else {
                    lay_main.setVisibility(LinearLayout.GONE);
                    lay_main.startAnimation(Global.get().outside);
                }
                but_play2.setVisibility(View.VISIBLE);
                if (!anim) {
                    but_play2.startAnimation(Global.get().inside);
                }
                if (!anim && lay_layers.getVisibility() == View.VISIBLE) {
                    if (Global.get().max_layers > 1) {Global.get().setButTheme(but_layers, true);}
                    lay_layers.setVisibility(LinearLayout.GONE);
                    lay_layers.startAnimation(Global.get().outside);
                }
                break;
            case 1:
                but_mode.setCompoundDrawablesWithIntrinsicBounds(null, Global.get().getIconTheme(resources.getDrawable(R.drawable.ic_mode3)), null, null);
                if (!play_state) {
                    lay_tools.setVisibility(LinearLayout.VISIBLE);
                    if (!anim) {lay_tools.startAnimation(Global.get().inside);}
                    lay_colors.setVisibility(LinearLayout.VISIBLE);
                }
                lay_anims.setVisibility(LinearLayout.GONE);
                if (Global.get().tool == 5) {
                    if (!play_state) {
                        lay_selection.setVisibility(LinearLayout.VISIBLE);
                        if (!anim) {lay_selection.startAnimation(Global.get().inside);}
                    }
                    lay_main.setVisibility(LinearLayout.GONE);
                } else if (Global.get().tool != 9 && !play_state) {
                    lay_main.setVisibility(LinearLayout.VISIBLE);
                    if (!anim) {lay_main.startAnimation(Global.get().inside);}
                }
                but_play2.setVisibility(View.VISIBLE);
                if (!anim && lay_layers.getVisibility() == View.GONE && Global.get().show_layers && !play_state) {
                    lay_layers.setVisibility(LinearLayout.VISIBLE);
                    lay_layers.startAnimation(Global.get().inside);
                }
                break;
            case 2:
                but_mode.setCompoundDrawablesWithIntrinsicBounds(null, Global.get().getIconTheme(resources.getDrawable(R.drawable.ic_mode)), null, null);
                lay_anims.setVisibility(LinearLayout.VISIBLE);
                lay_main.setVisibility(LinearLayout.VISIBLE);
                if (play_state) {
                    lay_colors.setVisibility(LinearLayout.GONE);
                }
                if (!anim) {lay_main.startAnimation(Global.get().inside);}
                if (Global.get().tool == 5) {
                    if (!play_state) {lay_selection.setVisibility(LinearLayout.VISIBLE);}
                    if (!anim) {lay_main.startAnimation(Global.get().inside);}
                } else {
                    if (!anim) {lay_anims.startAnimation(Global.get().inside);}
                }
                but_play2.setVisibility(View.GONE);
                if (!anim && lay_layers.getVisibility() == View.GONE && Global.get().show_layers && !play_state) {
                    lay_layers.setVisibility(LinearLayout.VISIBLE);
                    lay_layers.startAnimation(Global.get().inside);
                }
                break;
        }
        changeTopPanel();
    }

    public void showTopPanel() {
        if (lay_top.getVisibility() != View.VISIBLE) {
            lay_top.startAnimation(Global.get().inside);
            lay_top.setVisibility(View.VISIBLE);
            text_scale.startAnimation(Global.get().inside);
            text_scale.setVisibility(View.VISIBLE);
        }
        changeTopPanel();
    }

    /**
     * Only in mode 0 during playback does the top bar hide itself two seconds later; in every
     * other case it is shown and the pending hide is cancelled.
     */
    public void changeTopPanel() {
        if (Global.get().mode_edit == 0 && play_state) {
            if (lay_top.getVisibility() == View.VISIBLE) {
                mHandler.removeCallbacks(hideTopBar);
                mHandler.postDelayed(hideTopBar, 2000);
            }
        } else {
            if (lay_top.getVisibility() != View.VISIBLE) {
                lay_top.startAnimation(Global.get().inside);
                lay_top.setVisibility(View.VISIBLE);
                text_scale.startAnimation(Global.get().inside);
                text_scale.setVisibility(View.VISIBLE);
            }
            mHandler.removeCallbacks(hideTopBar);
        }
    }

    /**
     * Picking the current tool again opens the brush bar instead. Leaving the select tool commits
     * the selection first. The eraser suffix is left off for the dropper, select and magic wand,
     * which do not paint.
     */
    public void changeTool(int id) {
        if (manage) {cancelManage(); return;}
        if (play_state) {
            play_state = false;
            refreshPlayState();
            return;
        }
        if (id == Global.get().tool) {
            BrushBar.create();
            return;
        }
        prev_tool_id = Global.get().tool;
        tool_id = id;
        if (Global.get().tool == 5 && tool_id != 5) {
            edit_view.checkSelection();
        }
        Global.get().tool = tool_id;
        if (tool_id >= 0) {
            String mode = "";
            if (Global.get().mode_brush == 1) {
                if (tool_id != 4 && tool_id != 5 && tool_id != 9) {
                    mode = " (" + getString(R.string.tool_eraser) + ")";
                }
            }
            text_scale.setText(getString(tool_name[tool_id]) + mode);
            text_scale.startAnimation(Global.get().inside);
        }
        setTool();
    }

    /**
     * Applies show_layers without animation. The layers panel never shows in mode 0 or while
     * managing frames, and the layers button stays highlighted while the panel is hidden and there
     * are several layers.
     */
    private void showLayers() {
        if (Global.get().show_layers) {
            if (lay_layers.getVisibility() != View.VISIBLE && Global.get().mode_edit > 0 && !manage) {
                lay_layers.setVisibility(LinearLayout.VISIBLE);
            }
        } else {
            if (lay_layers.getVisibility() != View.GONE) {
                lay_layers.setVisibility(LinearLayout.GONE);
            }
            but_layers.setBackgroundResource((Global.get().max_layers > 1) ? R.drawable.but_select_back : Global.get().getTheme(2));
            Global.get().setPadding(but_layers);
        }
    }

    /**
     * Acts only when the requested state differs from show_layers. The canvas area changes, so the
     * scale is saved and renormalized, and a canvas at normal scale stores scale as 0.
     */
    public void showLayers(boolean show) {
        if (show && !Global.get().show_layers) {
            Global.get().show_layers = true;
            if (lay_layers.getVisibility() != View.VISIBLE && Global.get().mode_edit > 0) {
                lay_layers.setVisibility(LinearLayout.VISIBLE);
                lay_layers.startAnimation(Global.get().inside);
                mHandler.postDelayed(startConf, 200);
                if (Global.get().max_layers > 1) {Global.get().setButTheme(new Button[]{but_layers});}
            }
        } else if (!show && Global.get().show_layers) {
            Global.get().show_layers = false;
            if (lay_layers.getVisibility() != View.GONE) {
                lay_layers.setVisibility(LinearLayout.GONE);
                lay_layers.startAnimation(Global.get().outside);
            }
            if (Global.get().max_layers > 1) {Global.get().setButTheme(but_layers, true);}
        } else {
            return;
        }
        saveScale();
        if (edit_view.targetScale == edit_view.normalScale) {Global.get().scale = 0;}
        edit_view.normalizeScale(false);
        edit_view.loadPhantom();
    }

    /**
     * close makes onDestroy force the frame save and the save thread finish the app; on platforms
     * without finishAfterTransition the plain finish is used.
     */
    public void closeApp() {
        Global.get().close = true;
        try {finishAfterTransition();}
        catch (NoSuchMethodError e) {finish();}
    }

    /**
     * The palette file becomes palette slot 0, and the recent list is updated before loading. On
     * success the last color is selected and the color editor opens, after the same commit and
     * undo rewrite as the palette button.
     */
    private void loadColorsFromFile(File file) {
        if (file == null) {
            InfoBar.create(R.string.error_01, 0);
            return;
        }
        Global.get().color_dir[0] = file.getAbsolutePath().substring(0, file.getAbsolutePath().lastIndexOf(File.separator));
        Global.get().color_name[0] = file.getName();
        Global.get().lastColors(false);
        if (!Global.get().loadPalette(Global.get().getPalette(0), false)) {
            InfoBar.create(R.string.error_25, 0);
            return;
        }
        Global.get().sel_color = Global.get().max_colors - 1;
        edit_view.checkSelection();
        if (Global.get().number >= 0) {
            Global.get().resaveUndo(edit_view);
        }
        startActivity(new Intent().setClass(this, ColorAct.class));
    }

    public void setUndoBut() {
        // State 0 has no history, 1 undo only, 2 both, 3 redo only. Undo and redo also count when
        // the project's .undo or .redo file exists. In state 0 both buttons are hidden.
        int state = 0;
        boolean un = (Global.get().number >= 0 || Global.get().getTempFile(Global.get().file_name[0] + ".undo").exists());
        boolean re = (Global.get().number < Global.get().maxNumber || Global.get().getTempFile(Global.get().file_name[0] + ".redo").exists());
        if (un && re) {state = 2;}
        else if (un) {state = 1;}
        else if (re) {state = 3;}
        if (oldstate == state) {return;}
        switch (state) {
            case 0:
                but_undo.setCompoundDrawablesWithIntrinsicBounds(null, Global.get().getIconMarkTheme(resources.getDrawable(R.drawable.ic_undo)), null, null);
                but_redo.setCompoundDrawablesWithIntrinsicBounds(null, Global.get().getIconMarkTheme(resources.getDrawable(R.drawable.ic_redo)), null, null);
                if (but_undo.getVisibility() != View.GONE) {but_undo.setVisibility(View.GONE);}
                if (but_redo.getVisibility() != View.GONE) {but_redo.setVisibility(View.GONE);}
                break;
            case 1:
                but_undo.setCompoundDrawablesWithIntrinsicBounds(null, (Global.get().conf_color_theme > 0) ? Global.get().getIconTheme(resources.getDrawable(R.drawable.ic_undo)) : resources.getDrawable(R.drawable.ic_undo), null, null);
                but_redo.setCompoundDrawablesWithIntrinsicBounds(null, Global.get().getIconMarkTheme(resources.getDrawable(R.drawable.ic_redo)), null, null);
                if (but_undo.getVisibility() == View.GONE) {
                    but_undo.setVisibility(View.VISIBLE);
                    but_undo.startAnimation(Global.get().inside);
                }
                if (but_redo.getVisibility() == View.GONE) {
                    but_redo.setVisibility(View.VISIBLE);
                    but_redo.startAnimation(Global.get().inside);
                }
                break;
            case 2:
                but_undo.setCompoundDrawablesWithIntrinsicBounds(null, (Global.get().conf_color_theme > 0) ? Global.get().getIconTheme(resources.getDrawable(R.drawable.ic_undo)) : resources.getDrawable(R.drawable.ic_undo), null, null);
                but_redo.setCompoundDrawablesWithIntrinsicBounds(null, (Global.get().conf_color_theme > 0) ? Global.get().getIconTheme(resources.getDrawable(R.drawable.ic_redo)) : resources.getDrawable(R.drawable.ic_redo), null, null);
                if (but_undo.getVisibility() == View.GONE) {
                    but_undo.setVisibility(View.VISIBLE);
                    but_undo.startAnimation(Global.get().inside);
                }
                if (but_redo.getVisibility() == View.GONE) {
                    but_redo.setVisibility(View.VISIBLE);
                    but_redo.startAnimation(Global.get().inside);
                }
                break;
            case 3:
                but_undo.setCompoundDrawablesWithIntrinsicBounds(null, Global.get().getIconMarkTheme(resources.getDrawable(R.drawable.ic_undo)), null, null);
                but_redo.setCompoundDrawablesWithIntrinsicBounds(null, (Global.get().conf_color_theme > 0) ? Global.get().getIconTheme(resources.getDrawable(R.drawable.ic_redo)) : resources.getDrawable(R.drawable.ic_redo), null, null);
                if (but_undo.getVisibility() == View.GONE) {
                    but_undo.setVisibility(View.VISIBLE);
                    but_undo.startAnimation(Global.get().inside);
                }
                if (but_redo.getVisibility() == View.GONE) {
                    but_redo.setVisibility(View.VISIBLE);
                    but_redo.startAnimation(Global.get().inside);
                }
                break;
        }
        Global.get().setPadding(but_undo, but_redo);
        oldstate = state;
    }

    /**
     * Dropper result. Without conf_dropper_add it overwrites the selected swatch. With it, an
     * existing matching color is selected and any swatch this pick added is removed again.
     * Otherwise one new swatch is added, and already_add_color lets later picks refine that swatch
     * rather than add more.
     */
    public void pickColor(int color) {
        edit_view.setBrushColor(color);
        if (Global.get().mode_brush == 1) {Global.get().mode_brush = 0;}
        String hex = Integer.toHexString(Global.get().color[Global.get().sel_color]).toUpperCase();
        while (hex.length() < 8) {hex = "0" + hex;}
        text_scale.setText("#" + hex);
        if (Global.get().conf_dropper_add) {
            // The loop skips the last swatch when it is the one added by this pick, so it cannot
            // match itself.
            for (int j = 0; j < Global.get().max_colors && !(edit_view.already_add_color && j == Global.get().max_colors - 1); j++) {
                if (Global.get().getColor(j) == color) {
                    if (edit_view.already_add_color) {
                        edit_view.already_add_color = false;
                        Global.get().max_colors--;
                        lay_sv_colors.removeViewAt(lay_sv_colors.getChildCount() - 1);
                        lay_sv_colors.invalidate();
                    }
                    Global.get().sel_color = j;
                    Global.get().mode_brush = 0;
                    selectBut(0, but_color[Global.get().sel_color]);
                    mHandler.post(startConf);
                    return;
                }
            }
            if (!edit_view.already_add_color && Global.get().max_colors < 10000) {
                Global.get().max_colors++;
                int newColor = Global.get().getColor(-1);
                Button colorButton = getColorButton();
                lay_sv_colors.addView(colorButton, layoutParams);
                int index = lay_sv_colors.indexOfChild(colorButton);
                colorButton.setId(-859045888 + index);
                Global.get().sel_color = index;
                Global.get().setColor(newColor);
                but_color[index] = colorButton;
                but_color[index].setCompoundDrawablesWithIntrinsicBounds(null, null, null, Global.get().getDrawableColor(drw_alpha, Global.get().getColor(index)));
                selectBut(0, but_color[Global.get().sel_color]);
                lay_sv_colors.invalidate();
                edit_view.already_add_color = true;
                mHandler.post(startConf);
                return;
            }
        }
        Global.get().setColor(color);
        but_color[Global.get().sel_color].setCompoundDrawablesWithIntrinsicBounds(null, null, null, Global.get().getDrawableColor(drw_alpha, color));
        lay_sv_colors.invalidate();
    }

    public void setPreviousTool() {
        if (Global.get().fill_shape[4]) {
            if (tool_id != prev_tool_id && prev_tool_id >= 0) {
                changeTool(prev_tool_id);
            }
        }
    }

    public int getPreviousTool() {
        return prev_tool_id;
    }

    public void refreshColorIcon(int color) {
        try {
            Global.get().setColor(color);
            Global.get().not_modify_palette = false;
            edit_view.setBrushColor(color);
            but_color[Global.get().sel_color].setCompoundDrawablesWithIntrinsicBounds(null, null, null, Global.get().getDrawableColor(drw_alpha, color));
            lay_colors.invalidate();
            String c = Integer.toHexString(Global.get().color[Global.get().sel_color]).toUpperCase();
            while (c.length() < 8) {c = "0" + c;}
            setInfo("#" + c);
        } catch (NullPointerException e) {e.printStackTrace();}
    }

    /**
     * Steps to the next frame with a volume key, wrapping to 0. The current frame is saved only
     * once per key hold (frameSave), and the new frame is loaded on key up in dispatchKeyEvent.
     * When confirmation is needed, the target waits in selView behind confirm code 17.
     */
    private void chooseNextFrame() {
        if (lay_sv_anims.getChildCount() > 1) {
            int id = Global.get().sel_anim + 1;
            if (id >= Global.get().max_anims) {id = 0;}
            if (!frameSave) {
                if (!Global.get().conf_ask_before_resize || (Global.get().number == Global.get().maxNumber && Global.get().number == -1)) {
                    if (Global.get().number != Global.get().maxNumber || Global.get().number != -1) {Global.get().clearTempProject();}
                    frameSave = true;
                    saveCurrentFrame();
                } else {
                    selView = but_anim[id];
                    InfoBar.create(R.string.clear_undos, 17);
                }
            }
            if (Global.get().number == Global.get().maxNumber && Global.get().number == -1 || !Global.get().conf_ask_before_resize || frameSave) {
                selectBut(1, but_anim[id]);
                mHandler.postDelayed(startConf, 50);
                edit_view.loadPhantom();
            }
        }
    }

    /**
     * Same as chooseNextFrame, stepping back and wrapping from the first frame to the last.
     */
    private void choosePrevFrame() {
        if (lay_sv_anims.getChildCount() > 1) {
            int id = Global.get().sel_anim - 1;
            if (id < 0) {id = Global.get().max_anims - 1;}
            if (!frameSave) {
                if (!Global.get().conf_ask_before_resize || (Global.get().number == Global.get().maxNumber && Global.get().number == -1)) {
                    if (Global.get().number != Global.get().maxNumber || Global.get().number != -1) {Global.get().clearTempProject();}
                    frameSave = true;
                    saveCurrentFrame();
                } else {
                    selView = but_anim[id];
                    InfoBar.create(R.string.clear_undos, 17);
                }
            }
            if (Global.get().number == Global.get().maxNumber && Global.get().number == -1 || !Global.get().conf_ask_before_resize || frameSave) {
                selectBut(1, but_anim[id]);
                mHandler.postDelayed(startConf, 50);
                edit_view.loadPhantom();
            }
        }
    }

    /**
     * Steps by 1 below 10 and by 10 from there (8 to 9, 10 to 20), up to MAX_FPS * 10. mStep is
     * reposted at once so the new speed applies to the next frame.
     */
    private void speedUp() {
        if (Global.get().animation_speed < (Global.get().MAX_FPS * 10)) {
            if (Global.get().animation_speed >= 10) {
                Global.get().animation_speed = Global.get().animation_speed + 10;
            } else {
                Global.get().animation_speed++;
            }
        }
        setInfo(true);
        mHandler.removeCallbacks(mStep);
        mHandler.post(mStep);
    }

    /**
     * Mirror of speedUp: 20 goes to 10, 10 to 9, never below 1.
     */
    private void speedDown() {
        if (Global.get().animation_speed > 1) {
            if (Global.get().animation_speed > 10) {
                Global.get().animation_speed = Global.get().animation_speed - 10;
            } else {
                Global.get().animation_speed--;
            }
        }
        setInfo(true);
        mHandler.removeCallbacks(mStep);
        mHandler.post(mStep);
    }

    /**
     * Switches between a centred 1:1 view and the view's normal fit, saving the scale before
     * zooming to 1.
     */
    private void changeScale() {
        if (manage) {cancelManage(); return;}
        text_scale.setText((sc0 >= 1) ? String.valueOf((int)sc0) + ":1" : "1:" + String.valueOf((int)(1/sc0)));
        if (edit_view.targetScale != 1) {
            saveScale();
            edit_view.targetScale = 1;
            edit_view.centrScroll();
        } else {edit_view.normalizeScale(false);}
    }

	/**
	 * Toggles eraser mode. Turning it on highlights the eraser button, and turning it off
	 * reselects the current swatch and shows its hex code.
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
	/**
	 * Maps hardware and keyboard keys to editing actions. Most keys first cancel
	 * frame managing, then stop playback, and only act normally when neither is active.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		switch (event.getKeyCode()) {
		case KeyEvent.KEYCODE_BACK: // Undo
		case KeyEvent.KEYCODE_DEL:
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				// From a mouse, this key toggles the eraser instead of undoing.
				if (event.getSource() == InputDevice.SOURCE_MOUSE) { // mouse
					switchBrushToEraser();
					return true;
				}
				// Setting 3 hands back and menu to the system.
				if (Global.get().conf_noundo_action == 3)
					return false;
				if (manage)
					cancelManage(); // Cancel frame managing
				else if (play_state) {
					play_state = false;
					refreshPlayState();
				} else if (!edit_view.checkSelection()) {
					// With no undo history, setting 0 closes the editor, 1 still calls loadUndo
					// and other values do nothing.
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
					// Leaving management mode lets the system also see this key.
					return super.dispatchKeyEvent(event);
				} else if (play_state) {
					play_state = false;
					refreshPlayState();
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
			// Enter and the D-pad keys go back to the system when the volume setting passes keys
			// through: 2 during playback, 4 while editing.
			if (play_state) {
				if (Global.get().conf_play_volume == 2)
					return false;
			} else if (Global.get().conf_edit_volume == 4)
				return false;
			// fall through
		case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
		case KeyEvent.KEYCODE_MEDIA_PLAY:
			// Same confirmation and history rules as the play button, using confirm code 50.
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				if (manage)
					cancelManage(); // Cancel frame managing
				else if (Global.get().conf_ask_before_resize && (Global.get().number != Global.get().maxNumber || Global.get().number != -1))
					InfoBar.create(R.string.clear_undos, 50);
				else {
					if (Global.get().number != Global.get().maxNumber || Global.get().number != -1)
						Global.get().clearTempProject();
					play_state = !play_state;
					refreshPlayState();
				}
			}
			return true;
		case KeyEvent.KEYCODE_Q: // Save
		case KeyEvent.KEYCODE_F1:
			if (event.getAction() != KeyEvent.ACTION_DOWN)
				return true;
			if (manage)
				cancelManage(); // Cancel frame managing
			else if (play_state) {
				play_state = false;
				refreshPlayState();
			} else {
				// A saved animation goes through LoadBar code 38. A default folder asks for a
				// name. With conf_ask_def_dir_save, a project in a default folder or without a
				// file asks for a name and other projects ask to confirm overwriting.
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
				if (Global.get().conf_noundo_action == 3)
					return false;
				// Same as the mode button, but without leaving management mode first.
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
			// During playback the volume setting picks speed, zoom or pass-through. While editing
			// it picks zoom, frame step, color step, brush size, pass-through or undo.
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
							mHandler.postDelayed(startConf, 50);
						}
						break;
					case 3:
						// Brush size is kept per tool and never drops below 1.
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
			// Key up after a frame step loads the frame reached, and clears frameSave for the next
			// step.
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
						// Brush size is kept per tool and capped at MAX_BRUSH.
						Global.get().brush_size[Global.get().tool]++;
						if (Global.get().brush_size[Global.get().tool] > Global.get().MAX_BRUSH)
							Global.get().brush_size[Global.get().tool] = Global.get().MAX_BRUSH;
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

    /**
     * Loads frame thumbnails in the background, starting with the selected frame so its button is
     * ready first. partloading is true when the strip already had the right number of frame
     * buttons, so cached thumbnails are reused.
     */
    private class loadSamples extends AsyncTask<Void, Integer, Void> {
        boolean partloading;

        private void sleep (long millis) {
            try {
                Thread.sleep(millis);
            } catch (InterruptedException e) {}
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            for (int i=0;i < Global.get().max_anims;i++) {
                // Stops when cancelled or while a background save thread is running.
                if (isCancelled() || Global.get().thread != null) break;
                // Walk outwards from the selected frame: sel, sel-1, sel+1, sel-2, ... wrapping around
                int number = Global.get().sel_anim + (i % 2 == 0 ? i / 2 : -1 - (i - 1) / 2);
                if (number >= Global.get().max_anims) number -= Global.get().max_anims;
                if (number < 0) number += Global.get().max_anims;
                if (btm_anim[number] != null && partloading && !Global.get().btm_refresh) {
                    publishProgress(number);
                } else {
                    Log.d("APP", "Load frame "+number);
                    try {
                        File ff = Global.get().getTempFile("bitmap"+Global.get().fillZeros(number));
                        if (ff.exists()) btm_anim[number] = Global.get().getFrameSample(ff);
                        publishProgress(number);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } catch (OutOfMemoryError e) {
                        InfoBar.create(R.string.error_44, -1);
                        break;
                    }
                    if (i == 0) sleep(100);
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... c) {
            super.onProgressUpdate(c);
            // The selected frame is always published first (i = 0), so the strip is rebuilt with
            // fresh buttons only once per run before any thumbnail is placed.
            if (c[0] == Global.get().sel_anim) {
                partloading = lay_sv_anims.getChildCount() == Global.get().max_anims && !lay_sv_anims.getChildAt(0).equals(load_view);
                lay_sv_anims.removeAllViews();
                Log.d("APP", "Create buttons");
                for (int i = 0; i < Global.get().max_anims; i++) {
                    Button but = getAnimButton();
                    lay_sv_anims.addView(but, layoutParams);
                    but.setId(-65536+i);
                    but_anim[i] = but;
                }
                if (manage) {
                    move = false;
                    // In management mode the marks are reset to consecutive frames from sel_anim.
                    for (int i=0;i < mg_number;i++) mg_pos[i] = Global.get().sel_anim+i;
                    selectBut(1, null, true);
                } else {
                    selView = but_anim[Global.get().sel_anim];
                    selectBut(1, selView, true);
                }
                Log.d("APP", "Scroll");
                mHandler.postDelayed(startConf, 10);
            }
            Log.d("APP", "Add frame "+c[0]);
            try {
                Drawable timing = null;
                // Rates above 10 get the slower icon, below 10 the faster icon, and exactly 10
                // none.
                if (Global.get().anim_rate[c[0]] > 10) timing = getResources().getDrawable(R.drawable.ic_time_down);
                else if (Global.get().anim_rate[c[0]] < 10) timing = getResources().getDrawable(R.drawable.ic_time_up);
                but_anim[c[0]].setCompoundDrawablesWithIntrinsicBounds(null, btm_anim[c[0]], null, timing);
            } catch (Exception e) {
                e.printStackTrace();
            } catch (OutOfMemoryError e) {
                InfoBar.create(R.string.error_44, -1);
                return;
            }
        }

        @Override
        protected void onPostExecute(Void v) {
            // The run is finished, so the refresh request is cleared and the config saved.
            super.onPostExecute(null);
            loading = null;
            Global.get().btm_refresh = false;
            Global.get().saveConf();
            System.gc();
            Log.d("APP", "Done");
        }
    }

    public void chooseFrame (final int value) {

    }

    public void chooseLayer (final int value) {

    }

    /**
     * Request 1 opens a palette or an image as a project; an image is loaded and the "open as"
     * list is offered. Request 2 takes an image for the buffer through LoadBar code 18.
     */
    @Override
    protected synchronized void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                File f = Global.get().getOpenFilePath(resultIntent);
                if (f == null) {
                    Log.e("Open file", "Wrong file format");
                    InfoBar.create(R.string.error_01, 0);
                } else {
                    int fl = 0;
                    if (Global.get().isPalette(f)) fl = 1;
                    else if (Global.get().isImage(f)) fl = 2;
                    switch (fl) {
                        case 0:
                            Log.e("load_result", "Wrong file format");
                            InfoBar.create(R.string.error_01, 0);
                            break;
                        case 1:
                            loadColorsFromFile(f);
                            break;
                        case 2:
                            Global.get().opened_file = f;
                            Global.get().opened_bitmap = Global.get().loadBitmap(f, false);
                            Global.get().opened_show = true;
                            if (Global.get().opened_bitmap != null && Global.get().opened_file != null) mHandler.postDelayed(splashOpenBar, 400);
                            else  InfoBar.create(getString(R.string.error_01)+"\n["+f.toString()+"]", 0);
                            break;
                    }
                }
            }
            if (resultCode == RESULT_CANCELED) Log.v("load_result", "Cancel");
        }
        if (requestCode == 2) {
            if (resultCode == RESULT_OK) {
                File f = Global.get().getOpenFilePath(resultIntent);
                if (f == null) {
                    Log.e("Open file", "Wrong file format");
                    InfoBar.create(R.string.error_01, 0);
                } else if (Global.get().isImage(f)) {
                    Global.get().bufFile = f;
                    LoadBar.create(18);
                } else {
                    Log.e("load_result", "Wrong file format");
                    InfoBar.create(getString(R.string.error_01)+"\n["+f.toString()+"]", 0);
                }
            }
            if (resultCode == RESULT_CANCELED) Log.v("load_result", "Cancel");
        }
		super.onActivityResult(requestCode, resultCode, resultIntent);
    }
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Configuration changes would reset the language, so the chosen locale is applied again
		// before the view rotates.
		newConfig.setLocale(new Locale(Global.get().LOCALES[Global.get().LANGUAGE]));  
		resources.updateConfiguration(newConfig, null);
        edit_view.rotate();
		mHandler.postDelayed(startConf, 100);
	}

	@Override
	protected void onPause() {
        // Playback and management end before pause. The running loader is cancelled (onResume
        // restarts it), palette and config are saved, and every queued runnable and flag message
        // is dropped.
        saveScale();
        if (play_state) {
            play_state = false;
            refreshPlayState();
        }
		if (manage) cancelManage();
		checkLoad();
        Global.get().savePalette(Global.get().getTempFile("palette"), true, false);
        Global.get().saveConf();
        mHandler.removeCallbacksAndMessages(null);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
        // When the app is closing, the frame is saved even without undo history.
        saveCurrentFrame(Global.get().close);
		super.onDestroy();
	}

	@Override
	protected void onResume() {
        super.onResume();
        // Returning means the app is not closing, so close is cleared before any save can read it.
        Global.get().close = false;
        if (Global.get().current != this) {
            Global.get().previous = Global.get().current;
            Global.get().current = this;
        }
        if (play_state) {
            play_state = false;
            refreshPlayState();
        }
        Global.get().fixBackgroundRepeat(frame);
        // After ColorAct the undo bitmap is reloaded and the swatches rebuilt; after ConfigAct or
        // another editor only the bitmap is reloaded.
        if (Global.get().previous.getLocalClassName().equals("ColorAct")) {
            edit_view.loadUndoBitmap();
            mHandler.postDelayed(buildColor, 200);
        } else if (Global.get().previous.getLocalClassName().equals("ConfigAct") || Global.get().previous.getLocalClassName().equals("EditAct")) edit_view.loadUndoBitmap();

        // The frame strip is rebuilt if it is empty or still shows the loading text, unless a
        // loader is pending.
        if (lay_sv_anims.getChildCount() == 0 || lay_sv_anims.getChildAt(0).equals(load_view)) {
            if (loading == null) {
                mHandler.removeCallbacks(buildAnim);
                mHandler.postDelayed(buildAnim, 250);
            }
        }
        if (lay_sv_colors.getChildCount() == 0 || lay_sv_colors.getChildAt(0).equals(findViewById(R.id.text_load)))  {
            mHandler.removeCallbacks(buildColor);
            mHandler.postDelayed(buildColor, 200);
        }
        edit_view.rotate();
		Global.get().HWAcheck(edit_view);
        mHandler.postDelayed(mRunnable, 1000/Math.max(10,Global.get().MAX_FPS));
        edit_view.setBrushColor(Global.get().getColor(-1));
        // A loader stopped by onPause is started again.
        if (loading != null) {
            checkLoad();
            loading = new loadSamples().execute();
        }
        if (getIntent().hasExtra("open")) {
            open_type = getIntent().getIntExtra("open",0);
            if (open_type > 0) {
                mHandler.postDelayed(openAction, 550);
                // The extra is removed so the open action does not run again on the next resume.
                getIntent().removeExtra("open");
            }
        }
        Global.get().previous = Global.get().current;
	}

	@Override
	public void onBackPressed() {
		// Follows the back-key rules in dispatchKeyEvent: pass-through for setting 3, then
		// management, playback, selection, and finally undo or the no-history action.
		if (Global.get().conf_noundo_action == 3) super.onBackPressed();
		else if (manage) cancelManage();
        else if (play_state) {
            play_state = false;
            refreshPlayState();
        } else if (edit_view.checkSelection()) {}
		else if (Global.get().number == -1) {
	    	switch (Global.get().conf_noundo_action) {
    		case 0:
    			closeApp();
    			break;
    		case 1:
    			Global.get().loadUndo(edit_view);
    			break;
    		} 
		} else Global.get().loadUndo(edit_view);
    }
}
