/*
 * Runs a focusable, centered popup that puts an opened image into the editor, either stretched to
 * the frame size or drawn unscaled at one of nine anchor positions, onto the current frame or a
 * new animation frame. The mode and target live in static fields and the anchor in Global's pos_x
 * and pos_y, so a later create reopens with the previous choices. One shared click listener
 * toggles these choices and refreshes the anchor grid through redrawPos. On OK it either hands
 * work for all frames to LoadBar or draws into EditAct's edit_view directly. Dismissing the popup
 * clears Global's opened_file.
 */
package com.evrazo.lets8bit.art;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Matrix;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

public class OpenBar {
	
	/**
	 * The open popup; the OK handler dismisses it through this field.
	 */
	public static  PopupWindow pw;
	/**
	 * Padding in pixels, read from Global on each create and reapplied after every background
	 * change.
	 */
	private static int button_padding;
	/**
	 * true selects stretch mode, false crop mode; kept static so the choice survives between
	 * popups.
	 */
	private static boolean stretch = true;
	/**
	 * true applies the image to all frames through LoadBar, false only to the current frame or a
	 * new one; also kept between popups.
	 */
	private static boolean all_frames;
	/**
	 * Nine anchor cells named pos_RC, where R is the row stored in pos_y and C the column stored
	 * in pos_x, each from 0 to 2.
	 */
	private static TextView pos_00,pos_01,pos_02,pos_10,pos_11,pos_12,pos_20,pos_21,pos_22;
		
