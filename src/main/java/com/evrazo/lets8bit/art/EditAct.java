package com.evrazo.lets8bit.art;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.text.DecimalFormat;

/**
 * Editor screen: every toolbar button, plus the layer, color and frame buttons created at runtime,
 * shares one click listener.
 */
public class EditAct extends Activity {
	
	public EditView edit_view;
	public TextView load_view;
	public ImageView cursor, touch;
	public Button[] but_color, but_anim, but_layer;
	public Bitmap[] frames;
	public Drawable[] btm_anim, btm_layer;
	private float sc0;
	/**
	 * Shows at most one decimal digit, for example 1.25 becomes "1.2" and 2.0 becomes "2".
	 */
	private DecimalFormat nf = new DecimalFormat("0.#");
	private boolean manage = false, move = false;
	private int mg_number = 0, mg_pos[];
	public int MAX_ANIMS = 0;
	private int open_type = 0;
	public boolean play_state = false, frameSave = false;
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
	private AsyncTask loading;
	public int frame_num = 0;
	private RelativeLayout frame;
	private Bitmap drw_alpha;
	private int tool_id = -1, prev_tool_id = -1;
	private int tool_name[] =
		{R.string.tool_brush, R.string.tool_line, R.string.tool_fill,
			R.string.tool_swap, R.string.tool_drop, R.string.tool_select,
			R.string.tool_square, R.string.tool_circle, R.string.tool_spray, R.string.tool_magicwand};
	private int oldstate = -1;
	public View selView, selLayer;
	private TextView text_move, text_copy, text_clear, text_remove, text_invert, text_scale;
	/**
	 * Most buttons first leave manage mode or stop playback and use up the click, so one tap never
	 * both exits a mode and acts.
	 */
	View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			int id = view.getId();
			// Runtime buttons have ids that are not resource constants, so they reach the default
			// branch and are matched by the id ranges below.
			switch(view.getId()) {
				case R.id.but_mode: {
					if(manage) {
						cancelManage();
						return;
					}
					edit_view.changeMode();
					changeMode(false);
					return;
				}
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

					LoadBar.create(19);
					return;
				}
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
					// Hands the current bitmap to Global before FileBar opens, so the file dialog
					// can read it.
					Global.get().bitmap = edit_view.bitmap;
					FileBar.create();
					return;
				}
				case R.id.but_scroll: {
					if(manage) {
						cancelManage();
						return;
					}
					if(play_state) {
						play_state = false;
						refreshPlayState();
						// Stopping playback also turns easy scroll off, and that choice is not
						// saved to conf_easy_scroll.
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
					if(Global.get().conf_ask_before_resize)
						if((Global.get().number != Global.get().maxNumber) || (Global.get().number != -1)) {
							InfoBar.create(R.string.clear_undos, 50);
							return;
						}
					if((Global.get().number != Global.get().maxNumber) || (Global.get().number != -1)) {
						Global.get().clearTempProject();
					}
					// XOR with true flips playback on or off.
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
					// Re-reads the limit on every tap rather than caching it, and saves an undo
					// snapshot before the frame is added.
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
					showLayers(true);
					MAX_ANIMS = Global.get().getMaxAnims();
					// Layers are checked against the same getMaxAnims() limit that frames use.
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
					// Settles any pending selection and refreshes the undo entry before leaving
					// for ColorAct; resaveUndo runs only when number is zero or more.
					edit_view.checkSelection();
					if(Global.get().number >= 0)
						Global.get().resaveUndo(edit_view);
					startActivity(new Intent().setClass(EditAct.this, ColorAct.class));
					return;
				}
				case R.id.text_move: {
					cutSelected();
					return;
				}
				case R.id.text_copy: {
					// An empty manage selection (count zero or less) gives error_21 instead of
					// copying.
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
					// Refuses to remove when the selected count equals max_anims; this check runs
					// before the empty-selection check.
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
				// Tapping the layer that is already selected opens LayerList instead of switching
				// layers.
				if(view != selLayer) {
					if(Global.get().conf_ask_before_resize &&
						(Global.get().number != Global.get().maxNumber ||
							Global.get().number != -1)) {
						// The tapped layer is stored before the confirmation dialog, so the choice
						// can be resumed once the user answers.
						selLayer = view;
						InfoBar.create(R.string.clear_undos, 43);
						return;
					}
					if((Global.get().number != Global.get().maxNumber) ||
						(Global.get().number != -1)) {
						Global.get().clearTempProject();
					}
					// Order matters: the current frame must be saved before the selection moves,
					// or its edits would be lost when loadFrame replaces the canvas. Heavy loads
					// go through LoadBar with selLayer remembered.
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
				if(manage) {
					cancelManage();
					return;
				}
				if(play_state) {
					play_state = false;
					refreshPlayState();
					return;
				}
				// A second tap on the selected color opens the color editor, but only in brush
				// mode 0. Any other tap switches to mode 0 and selects the color.
				if(view == but_color[Global.get().sel_color] && Global.get().mode_brush == 0)
					ColorBar.create();
				else {
					Global.get().mode_brush = 0;
					selectBut(0, view);
					// toHexString drops leading zeros, so the value is padded to 8 digits. For
					// example 0x00FF00FF gives "FF00FF", which is shown as "#00FF00FF".
					String str = Integer.toHexString(Global.get().color[Global.get().sel_color]).toUpperCase();
					while(str.length() < 8)
						str = "0" + str;
					setInfo("#" + str);
				}
			}
			// frame buttons
			if(id >= -65536 && id < -55536) {
				if(play_state) {
					play_state = false;
					refreshPlayState();
				} else if(manage) {
					// In move mode, a tap on a frame that is already in the selection is ignored,
					// because the target must lie outside the moved frames.
					boolean e = true;
					if(move) {
						for(int i = 0; i < mg_number; i++)
							if(mg_pos[i] == (view.getId() - (-65536))) {
								e = false;
							}
						if(e) {
							Global.get().sel_anim = view.getId() - (-65536);
							moveSelected();
						}
					} else {
						selectBut(1, view);
					}
				} else
				if(view != selView) {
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
					if(isNotHardOperation()) {
						saveCurrentFrame();
						selectBut(1, view);
						loadFrame();
					} else {
						// The tapped frame is remembered so the LoadBar task can finish switching
						// to it.
						selView = view;
						LoadBar.create(22);
					}
				} else {
					// Tapping the frame that is already selected shows its number and opens
					// FrameList.
					setInfo(Global.get().sel_anim);
					FrameList.create();
				}
			}
		}
	};
}
