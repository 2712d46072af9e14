package com.evrazo.lets8bit.art;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.text.DecimalFormat;
import java.util.Locale;

public class EditAct extends Activity {

	// last shown scale
	private float sc0;
	
	private LinearLayout.LayoutParams layoutParams;
	private TextView text_scale, text_clear, text_invert, text_move, text_remove, text_copy;
	private DecimalFormat nf = new DecimalFormat("0.#");
	private RelativeLayout frame;
	private Button but_line, but_spray, but_brush, but_fill, but_swap, but_drop, but_select, but_magicwand, but_circle,
		but_add_layer, but_undo, but_redo, but_scale, but_scroll, but_add_frame, but_load, but_layers, but_alpha, but_conf, but_play, but_play2,
		but_clear, but_copy, but_cut, but_paste, but_tool_ext, but_palette_editor, but_square, but_mode;
	public Button but_color[];
	public TextView load_view;
	public ImageView touch, cursor;
	public EditView edit_view;	
	private LinearLayout lay_top, lay_selection, lay_manage, lay_main, lay_tools, lay_anims, lay_colors;
	public LinearLayout lay_sv_colors, lay_layers, lay_sv_layers, lay_sv_anims;
	private HorizontalScrollView sv_colors, sv_anims;
	private ScrollView sv_layers, sv_tools;

	// Resource
	public static Resources resources; 
	
	private boolean manage = false;
	public boolean play_state = false;
	private int open_type = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Resource
		super.onCreate(savedInstanceState);
		
		// Global must be set up before the theme and orientation calls below, because both read
		// from it.
		Global.init(this);		
		super.setTheme(Global.get().getTheme(0));
		
		setContentView(R.layout.edit_act);
		overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
		// The stored orientation setting is one higher than the Android orientation constant.
		setRequestedOrientation(Global.get().ORIENTATION - 1);
		Log.d("APP", "Start editor");	

		// Locale
		resources = getResources();
	    Configuration cp = resources.getConfiguration();
		// Forces the chosen app language over the system one before any strings are read. Views
		// inflated above still keep the text they already loaded.
		cp.locale = new Locale(Global.get().LOCALES[Global.get().LANGUAGE]);
		resources.updateConfiguration(cp, null);
		
		// Init layouts 
		frame = (RelativeLayout) findViewById(R.id.frame);

		sv_colors = (HorizontalScrollView) findViewById(R.id.sv_colors);
		lay_sv_colors = (LinearLayout) findViewById(R.id.lay_sv_colors);
		
		sv_anims = (HorizontalScrollView) findViewById(R.id.sv_anims);
		lay_sv_anims = (LinearLayout) findViewById(R.id.lay_sv_anims);
		
		sv_tools = (ScrollView) findViewById(R.id.sv_toolbar);
		
		sv_layers = (ScrollView) findViewById(R.id.sv_layers);
		lay_sv_layers = (LinearLayout) findViewById(R.id.lay_sv_layers);
		lay_manage = (LinearLayout) findViewById(R.id.lay_manage);
		lay_manage.setVisibility(View.GONE);
		
		edit_view = (EditView) findViewById(R.id.edit_view);
		edit_view.setWillNotDraw(false);
		edit_view.easyScroll = Global.get().conf_easy_scroll;
		cursor = (ImageView) findViewById(R.id.cursor);