	/**
	 * add chooses between putting the image into a new animation frame and replacing the current
	 * frame; the current activity must be an EditAct, since the OK handler casts it.
	 */
	public static void create(final boolean add){
		final Activity parent = Global.get().current;
		
		LayoutInflater inf = (LayoutInflater) parent.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		pw = new PopupWindow(inf.inflate(R.layout.open_bar, null, false),
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
		
	     final View container = pw.getContentView();
	     pw.setFocusable(true);
	     pw.setBackgroundDrawable(parent.getResources().getDrawable(Global.get().getTheme(1)));
	     pw.setAnimationStyle(R.style.AnimationPopup);
	     pw.showAtLocation(container, Gravity.CENTER, 0, 0);

	     button_padding = (int) Global.get().button_padding;
	     
	     final LinearLayout lay_pos = (LinearLayout) container.findViewById(R.id.lay_pos);
	     final LinearLayout lay_apply = (LinearLayout) container.findViewById(R.id.lay_apply);
	     
	     ((TextView)container.findViewById(R.id.text_title)).setTypeface(Global.get().font);
	     
	     final TextView text_warn = ((TextView)container.findViewById(R.id.text_warn));
	     text_warn.setTypeface(Global.get().font);
	     
	     final TextView text_stretch = ((TextView)container.findViewById(R.id.text_stretch));
	     text_stretch.setTypeface(Global.get().font);
	     final TextView text_crop = ((TextView)container.findViewById(R.id.text_crop));
	     text_crop.setTypeface(Global.get().font);
	     
	     ((TextView)container.findViewById(R.id.text_pos)).setTypeface(Global.get().font);
	     ((TextView)container.findViewById(R.id.text_name)).setTypeface(Global.get().font);
	     final TextView text_secname = ((TextView)container.findViewById(R.id.text_secname));
	     text_secname.setTypeface(Global.get().font);
	     // The second label's text follows all_frames and is toggled by tapping the label.
	     text_secname.setText(all_frames ? R.string.other_frames : R.string.new_frame);
	     
	     // The warning shows whenever the action reaches beyond replacing just the current frame:
	     // all frames, or a new frame.
	     text_warn.setVisibility(all_frames || add ? View.VISIBLE :View.GONE);
	     
	     final TextView text_ok = ((TextView)container.findViewById(R.id.text_ok)); 
	     pos_00 = ((TextView)container.findViewById(R.id.pos_00));
		 pos_01 = ((TextView)container.findViewById(R.id.pos_01));
		 pos_02 = ((TextView)container.findViewById(R.id.pos_02));
		 pos_10 = ((TextView)container.findViewById(R.id.pos_10));
		 pos_11 = ((TextView)container.findViewById(R.id.pos_11));
		 pos_12 = ((TextView)container.findViewById(R.id.pos_12));
		 pos_20 = ((TextView)container.findViewById(R.id.pos_20));
		 pos_21 = ((TextView)container.findViewById(R.id.pos_21));
		 pos_22 = ((TextView)container.findViewById(R.id.pos_22));
		 
		 text_ok.setTypeface(Global.get().font);
		 pos_00.setTypeface(Global.get().font);
		 pos_01.setTypeface(Global.get().font);
		 pos_02.setTypeface(Global.get().font);
		 pos_10.setTypeface(Global.get().font);
		 pos_11.setTypeface(Global.get().font);
		 pos_12.setTypeface(Global.get().font);
		 pos_20.setTypeface(Global.get().font);
		 pos_21.setTypeface(Global.get().font);
		 pos_22.setTypeface(Global.get().font);
		 
		 Global.get().setTextTheme(text_secname);
		 Global.get().setTextTheme(new TextView[]{text_stretch,text_crop,text_ok});
		 Global.get().setTextTheme(new TextView[]{pos_00,pos_01,pos_02,pos_10,pos_11,pos_12,pos_20,pos_21,pos_22});
		 
		 // Marks the stored anchor before first use; the pos_ fields must be assigned above for
		 // redrawPos to work.
		 redrawPos();	 
		 
		 // Restores the highlight from the remembered mode: the chosen button gets
		 // but_select_back, the other the theme background, and the anchor grid shows only in crop
		 // mode. Padding is set after each background change because a new background drawable can
		 // replace a view's padding.
		 if (stretch) {
			text_stretch.setBackgroundResource(R.drawable.but_select_back);
			text_stretch.setPadding(button_padding, button_padding, button_padding, button_padding);
			
			text_crop.setBackgroundResource(Global.get().getTheme(2));
			text_crop.setPadding(button_padding, button_padding, button_padding, button_padding);
				
			lay_pos.setVisibility(View.GONE);
		} else {
				text_stretch.setBackgroundResource(Global.get().getTheme(2));
				text_stretch.setPadding(button_padding, button_padding, button_padding, button_padding);
				
				text_crop.setBackgroundResource(R.drawable.but_select_back);
				text_crop.setPadding(button_padding, button_padding, button_padding, button_padding);
				
				lay_pos.setVisibility(View.VISIBLE);
			}
		 
		   // One listener serves all thirteen clickable views and dispatches on the view id.
		   View.OnClickListener click_listener = new View.OnClickListener() {
		 		@Override
		 		public void onClick(View v) {
		 			switch(v.getId()){
		 			case R.id.text_ok:
		 				// OK branches on stretch, then all_frames, then add, giving eight paths;
		 				// the four all-frames paths only start LoadBar with a code chosen for that
		 				// combination.
		 				if (stretch) { // STRETCH
		 					
		 					if (all_frames){ // FOR ALL FRAMES
		 						if (add) LoadBar.create(28);
		 						else LoadBar.create(26);
		 					} else { // FOR THIS FRAME
		 						// New frame: the current frame is saved, sel_anim takes the
		 						// current max_anims and max_anims grows by one, the image is drawn
		 						// and saved again, then the bitmap is reloaded into edit_view and
		 						// buildAnim is posted on mHandler after 400 ms.
		 						if (add) {
		 							((EditAct) parent).edit_view.checkSelection();
									((EditAct) parent).saveCurrentFrame();
		 						
									// NEW ANIM
									Global.get().sel_anim = Global.get().max_anims++;
					
									// FIT SIZE
									((EditAct) parent).edit_view.bitmap.eraseColor(Color.TRANSPARENT);
									// Scales the whole image to the frame size per axis; with a
									// 32x32 frame and a 128x64 image the factors are 0.25 and 0.5,
									// so the aspect ratio is not kept.
									Matrix matrix = new Matrix();
									matrix.setScale(((float) ((EditAct) parent).edit_view.image_width)/
											Global.get().opened_bitmap.getWidth(),
											((float) ((EditAct) parent).edit_view.image_height)/
											Global.get().opened_bitmap.getHeight());
									((EditAct) parent).edit_view.canvas.drawBitmap(Global.get().opened_bitmap,
											matrix, ((EditAct) parent).edit_view.bitmapPaint);
									
									// DRAW NEW FRAME
									((EditAct) parent).saveCurrentFrame();
									Global.get().not_modify_image = true;
									Global.get().resetZoom();
									// edit_view's bitmap becomes Global's loaded_bitmap before
									// loadBitmap reads it back into the view.
									Global.get().loaded_bitmap = ((EditAct) parent).edit_view.bitmap;
									((EditAct) parent).edit_view.loadBitmap();
									Global.get().btm_refresh = true;				
									((EditAct) parent).mHandler.postDelayed(((EditAct)parent).buildAnim, 400);
									
									Global.get().bitmap = null;
									
		 						} else { // THIS FRAME
		 							// saveUndo runs before the frame is erased and resaveUndo
		 							// after the image is drawn, so the undo pair brackets the
		 							// replacement.
		 							Global.get().saveUndo(((EditAct) parent).edit_view);
									
		 							((EditAct) parent).edit_view.bitmap.eraseColor(Color.TRANSPARENT);
									Matrix matrix = new Matrix();
									matrix.setScale(((float) ((EditAct) parent).edit_view.image_width)/
											Global.get().opened_bitmap.getWidth(),
											((float) ((EditAct) parent).edit_view.image_height)/
											Global.get().opened_bitmap.getHeight());
									((EditAct) parent).edit_view.canvas.drawBitmap(Global.get().opened_bitmap,
											matrix, ((EditAct) parent).edit_view.bitmapPaint);
									
									Global.get().resaveUndo(((EditAct) parent).edit_view);
									
									Global.get().bitmap = null;
		 						}
		 					}
		 					
		 				} else { // CROP
		 					
		 					if (all_frames){ // FOR ALL FRAMES
		 						if (add) LoadBar.create(29);
		 						else LoadBar.create(27);
		 					} else { // FOR THIS FRAME
		 						// Crop draws the image unscaled at an offset of pos/2 times the
		 						// free space on each axis; the float cast comes before the
		 						// division, so pos 1 gives one half. With a 64 wide frame and a 32
		 						// wide image, pos_x 0, 1 and 2 give x 0, 16 and 32; a wider image
		 						// gets a negative offset and its edges are clipped.
		 						if (add) {
		 							((EditAct) parent).edit_view.checkSelection();
									((EditAct) parent).saveCurrentFrame();
		 						
									// NEW ANIM
									Global.get().sel_anim = Global.get().max_anims++;
					
									// PLACE AT SELECTED POSITION
									((EditAct) parent).edit_view.bitmap.eraseColor(Color.TRANSPARENT);
									((EditAct) parent).edit_view.canvas.drawBitmap(Global.get().opened_bitmap,
											(float)Global.get().pos_x/2*(((EditAct) parent).edit_view.image_width-Global.get().opened_bitmap.getWidth()),
											(float)Global.get().pos_y/2*(((EditAct) parent).edit_view.image_height-Global.get().opened_bitmap.getHeight()),
													((EditAct) parent).edit_view.bitmapPaint);
									
									// DRAW NEW FRAME
									((EditAct) parent).saveCurrentFrame();
									Global.get().not_modify_image = true;
									Global.get().resetZoom();
									Global.get().loaded_bitmap = ((EditAct) parent).edit_view.bitmap;
									((EditAct) parent).edit_view.loadBitmap();
									Global.get().btm_refresh = true;				
									((EditAct) parent).mHandler.postDelayed(((EditAct)parent).buildAnim, 400);
									
									Global.get().bitmap = null;
									
		 						} else { // THIS FRAME
		 						
		 							// Same undo bracketing as in stretch mode, around the
		 							// positioned draw.
		 							Global.get().saveUndo(((EditAct) parent).edit_view);
									
		 							((EditAct) parent).edit_view.bitmap.eraseColor(Color.TRANSPARENT);
									((EditAct) parent).edit_view.canvas.drawBitmap(Global.get().opened_bitmap,
											(float)Global.get().pos_x/2*(((EditAct) parent).edit_view.image_width-Global.get().opened_bitmap.getWidth()),
											(float)Global.get().pos_y/2*(((EditAct) parent).edit_view.image_height-Global.get().opened_bitmap.getHeight()),
													((EditAct) parent).edit_view.bitmapPaint);
									
									Global.get().resaveUndo(((EditAct) parent).edit_view);
									
									Global.get().bitmap = null;
									
									// REDRAW
									((EditAct) parent).edit_view.normalizeScale();
									((EditAct) parent).edit_view.fastDraw();
									// After replacing the current frame in crop mode the view is
									// rescaled and redrawn, then a collection is requested once
									// Global's bitmap reference is dropped.
									System.gc();
		 						}
		 					}
		 				}
		 				// Every OK path ends here; dismissing also fires the listener that clears
		 				// opened_file.
		 				pw.dismiss();
		 				break;
		 				
		 			case R.id.text_secname:
		 				// Toggles between the single-frame and all-frames target, updating the
		 				// label and warning to match.
		 				all_frames = !all_frames;
		 				text_secname.setText(all_frames ? R.string.other_frames : R.string.new_frame);
		 				text_warn.setVisibility(all_frames || add ? View.VISIBLE :View.GONE);
		 				break;
		 			
		 			// Crop mode: the crop button is highlighted and the position grid becomes
		 			// visible.
		 			case R.id.text_crop:
		 				stretch = false;
		 				if (stretch) {
		 					text_stretch.setBackgroundResource(R.drawable.but_select_back);
		 					text_stretch.setPadding(button_padding, button_padding, button_padding, button_padding);
		 						
		 					text_crop.setBackgroundResource(Global.get().getTheme(2));
		 					text_crop.setPadding(button_padding, button_padding, button_padding, button_padding);
		 						
		 					lay_pos.setVisibility(View.GONE);
		 				} else {
		 					text_stretch.setBackgroundResource(Global.get().getTheme(2));
		 					text_stretch.setPadding(button_padding, button_padding, button_padding, button_padding);
		 						
		 					text_crop.setBackgroundResource(R.drawable.but_select_back);
		 					text_crop.setPadding(button_padding, button_padding, button_padding, button_padding);
		 						
		 					lay_pos.setVisibility(View.VISIBLE);
		 				}
		 				break;
		 				
		 			// Stretch mode: the stretch button is highlighted and the grid is hidden,
		 			// since the anchor is not used when stretching.
		 			case R.id.text_stretch:
		 				stretch = true;
		 				if (stretch) {
		 					text_stretch.setBackgroundResource(R.drawable.but_select_back);
		 					text_stretch.setPadding(button_padding, button_padding, button_padding, button_padding);
		 						
		 					text_crop.setBackgroundResource(Global.get().getTheme(2));
		 					text_crop.setPadding(button_padding, button_padding, button_padding, button_padding);
		 						
		 					lay_pos.setVisibility(View.GONE);
		 				} else {
		 					text_stretch.setBackgroundResource(Global.get().getTheme(2));
		 					text_stretch.setPadding(button_padding, button_padding, button_padding, button_padding);
		 						
		 					text_crop.setBackgroundResource(R.drawable.but_select_back);
		 					text_crop.setPadding(button_padding, button_padding, button_padding, button_padding);
		 						
		 					lay_pos.setVisibility(View.VISIBLE);
		 				}
		 				break;
		 				
		 			// Each cell stores its column in pos_x and its row in pos_y, then refreshes
		 			// the checkmarks; pos_12, for example, gives x 2 and y 1.
		 			case R.id.pos_00:
		 				Global.get().pos_x = 0;
		 				Global.get().pos_y = 0;
		 				redrawPos();
		 				break;
		 				
		 			case R.id.pos_01:
		 				Global.get().pos_x = 1;
		 				Global.get().pos_y = 0;
		 				redrawPos();
		 				break;
		 				
		 			case R.id.pos_02:
		 				Global.get().pos_x = 2;
		 				Global.get().pos_y = 0;
		 				redrawPos();
		 				break;
		 				
		 			case R.id.pos_10:
		 				Global.get().pos_x = 0;
		 				Global.get().pos_y = 1;
		 				redrawPos();
		 				break;
		 				
		 			case R.id.pos_11:
		 				Global.get().pos_x = 1;
		 				Global.get().pos_y = 1;
		 				redrawPos();
		 				break;
		 				
		 			case R.id.pos_12:
		 				Global.get().pos_x = 2;
		 				Global.get().pos_y = 1;
		 				redrawPos();
		 				break;
		 				
		 			case R.id.pos_20:
		 				Global.get().pos_x = 0;
		 				Global.get().pos_y = 2;
		 				redrawPos();
		 				break;
		 				
		 			case R.id.pos_21:
		 				Global.get().pos_x = 1;
		 				Global.get().pos_y = 2;
		 				redrawPos();
		 				break;
		 				
		 			case R.id.pos_22:
		 				Global.get().pos_x = 2;
		 				Global.get().pos_y = 2;
		 				redrawPos();
		 				break;		 				
		 			}
		 		}
		 	};
		 	
		 	// All buttons and cells share the one listener above.
		 	text_ok.setOnClickListener(click_listener);
		 	text_secname.setOnClickListener(click_listener);
		 	text_crop.setOnClickListener(click_listener);
		 	text_stretch.setOnClickListener(click_listener);
		 	
		 	pos_00.setOnClickListener(click_listener);
		 	pos_01.setOnClickListener(click_listener);
		 	pos_02.setOnClickListener(click_listener);
		 	pos_10.setOnClickListener(click_listener);
		 	pos_11.setOnClickListener(click_listener);
		 	pos_12.setOnClickListener(click_listener);
		 	pos_20.setOnClickListener(click_listener);
		 	pos_21.setOnClickListener(click_listener);
		 	pos_22.setOnClickListener(click_listener);
		 	
		 	// Runs on any dismissal, including the one after OK, so opened_file is cleared either
		 	// way.
		 	pw.setOnDismissListener(new PopupWindow.OnDismissListener() {
				
				@Override
				public void onDismiss() {
					Global.get().opened_file = null;
				}				
	     });
	}
	
	/**
	 * Shows ic_yes on the cell whose row and column match pos_y and pos_x and ic_no on the other
	 * eight, each passed through Global's getIconTheme. If the stored values lie outside 0 to 2,
	 * no cell is marked. The pos_ fields must already have been set by create.
	 */
	private static  void redrawPos(){
		Activity current = Global.get().current; 
		
		pos_00.setCompoundDrawablesWithIntrinsicBounds(Global.get().getIconTheme(
				Global.get().pos_x == 0 && Global.get().pos_y == 0 ? current.getResources().getDrawable(R.drawable.ic_yes) :
					                                                 current.getResources().getDrawable(R.drawable.ic_no)),
				                                                 null, null, null);
		
		pos_01.setCompoundDrawablesWithIntrinsicBounds(Global.get().getIconTheme(
				Global.get().pos_x == 1 && Global.get().pos_y == 0 ? current.getResources().getDrawable(R.drawable.ic_yes) :
					                                                 current.getResources().getDrawable(R.drawable.ic_no)),
				                                                 null, null, null);
		
		pos_02.setCompoundDrawablesWithIntrinsicBounds(Global.get().getIconTheme(
				Global.get().pos_x == 2 && Global.get().pos_y == 0 ? current.getResources().getDrawable(R.drawable.ic_yes) :
					                                                 current.getResources().getDrawable(R.drawable.ic_no)),
				                                                 null, null, null);
		
		pos_10.setCompoundDrawablesWithIntrinsicBounds(Global.get().getIconTheme(
				Global.get().pos_x == 0 && Global.get().pos_y == 1 ? current.getResources().getDrawable(R.drawable.ic_yes) :
					                                                 current.getResources().getDrawable(R.drawable.ic_no)),
				                                                 null, null, null);
		
		pos_11.setCompoundDrawablesWithIntrinsicBounds(Global.get().getIconTheme(
				Global.get().pos_x == 1 && Global.get().pos_y == 1 ? current.getResources().getDrawable(R.drawable.ic_yes) :
					                                                 current.getResources().getDrawable(R.drawable.ic_no)),
				                                                 null, null, null);
		
		pos_12.setCompoundDrawablesWithIntrinsicBounds(Global.get().getIconTheme(
				Global.get().pos_x == 2 && Global.get().pos_y == 1 ? current.getResources().getDrawable(R.drawable.ic_yes) :
					                                                 current.getResources().getDrawable(R.drawable.ic_no)),
				                                                 null, null, null);
		
		pos_20.setCompoundDrawablesWithIntrinsicBounds(Global.get().getIconTheme(
				Global.get().pos_x == 0 && Global.get().pos_y == 2 ? current.getResources().getDrawable(R.drawable.ic_yes) :
					                                                 current.getResources().getDrawable(R.drawable.ic_no)),
				                                                 null, null, null);
		
		pos_21.setCompoundDrawablesWithIntrinsicBounds(Global.get().getIconTheme(
				Global.get().pos_x == 1 && Global.get().pos_y == 2 ? current.getResources().getDrawable(R.drawable.ic_yes) :
					                                                 current.getResources().getDrawable(R.drawable.ic_no)),
				                                                 null, null, null);
		
		pos_22.setCompoundDrawablesWithIntrinsicBounds(Global.get().getIconTheme(
				Global.get().pos_x == 2 && Global.get().pos_y == 2 ? current.getResources().getDrawable(R.drawable.ic_yes) :
					                                                 current.getResources().getDrawable(R.drawable.ic_no)),
				                                                 null, null, null);
	}
}
