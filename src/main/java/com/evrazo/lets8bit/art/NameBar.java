/*
 * Shows a modal, dimmed popup that asks for a file name before something is saved. In the editor
 * screen it also lets the user choose what to save (sprite sheet, image, all frames, selection or
 * project) by cycling `type`, and tune scale, frames per row, transparency, grid and alpha colour.
 * In the colour screen it saves a palette. `create` fills the static view and state fields that
 * `refresh`, the listeners and `ok` all read, so it must run before any of them. `ok` checks the
 * name, writes the target into `Global`, starts a `LoadBar` job with a numeric code and closes the
 * popup.
 */
package com.evrazo.lets8bit.art;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;

public class NameBar {
	private static final int NEARWHITE =-655361;
	private static final int NEARBLACK =-16121856;
	private static EditText edit_path, edit_name;
	private static LinearLayout lay_options, lay_color;
	private static SeekBar seek_scale;
	private static DisplayMetrics metrics;
	private static TextView text_scale, text_alpha, text_inter, text_grid, text_secname, text_name2;
	private static int width, height, scale=1, MAX_SCALE=1, MAX_SEL_SCALE=1;
	public static PopupWindow pw;
	public static int type;
	private static boolean special;
	
	/**
	 * Same as `create(true/false)` with `special` off, which is the plain save dialog.
	 */
	public static void create(){
		create(false);
	}
	