		touch = (ImageView) findViewById(R.id.touch);
		touch.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent m) {
	        	// Any touch first closes the manage panel, or else stops playback, and is consumed
	        	// for nothing else. Drawing only starts on a later touch.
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
		
		TextView text_load = (TextView) findViewById(R.id.text_load);
		text_load.setTypeface(Global.get().font);
		load_view = (TextView) findViewById(R.id.text_load2);
		load_view.setTypeface(Global.get().font);
		TextView text_manager = (TextView) findViewById(R.id.text_manager);
		text_manager.setTypeface(Global.get().font);
		text_scale = (TextView) findViewById(R.id.text_scale);
		text_move = (TextView) findViewById(R.id.text_move);
		text_clear = (TextView) findViewById(R.id.text_clear);
		text_invert = (TextView) findViewById(R.id.text_invert);
		text_copy = (TextView) findViewById(R.id.text_copy);		
		text_remove = (TextView) findViewById(R.id.text_remove);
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

		float sdpi = resources.getDisplayMetrics().xdpi / 160;
		text_scale.setTextColor(getResources().getColor(Global.get().getTheme(7)));
		text_scale.setShadowLayer(sdpi, sdpi, sdpi, resources.getColor(Global.get().getTheme(8)));
		
	
		lay_layers = (LinearLayout) findViewById(R.id.lay_layers);		
		lay_tools = (LinearLayout) findViewById(R.id.lay_tools);	
		lay_anims = (LinearLayout) findViewById(R.id.lay_anims);
		lay_colors = (LinearLayout) findViewById(R.id.lay_colors);
		lay_selection = (LinearLayout) findViewById(R.id.lay_selection);
		lay_main = (LinearLayout) findViewById(R.id.lay_main);
		lay_top = (LinearLayout) findViewById(R.id.lay_top);

		// init but's 
		but_scale = (Button) findViewById(R.id.but_scale);
		but_scroll = (Button) findViewById(R.id.but_scroll);
		but_mode = (Button) findViewById(R.id.but_mode);
		but_palette_editor = (Button) findViewById(R.id.but_palette_editor);
		but_add_frame = (Button) findViewById(R.id.but_add_frame);
		but_alpha = (Button) findViewById(R.id.but_alpha);
		but_load = (Button) findViewById(R.id.but_load);
		but_redo = (Button) findViewById(R.id.but_redo);
		but_undo = (Button) findViewById(R.id.but_undo);
		but_conf = (Button) findViewById(R.id.but_conf);
		but_clear = (Button) findViewById(R.id.but_clear);
		but_cut = (Button) findViewById(R.id.but_cut);
		but_copy = (Button) findViewById(R.id.but_copy);
		but_paste = (Button) findViewById(R.id.but_paste);
		but_play = (Button) findViewById(R.id.but_play);
		but_play2 = (Button) findViewById(R.id.but_play2);

		but_add_layer = (Button) findViewById(R.id.but_add_layer);
		but_layers = (Button) findViewById(R.id.but_layers);
		but_tool_ext = (Button) findViewById(R.id.but_tool_ext);
		but_brush = (Button) findViewById(R.id.but_brush);
		but_line = (Button) findViewById(R.id.but_line);
		but_square = (Button) findViewById(R.id.but_square);
		but_circle = (Button) findViewById(R.id.but_circle);
		but_spray = (Button) findViewById(R.id.but_spray);
		but_fill = (Button) findViewById(R.id.but_fill);
		but_swap = (Button) findViewById(R.id.but_swap);
		but_drop = (Button) findViewById(R.id.but_drop);
		but_select = (Button) findViewById(R.id.but_select);
		but_magicwand = (Button) findViewById(R.id.but_magicwand);
		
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
		
		edit_view.refreshRef(true);

		refreshBackgroundColor();
		
		refreshScrollButton();
		
		refreshSelectionButtons(edit_view.fillAction);

		// layoutParams must be built before changeMode, which may use it to add buttons.
		layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.setMargins((int)Global.get().button_margins, 
				(int)Global.get().button_margins, 
				(int)Global.get().button_margins, 
				(int)Global.get().button_margins);
		changeMode(true); // set current mode
		Global.get().mode_brush = 0;
		edit_view.setBrushColor(Global.get().getColor(-1));
	
		setUndoBut();
		
		// Remembers the screen that was current before this one, unless this activity is already
		// registered.
		if (Global.get().current != this) {
			Global.get().previous = Global.get().current;
			Global.get().current = this;
		}
		
		// The shared bitmap is read only after loadFrame, so it points at the bitmap of the loaded
		// frame.
		loadFrame(true);
		Global.get().bitmap = edit_view.bitmap;
		
		// Runs the splash-like bar 700 ms later, after the layout has settled.
		mHandler.postDelayed(splashLikeBar, 700);
		
		setTool();
	}

    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            // Message 1000 refreshes every registered view. Messages 1 to 3 do nothing here and
            // act only as timers checked by hasMessages.
            case 1000:
				Global.get().refreshAll();
            }
        }
    };

	Runnable splashOpenBar = new Runnable() {
		public void run() {
			try {
				Global.get().opened_goto_show = false;
				
				Global.get().lastFiles(true);
				
				// Skips opening the list when the current screen is closing.
				if (!Global.get().current.isFinishing()) 
					OpenAsList.create();

			} catch (Exception e) {}
		}
	}; 
		
    Runnable openAction = new Runnable() {
        public void run() {
        	try {
	            // open_type 1 loads a palette from the opened file and then clears the path. Type
	            // 2 needs both a bitmap and a file, and otherwise shows error_01 with the path if
	            // there is one. Type 3 only reports the error.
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
	
	public void touchDown() {
		// Easy scroll with a scroll mode above 0 makes this view a toggle. The first press starts
		// a touch in the edit view, and the next press moves it.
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
	
	public void touchUp(boolean b) {
		// Only scroll mode 1 ends the stroke on release. In other modes the second press in
		// touchDown ends it.
		if (edit_view.easyScroll && Global.get().conf_scroll_mode == 1) {
			// If b is true, the stroke ends even while the touch view is still selected. The
			// listener always passes true, before it clears the selection.
			if (!touch.isSelected() || b) {
				touch.setImageDrawable(resources.getDrawable(R.drawable.touch));
				edit_view.touchMove(true, true);
			}
		}
	}
			
	private Button getColorButton() {
		try {
			Button r = new Button(this);
			// Palette sample width is conf_palette_short_sample thirds of a button width, so a
			// value of 3 gives a square button.
			r.setWidth((int)Global.get().button_width * Global.get().conf_palette_short_sample / 3);
			r.setHeight((int)Global.get().button_width);
			r.setBackgroundResource(Global.get().getTheme(2));
			Global.get().setPadding(r);
			r.setGravity(Gravity.CENTER);
			r.setOnClickListener(listener);
			r.setOnLongClickListener(longlistener);
			return r;
		} catch (OutOfMemoryError e) {
			InfoBar.create(R.string.error_44, -1);
			return null;
		}
	}
	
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

	public boolean isNotHardOperation() {
		// Operations count as heavy above one million pixels across the larger of the frame count
		// and the layer count. For example, 100x100 with 100 frames is exactly 1,000,000, which is
		// still allowed.
		return (Global.get().image_width * Global.get().image_height * Math.max(Global.get().max_anims, Global.get().max_layers) <= 1000000);
	}

	// set X Y pixel size to text info
	public void setInfo(int x, int y) {
		// While message 3 is pending, a text set by setInfo(String) is still on screen, and a
		// coordinate update would overwrite it.
		if (mHandler.hasMessages(3)) return;
		if (Global.get().tool == 5 && edit_view.selectionExist()) {
			// Tool 5 with a live selection shows the selection box instead of the cursor. The box
			// is shown with its width and height minus 1, and its top-left corner plus 1.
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
		// Compares the scales to four decimal places, so changes smaller than 0.0001 do not
		// refresh the text. A target scale of 0 is skipped, which keeps 1 / sc0 below from
		// dividing by zero.
		if ( (int)(edit_view.targetScale * 10000) != (int)(sc0 * 10000) &&
				!mHandler.hasMessages(2) && edit_view.targetScale != 0) {
			sc0 = edit_view.targetScale;
			// Scales below 1 are shown as "1:n" with n rounded up, so 0.3 shows as "1:4". Scales
			// of 1 or more are truncated, so 2.7 shows as "2:1".
			this.text_scale.setText(sc0 < 1 ? 
					"1:" + String.valueOf((int)(Math.ceil(1 / sc0))) :
					String.valueOf((int)sc0) + ":1");
			// Message 1 has no case in mHandler, so it sits in the queue for a second. Nothing
			// here checks for it.
			mHandler.sendEmptyMessageDelayed(1, 1000);
		}
	}

	// set frames info
	public void setInfo(int anim) {
		text_scale.setText(String.valueOf(anim + 1) + "/" + String.valueOf(Global.get().max_anims));
		if (!play_state)
			text_scale.startAnimation(Global.get().inside);
	}

	// set info text
	public void setInfo(String text) {
		// Queues message 3 for one second, which blocks coordinate updates from setInfo(int, int)
		// while this text shows.
		mHandler.sendEmptyMessageDelayed(3, 1000);
		text_scale.setText(text);
		text_scale.startAnimation(Global.get().inside);
	}
	
	// set playback speed info or play state text
	public void setInfo(boolean play) {
		if (play) {
			DecimalFormat f = new DecimalFormat("0.##");
			// The speed is shown scaled by 0.1, so a speed of 25 shows as "2.5".
			String s = f.format(Global.get().animation_speed * 0.1f);
			String sf = "0";
			float maxtime = 0;
			// Total loop time in seconds is the sum of each frame's rate divided by the speed. For
			// example, rates 10 and 20 at speed 10 give 3 seconds.
			for (int i = 0; i < Global.get().max_anims; i++) maxtime += (float)Global.get().anim_rate[i] / Global.get().animation_speed; 
			// Short totals get more decimal places, so 0.05 s does not round to "0". Totals of 10
			// s or more use the "0" format and show whole seconds.
			if (maxtime < 0.1) sf = "0.###";
			else if (maxtime < 1) sf = "0.##";
			else if (maxtime < 10) sf = "0.#";
			f = new DecimalFormat(sf);
			String sec = f.format(maxtime);
			this.text_scale.setText(s + " " + getResources().getString(R.string.frame_per_sec) + " (" + sec + " " + getResources().getString(R.string.sec) + ")");
		} else {
			// With play false, this shows the play or stop state text, which depends on
			// play_state.
			this.text_scale.setText(play_state ? R.string.play_state : R.string.stop_state);
			text_scale.startAnimation(Global.get().inside);
		}
		mHandler.sendEmptyMessageDelayed(1, 1000);
		// Message 2 blocks setInfo() from showing the scale for half a second, so the scale text
		// does not replace this info at once.
		mHandler.sendEmptyMessageDelayed(2, 500);
	}
		
	// select button
	public void selectBut(int color, View sel_layer) {
		selectBut(color, sel_layer, false);
	}
	
		
}