	public static void create(boolean sp){
		// Returns early only if a popup is already visible and was built for the activity that is
		// current now. A popup left over from another activity is replaced, and every static field
		// is rebound to the new views.
		if(pw!=null)
			if(pw.isShowing())
				if(pw.getContentView().getContext().equals(Global.get().current))
					return;
		
		special=sp;
		final Activity parent=Global.get().current;
		LayoutInflater layoutInflater=(LayoutInflater)parent.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The last argument makes the popup focusable, so the name field can receive keyboard
		// input. Both sizes wrap the inflated layout.
		pw=new PopupWindow(layoutInflater.inflate(R.layout.name_bar, null, false), LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
		final View PopView=pw.getContentView();
		pw.setFocusable(true);
		pw.setBackgroundDrawable(parent.getResources().getDrawable(Global.get().getTheme(1)));
        pw.setAnimationStyle(R.style.AnimationPopup);
		pw.showAtLocation(PopView, Gravity.CENTER|Gravity.TOP, 0, 0);
		pw.update(0,0,pw.getWidth(),pw.getHeight());
		
		// After `showAtLocation` the popup's root view carries `WindowManager.LayoutParams`.
		// Changing its flags and calling `updateViewLayout` is what dims the activity behind the
		// popup.
		View container=pw.getContentView().getRootView();
		if(container!=null){
			WindowManager wm=(WindowManager)parent.getSystemService(Context.WINDOW_SERVICE);
			android.view.WindowManager.LayoutParams p=(android.view.WindowManager.LayoutParams)container.getLayoutParams();
			// This adds the dim flag to the window flags, and dims the activity behind the popup
			// to 70%.
			p.flags|=WindowManager.LayoutParams.FLAG_DIM_BEHIND;
			// The dim level comes from `Global.DIM` rather than being fixed here.
			p.dimAmount=Global.get().DIM;
			if(wm!=null)wm.updateViewLayout(container, p);
		}
		
		final InputMethodManager imm=(InputMethodManager)parent.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Opens the soft keyboard straight away, so the name can be typed without tapping the
		// field first.
		imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
		
		LinearLayout lay_apply=(LinearLayout)PopView.findViewById(R.id.lay_apply);
		// Caps the image scale so the longer side stays near 3000 pixels, and never below 1. For
		// example, a 64x48 image gives 3000/64 = 46; a 4000-pixel side gives 0, which is raised to
		// 1.
		MAX_SCALE=Math.max(1, 3000 / Math.max(Global.get().image_width, Global.get().image_height));
		
		///EDITACT
		
		text_secname=(TextView)PopView.findViewById(R.id.text_secname);
		final TextView text_secname2=(TextView)PopView.findViewById(R.id.text_secname2);
		seek_scale=(SeekBar)PopView.findViewById(R.id.seek_scale);
		text_scale=(TextView)PopView.findViewById(R.id.text_scale);
		text_alpha=(TextView)PopView.findViewById(R.id.text_alpha);
		text_inter=(TextView)PopView.findViewById(R.id.text_inter);
		text_grid=(TextView)PopView.findViewById(R.id.text_grid);
		
		TextView text_path_title=(TextView)PopView.findViewById(R.id.text_path_title);
		text_path_title.setTypeface(Global.get().font);
		edit_path=(EditText)PopView.findViewById(R.id.edit_path);
		edit_path.setTypeface(Global.get().font);
		edit_path.setLongClickable(false);
		// The path row is hidden but still filled in below, so the directory value stays
		// available.
		text_path_title.setVisibility(View.GONE);
		edit_path.setVisibility(View.GONE);
		
		// Maps the keyboard's Done action to `ok(mode)`. Mode 0 is used by the editor and mode 1
		// by the colour screen, matching the two cases in `ok`.
		class onAct implements TextView.OnEditorActionListener{
			int mode;
			
			public onAct(int mode){
				this.mode=mode;
			}
			
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event){
				if(actionId==EditorInfo.IME_ACTION_DONE){
					ok(mode);
					return true;
				}
				
				return false;
			}
		};
		
		///EDITACT
		
		if(parent.getLocalClassName().equals("EditAct")){
			((TextView)PopView.findViewById(R.id.text_title)).setTypeface(Global.get().font);
		
			// In the plain dialog the apply row is hidden and the export flags are reset: alpha
			// on, grid on, sharing off. In special mode the current flags are kept.
			if(!special){
				lay_apply.setVisibility(View.GONE);
				Global.get().gif_alpha=true;
				Global.get().show_grid=true;
				Global.get().gif_share=false;
			}
			
			edit_name=(EditText)PopView.findViewById(R.id.edit_name);
			edit_name.setTypeface(Global.get().font);
			// Drops the last four characters of the stored name, on the assumption that it ends in
			// a four-character extension; `ok` appends the extension again.
			edit_name.setText(Global.get().file_name[0].substring(0, Global.get().file_name[0].length()-4));
			edit_name.setOnEditorActionListener(new onAct(0));
			edit_name.requestFocus();
			edit_name.setLongClickable(false);
			
			edit_path.setText(Global.get().file_dir[0]);
			
			metrics=parent.getResources().getDisplayMetrics();
			// Starts on project save (4) when there is more than one layer, otherwise on sprite
			// sheet (0).
			type=(Global.get().max_layers>1)?(4):(0);
			scale=special?(Global.get().gif_scale):(1);
			
			EditAct act=(EditAct)parent;
			// With an active selection (`fillAction` and tool 5), the selection bitmap's size is
			// used and the dialog opens on selection save. The start scale is the largest whole
			// factor that fits the screen, for example a 100x50 selection on a 1080x1920 screen
			// gives min(10, 38) = 10.
			if(act.edit_view.fillAction&&Global.get().tool==5){
				act.edit_view.reframeSelection();
				width=act.edit_view.selbitmap.getWidth();
				height=act.edit_view.selbitmap.getHeight();
				if(width>0&&height>0){
					type=3;
					scale=Math.max(1, Math.min(metrics.widthPixels/width, metrics.heightPixels/height));
				}
			}else if(Global.get().getTempFile(Global.get().TEMP_BUFFER).exists()){
				File clip=Global.get().getTempFile(Global.get().TEMP_BUFFER);
				BitmapFactory.Options options=new BitmapFactory.Options();
				options.inJustDecodeBounds=true; //only the size is needed
				BitmapFactory.decodeFile(clip.getAbsolutePath(), options);
				width=options.outWidth;
				height=options.outHeight;
			}else{
				// A zero size makes the type cycle skip selection save.
				width=0;
				height=0;
			}
			
			lay_options=(LinearLayout)PopView.findViewById(R.id.lay_options);
			lay_color=(LinearLayout)PopView.findViewById(R.id.lay_color);
			((TextView)PopView.findViewById(R.id.text_name)).setTypeface(Global.get().font);
			text_secname.setTypeface(Global.get().font);
			text_name2=(TextView)PopView.findViewById(R.id.text_name2);
			text_name2.setTypeface(Global.get().font);
			text_secname2.setTypeface(Global.get().font);
			text_secname2.setText("#"+Integer.toHexString(Global.get().GIF_ALPHA_COLOR).toUpperCase());
			text_scale.setTypeface(Global.get().font);
			
			Drawable ynAlpha=Global.get().gif_alpha?parent.getResources().getDrawable(R.drawable.ic_yes):parent.getResources().getDrawable(R.drawable.ic_no);
			text_alpha.setTypeface(Global.get().font);
			text_alpha.setCompoundDrawablesWithIntrinsicBounds(null, null, ynAlpha, null);
			
			Drawable ynInter=Global.get().gif_share?parent.getResources().getDrawable(R.drawable.ic_yes):parent.getResources().getDrawable(R.drawable.ic_no);
			text_inter.setTypeface(Global.get().font);
			text_inter.setCompoundDrawablesWithIntrinsicBounds(null, null, ynInter, null);
			
			// The grid shows as on only when it is enabled and the scale is above 2, because
			// smaller scales cannot show it.
			Drawable ynGrid=(Global.get().show_grid&&scale>2)?parent.getResources().getDrawable(R.drawable.ic_yes):parent.getResources().getDrawable(R.drawable.ic_no);
			text_grid.setTypeface(Global.get().font);
			text_grid.setCompoundDrawablesWithIntrinsicBounds(null, null, ynGrid, null);
			text_grid.setClickable(scale>2);
			
			// The selection scale limit is the larger of the screen-fit factor and 3000 divided by
			// the longer side. For a 100x50 selection on a 1080x1920 screen that is max(10, 30) =
			// 30; with no size it is 1.
			MAX_SEL_SCALE=(width>0&&height>0)?(Math.max(Math.max(1, Math.min(metrics.widthPixels/width, metrics.heightPixels/height)), 3000/Math.max(width, height))):(1);
			// Keeps frames per row no higher than the frame count, so the sprite-sheet progress in
			// `refresh` (frames minus frames per row) cannot go negative.
			Global.get().max_frames_in_row=Math.min(Global.get().max_frames_in_row, Global.get().max_anims);
			
			// `refresh` must run before the visibility lines below, because it sets the label and
			// seek range for the starting type.
			refresh();
			
			Global.get().setTextTheme(text_secname, text_secname2, text_alpha, text_inter, text_grid);
			
			// The scale options are shown for sprite sheet, image and selection. The grid toggle
			// is hidden for sprite sheets, and the alpha colour row appears only when transparency
			// is off.
			lay_options.setVisibility((type==0||type==1||type==3)?(View.VISIBLE):(View.GONE));
			text_grid.setVisibility((type==0)?(View.GONE):(View.VISIBLE));
			lay_color.setVisibility((Global.get().gif_alpha)?(View.GONE):(View.VISIBLE));
			text_name2.setCompoundDrawablesWithIntrinsicBounds(null, null, Global.get().getDrawableColor(null, Global.get().GIF_ALPHA_COLOR), null);
		}
		
		///COLORACT
		
		if(parent.getLocalClassName().equals("ColorAct")){
			TextView text_title=(TextView)PopView.findViewById(R.id.text_title);
			text_title.setTypeface(Global.get().font);
			text_title.setText(special?(R.string.set_pal_name):(R.string.save_palette));
			lay_apply.setVisibility(View.GONE);
			
			edit_name=(EditText)PopView.findViewById(R.id.edit_name);
			edit_name.setTypeface(Global.get().font);
			edit_name.setText(Global.get().color_name[0].substring(0, Global.get().color_name[0].length()-4));
			edit_name.setOnEditorActionListener(new onAct(1));
			edit_name.requestFocus();
			
			edit_path.setText(Global.get().color_dir[0]);
		}
		
		///BUTTONS
		
		final View.OnClickListener ocl=new View.OnClickListener(){
			public void onClick(View view){
				imm.hideSoftInputFromWindow(PopView.getWindowToken(), 0);
				
				if(parent.getLocalClassName().equals("EditAct"))
					switch(view.getId()){
						case R.id.text_ok:
							ok(0);
							break;
							
						case R.id.text_secname:
							// Cycles 0→1→2→3→4→0. It skips 2 when there is at most one frame, 3
							// when both selection sides are zero, and 4 for a single layer. For
							// example, with one frame, no selection and one layer, starting from 1
							// it goes 2, 3, 4, 5 and wraps to 0.
							type++;
							
							if(type==2&&Global.get().max_anims<=1)type++;
							if(type==3&&width<=0&&height<=0)type++;
							if(type==4&&Global.get().max_layers<=1)type++;
							if(type>4)type=0;
							
							refresh();
							
							// The old visibilities are saved so the `inside` animation plays only
							// on views that go from gone to visible.
							int lCol=lay_options.getVisibility();
							int tCol=text_grid.getVisibility();
							lay_options.setVisibility((type==0||type==1||(type==3&&width>0&&height>0))?(View.VISIBLE):(View.GONE));
							text_grid.setVisibility((type==0)?(View.GONE):(View.VISIBLE));
							if(lCol!=lay_options.getVisibility()&&lCol==View.GONE)lay_options.startAnimation(Global.get().inside);
							if(tCol!=text_grid.getVisibility()&&tCol==View.GONE)text_grid.startAnimation(Global.get().inside);
							break;
							
						case R.id.text_secname2:
							// Steps the transparent-substitute colour through a fixed loop:
							// NEARBLACK, GRAY, MAGENTA, NEARWHITE, WHITE, BLACK, and back to
							// NEARBLACK. Any value outside the loop also restarts at NEARBLACK.
							switch(Global.get().GIF_ALPHA_COLOR){
                    			case NEARBLACK:
									Global.get().GIF_ALPHA_COLOR=Color.GRAY;
                    				break;
                    					
                    			case Color.GRAY:
									Global.get().GIF_ALPHA_COLOR=Color.MAGENTA;
                    				break;
                    					
                    			case Color.MAGENTA:
									Global.get().GIF_ALPHA_COLOR=NEARWHITE;
                    				break;
                    					
                    			case NEARWHITE:
									Global.get().GIF_ALPHA_COLOR=Color.WHITE;
                    				break;
                    					
                    			case Color.WHITE:
									Global.get().GIF_ALPHA_COLOR=Color.BLACK;
                    				break;
                    					
								default:
									Global.get().GIF_ALPHA_COLOR=NEARBLACK;
                    				break;
							}
							
							// The label shows the ARGB int as uppercase hex, and the swatch beside
							// `text_name2` is redrawn to match.
							text_secname2.setText("#"+Integer.toHexString(Global.get().GIF_ALPHA_COLOR).toUpperCase());
							text_name2.setCompoundDrawablesWithIntrinsicBounds(null, null, Global.get().getDrawableColor(null, Global.get().GIF_ALPHA_COLOR), null);
							break;
							
						case R.id.text_inter:
							Global.get().gif_share=!Global.get().gif_share;
							
							Drawable yn3;
				    		if(Global.get().gif_share)yn3=parent.getResources().getDrawable(R.drawable.ic_yes);
				    		else yn3=parent.getResources().getDrawable(R.drawable.ic_no);
				    		
				    		// Under a colour theme, the yes/no icon is recoloured through
				    		// `getIconTheme`.
				    		if(Global.get().conf_color_theme>0)yn3=Global.get().getIconTheme(yn3);
							
				    		text_inter.setCompoundDrawablesWithIntrinsicBounds(null, null, yn3, null);
							break;
							
						case R.id.text_alpha:
							Global.get().gif_alpha=!Global.get().gif_alpha;
							
							Drawable yn;
				    		if(Global.get().gif_alpha)yn=parent.getResources().getDrawable(R.drawable.ic_yes);
				    		else yn=parent.getResources().getDrawable(R.drawable.ic_no);
				    		
				    		if(Global.get().conf_color_theme>0)yn=Global.get().getIconTheme(yn);
				    		
				    		// Looks up `text_alpha` again from the popup view before updating its
				    		// icon.
				    		text_alpha=(TextView)PopView.findViewById(R.id.text_alpha);
				    		text_alpha.setTypeface(Global.get().font);
							text_alpha.setCompoundDrawablesWithIntrinsicBounds(null, null, yn, null);
							
							// Showing or hiding the colour row follows the new alpha flag. It
							// animates only when the row was gone before.
							int col=lay_color.getVisibility();
							lay_color.setVisibility((Global.get().gif_alpha)?(View.GONE):(View.VISIBLE));
							if(col!=lay_color.getVisibility()&&col==View.GONE)lay_color.startAnimation(Global.get().inside);
							break;
							
						case R.id.text_grid:
							// The grid flag changes only above scale 2, matching the clickable
							// state that the seek listener keeps.
							if(scale>2){
								Global.get().show_grid=!Global.get().show_grid;
								
								Drawable yn2;
					    		if(Global.get().show_grid)yn2=parent.getResources().getDrawable(R.drawable.ic_yes);
					    		else yn2=parent.getResources().getDrawable(R.drawable.ic_no);
					    		
					    		if(Global.get().conf_color_theme>0)yn2=Global.get().getIconTheme(yn2);
								
					    		text_grid.setCompoundDrawablesWithIntrinsicBounds(null, null, yn2, null);
							}
							break;
							
						default:
							break;
					}
					
				// In the colour screen, only the OK button does anything.
				if(parent.getLocalClassName().equals("ColorAct"))
					if(view.getId()==R.id.text_ok)
						ok(1);
			}
		};
		
		///END
		
		final SeekBar.OnSeekBarChangeListener oscl=new SeekBar.OnSeekBarChangeListener(){
			public void onProgressChanged(SeekBar seek, int progress, boolean fromUser){
				imm.hideSoftInputFromWindow(PopView.getWindowToken(), 0);
				
				if(seek.getId()==R.id.seek_scale){
					// For sprite sheets the seek runs backwards. Frames per row = max − progress +
					// 1, so with 8 frames (max 7), progress 0 gives 8 per row and progress 7 gives
					// 1.
					if(type==0)
						Global.get().max_frames_in_row=seek.getMax()-seek.getProgress()+1;
					else{
						// Scale is progress + 1. The grid toggle is enabled or disabled, and its
						// icon redrawn, only when the scale crosses the boundary between 2 and 3.
						scale=seek.getProgress()+1;
						if(scale>2){
							if(!text_grid.isClickable()){
								text_grid.setClickable(true);
								
								Drawable grd;
					    		if(Global.get().show_grid)grd=parent.getResources().getDrawable(R.drawable.ic_yes);
					    		else grd=parent.getResources().getDrawable(R.drawable.ic_no);
					    		
					    		if(Global.get().conf_color_theme>0)grd=Global.get().getIconTheme(grd);
								
					    		text_grid.setCompoundDrawablesWithIntrinsicBounds(null, null, grd, null);
								text_grid.setTextColor(Global.get().getTheme(4));
								
								Global.get().setTextTheme(text_grid);
							}
						}else
							if(text_grid.isClickable()){
								text_grid.setClickable(false);
								
								Drawable ngrd=parent.getResources().getDrawable(R.drawable.ic_no);
					    		
					    		if(Global.get().conf_color_theme>0)ngrd=Global.get().getIconTheme(ngrd);
								
					    		text_grid.setCompoundDrawablesWithIntrinsicBounds(null, null, ngrd, null);
								
								Global.get().setTextTheme(text_grid);
							}
					}
					
					// Sprite-sheet label rows = ceil(frames / frames per row). For example, 8
					// frames at 3 per row gives 3 rows. Selection sizes use the selection's
					// dimensions; the other types use the image's dimensions.
					if(type==0)
						text_scale.setText(String.format(Global.get().current.getString(R.string.sprite_sheet_format), String.valueOf(Global.get().max_frames_in_row), String.valueOf((int)Math.ceil(((double)Global.get().max_anims)/((double)Global.get().max_frames_in_row)))));
					else
						if(type==3)
							text_scale.setText(Global.get().current.getString(R.string.scale)+" "+String.valueOf(scale)+"x ("+String.valueOf(width*scale)+"x"+String.valueOf(height*scale)+")");
						else
							text_scale.setText(Global.get().current.getString(R.string.scale)+" "+String.valueOf(scale)+"x ("+String.valueOf(Global.get().image_width*scale)+"x"+String.valueOf(Global.get().image_height*scale)+")");
				}
			}
			
			public void onStartTrackingTouch(SeekBar seekBar){}
			
			public void onStopTrackingTouch(SeekBar seekBar){}
		};
		
		///END
        
		TextView btn_ok=(TextView)PopView.findViewById(R.id.text_ok);
		btn_ok.setTypeface(Global.get().font);
		btn_ok.setOnClickListener(ocl);
		
		text_secname.setOnClickListener(ocl);
		text_secname2.setOnClickListener(ocl);
		
		text_inter.setOnClickListener(ocl);
		text_alpha.setOnClickListener(ocl);
		text_grid.setOnClickListener(ocl);
		
		seek_scale.setOnSeekBarChangeListener(oscl);
		
		// Grid clickability is set again from the final starting scale, because the listeners
		// depend on it.
		if(scale>2)text_grid.setClickable(true);
		else text_grid.setClickable(false);
		
		Global.get().setTextTheme(edit_name, btn_ok);
	}
	
	/**
	 * Sets the type label, seek range, seek position and scale text for the current `type`. Types
	 * 2 and 4 change only the label and leave the seek bar as it was.
	 */
	private static void refresh(){
		switch(type){
			case 0:
				text_secname.setText(R.string.save_sprite);
				seek_scale.setMax(Global.get().max_anims-1);
				// This is the inverse of the listener's formula, so the thumb sits at max −
				// (frames per row − 1).
				seek_scale.setProgress(Global.get().max_anims-Global.get().max_frames_in_row);
				
				text_scale.setText(String.format(Global.get().current.getString(R.string.sprite_sheet_format), String.valueOf(Global.get().max_frames_in_row), String.valueOf((int)Math.ceil(((double)Global.get().max_anims)/((double)Global.get().max_frames_in_row)))));
				break;
				
			case 1:
				text_secname.setText(R.string.save_image);
				seek_scale.setMax(MAX_SCALE-1);
				// The position comes from the saved `gif_scale`, while the text shows the local
				// `scale`.
				seek_scale.setProgress(Global.get().gif_scale-1);
				
				text_scale.setText(Global.get().current.getString(R.string.scale)+" "+String.valueOf(scale)+"x ("+String.valueOf(Global.get().image_width*scale)+"x"+String.valueOf(Global.get().image_height*scale)+")");
				break;
				
			case 2:
				text_secname.setText(R.string.save_all);
				break;
				
			case 3:
				text_secname.setText(R.string.save_selection);
				seek_scale.setMax(MAX_SEL_SCALE-1);
				// Moves the thumb to the screen-fit scale minus one, or to 0 when the selection
				// has no size.
				seek_scale.setProgress((width>0&&height>0)?(Math.max(1, Math.min(metrics.widthPixels/width, metrics.heightPixels/height))-1):(0));
				
				text_scale.setText(Global.get().current.getString(R.string.scale)+" "+String.valueOf(scale)+"x ("+String.valueOf(width*scale)+"x"+String.valueOf(height*scale)+")");
				break;
				
			case 4:
				text_secname.setText(R.string.save_project);
				break;
		}
		
		// The scale row is styled as off when the applicable limit is 1, except for sprite sheets,
		// which use frame counts instead. This changes only colours and drawables.
		if(((type==3&&MAX_SEL_SCALE<=1)||(type!=3&&MAX_SCALE<=1))&&type!=0){
			text_scale.setTextColor(Global.get().current.getResources().getColor(R.color.mark_color));
			seek_scale.setProgressDrawable(Global.get().current.getResources().getDrawable(R.drawable.seek_off));
			seek_scale.setThumb(Global.get().current.getResources().getDrawable(R.drawable.thumb_off));
		}else{
			text_scale.setTextColor(Global.get().current.getResources().getColor(Global.get().getTheme(7)));
			seek_scale.setProgressDrawable(Global.get().current.getResources().getDrawable(Global.get().getTheme(3)));
			seek_scale.setThumb(Global.get().current.getResources().getDrawable(R.drawable.thumb));
		}
	}
	
	/**
	 * Mode 0 saves from the editor according to `type`; mode 1 saves a palette. Both reject a bad
	 * name with error 12 and leave the popup open.
	 */
	public static void ok(int i){
		switch(i){
			case 0:
				Log.v("name", edit_name.getText().toString());
				// The configuration is saved before the name is checked. Every rejection path
				// calls `loadConf`.
				Global.get().saveConf();
				
				try{
					// The trimmed name plus the PNG suffix must be longer than four characters and
					// must not contain any of the characters * / \ ? " : > < |.
					String s=edit_name.getText().toString().trim()+Global.get().PNG;
					
					if(s.length()>4&&!s.contains("*")&&!s.contains("/")&&!s.contains("\\")&&!s.contains("?")&&!s.contains("\"")&&!s.contains(":")&&!s.contains(">")&&!s.contains("<")&&!s.contains("|")){
						// Each type stores its target in `Global` and then starts `LoadBar` with
						// its own job code.
						switch(type){
							case 0:
								Global.get().file_name[0]=s;
								Global.get().file_dir[0]=Global.get().ANIM_DIR;
								
								LoadBar.create(37); ///SPRITE SHEET
								break;
							
							case 1:
								Global.get().gif_scale=scale;
								// Image and selection saves pass the bare name as a relative
								// `File` and leave the directory fields untouched.
								Global.get().opened_file=new File(s);
								
								LoadBar.create(2); ///SAVE IMAGE
								break;
								
							case 2:
								Global.get().gif_scale=scale;
								Global.get().file_name[0]=s;
								
								LoadBar.create(39); ///ALL FILES
								break;
								
							case 3:
								Global.get().gif_scale=scale;
								Global.get().opened_file=new File(s);
								
								LoadBar.create(51); ///SELECTION
								break;
								
							case 4:
								Global.get().file_name[0]=s;
								Global.get().file_dir[0]=Global.get().ANIM_DIR;
								
								LoadBar.create(60); ///PROJECT
								break;
							}
						// The popup closes only after a valid name, so after an error the user can
						// correct the name in place.
						pw.dismiss();
					}else{
						InfoBar.create(R.string.error_12, 0);
						Global.get().loadConf();
					}
				}catch(Exception e){InfoBar.create(R.string.error_12, 0); Global.get().loadConf();}
				break;
				
			case 1:
				Log.v("name", edit_name.getText().toString());
				Global.get().saveConf();
				
				try{
					// Special mode appends the PAL suffix and the plain mode appends PLT.
					String s2=edit_name.getText().toString().trim()+(special?(Global.get().PAL):(Global.get().PLT));
						
					if(s2.length()>4&&!s2.contains("*")&&!s2.contains("/")&&!s2.contains("\\")&&!s2.contains("?")&&!s2.contains("\"")&&!s2.contains(":")&&!s2.contains(">")&&!s2.contains("<")&&!s2.contains("|")){
						// A plain palette save updates the colour file name and directory. Special
						// mode only sets `pal_name`.
						if(!special){
							Global.get().color_name[0]=s2;
							Global.get().color_dir[0]=Global.get().COLOR_DIR;
						}else
							Global.get().pal_name=s2;
							
						// Job code 44 is used for the special palette name and 9 for a plain
						// palette save.
						LoadBar.create(special?(44):(9));
						pw.dismiss();
					}else{
						InfoBar.create(R.string.error_12, 0);
						Global.get().loadConf();
					}
				}catch(Exception e){InfoBar.create(R.string.error_12, 0); Global.get().loadConf();}
				break;
		}
	}
}
