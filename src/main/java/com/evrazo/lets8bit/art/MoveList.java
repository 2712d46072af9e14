/*
 * Shows a centered, dimmed menu for moving the selected layer within the stack, and assumes
 * Global.current is an EditAct. Each option writes a direction code to Global.argument (top 0, up
 * 1, down 2, bottom 3). When conf_all_frames is off and there is at most one animation frame, the
 * move runs at once: the frame is saved, the layer moved, sel_layer updated to follow it, then
 * layers and sample reloaded. Otherwise the move is passed to LoadBar.create(56). The text_all
 * toggle shares the same listener and leaves the menu open.
 */
package com.evrazo.lets8bit.art;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

public class MoveList {
     /**
      * Most recently created menu; used by the guard in create and by the handler to dismiss
      * itself.
      */
     public static PopupWindow pw = null;
     
	public static void create(){
        // Returns early when a menu is already showing on the current activity.
        if (pw != null && pw.isShowing() && pw.getContentView().getContext().equals(Global.get().current)) return;
        final Activity parent = Global.get().current;
        LayoutInflater inflater = (LayoutInflater) 
                parent.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        pw = new PopupWindow(inflater.inflate(R.layout.move_list, null, false), LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
        View v = pw.getContentView();
        pw.setFocusable(true);
        pw.setBackgroundDrawable(parent.getResources().getDrawable(Global.get().getTheme(1)));
        pw.setAnimationStyle(R.style.AnimationPopup);
        pw.showAtLocation(v, Gravity.CENTER, 0, 0);
        pw.update( 0, 0, pw.getWidth(), pw.getHeight());
        // Runs after showAtLocation so the root view belongs to the shown popup and its params are
        // WindowManager params.
        View container = pw.getContentView().getRootView();
        if(container != null) {
            WindowManager wm = (WindowManager)parent.getSystemService(Context.WINDOW_SERVICE);
            WindowManager.LayoutParams p = (WindowManager.LayoutParams)container.getLayoutParams();
            // Adds the dim flag to the window flags; 0.7 is the dim strength.
            p.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            p.dimAmount = Global.get().DIM;
            if (wm != null) wm.updateViewLayout(container, p);
        }
	   
	  TextView title = (TextView) v.findViewById(R.id.text_title);
	  title.setTypeface(Global.get().font);
	   
	  final TextView text_all = (TextView) v.findViewById(R.id.text_all);
	  // Hidden when there is at most one animation frame, but the shared listener is still
	  // attached to it further down.
	  if (Global.get().max_anims <= 1) text_all.setVisibility(View.GONE);
      else{
    	  text_all.setTypeface(Global.get().font);
    	  text_all.setCompoundDrawablesWithIntrinsicBounds(null, null, Global.get().getIconTheme((Global.get().conf_all_frames)?parent.getResources().getDrawable(R.drawable.ic_yes):parent.getResources().getDrawable(R.drawable.ic_no)), null);
      }
	   
	  View.OnClickListener ocl = new View.OnClickListener(){
           @Override
           public void onClick(View vi) {
                switch (vi.getId()){
                case R.id.text_top:
                	// Top and up are refused for the highest index; the menu then stays open.
                	if (Global.get().sel_layer == Global.get().max_layers - 1) break;
                	Global.get().argument = 0;
            		// The immediate path needs both conditions: with max_anims 3 the move always
            		// goes through LoadBar.create(56), even with the flag off.
            		if (!Global.get().conf_all_frames && Global.get().max_anims <= 1){
            			((EditAct) parent).saveCurrentFrame();
                   	 	((EditAct) parent).moveLayer(Global.get().argument, Global.get().sel_anim);
                   	 	// Keeps the selection on the moved layer, now at the top index; loadLayers
                   	 	// and refreshSample run after this so they see the new selection.
                   	 	Global.get().sel_layer = Global.get().max_layers - 1;
                   	 	((EditAct) parent).loadLayers();
                   	 	((EditAct) parent).refreshSample();
            		} else LoadBar.create(56);
                	pw.dismiss();
                    break;
                case R.id.text_up:
                	if (Global.get().sel_layer == Global.get().max_layers - 1) break;
                	Global.get().argument = 1;
            		if (!Global.get().conf_all_frames && Global.get().max_anims <= 1){
            			((EditAct) parent).saveCurrentFrame();
                			((EditAct) parent).moveLayer(Global.get().argument, Global.get().sel_anim);
                			// The moved layer is now one index higher, so the selection follows
                			// it.
                			Global.get().sel_layer++;
                        	((EditAct) parent).loadLayers();
                        	((EditAct) parent).refreshSample();
            		} else LoadBar.create(56);
                	pw.dismiss();
                    break;
                case R.id.text_down:
                	if (Global.get().sel_layer == 0) break;
                	Global.get().argument = 2;
                	if (!Global.get().conf_all_frames && Global.get().max_anims <= 1){
                		((EditAct) parent).saveCurrentFrame();
           		 		((EditAct) parent).moveLayer(Global.get().argument, Global.get().sel_anim);
           		 		// The moved layer is now one index lower, so the selection follows it.
           		 		Global.get().sel_layer--;
           		 		((EditAct) parent).loadLayers();
           		 		((EditAct) parent).refreshSample();
                	} else LoadBar.create(56);
            		pw.dismiss();
                    break;
                case R.id.text_bottom:
                	// Unlike the other cases, argument is written before the edge check, so
                	// tapping bottom on layer 0 still sets it to 3.
                	Global.get().argument = 3;
                	if (Global.get().sel_layer == 0) break;
                	if (!Global.get().conf_all_frames && Global.get().max_anims <= 1){
                		((EditAct) parent).saveCurrentFrame();
            		 	((EditAct) parent).moveLayer(Global.get().argument, Global.get().sel_anim);
            		 	// The bottom layer is index 0, so the selection follows the moved layer
            		 	// there.
            		 	Global.get().sel_layer = 0;
            		 	((EditAct) parent).loadLayers();
            		 	((EditAct) parent).refreshSample();
                	} else LoadBar.create(56);
                	pw.dismiss();
                    break;
                case R.id.text_all:
                	 // Flips the flag that decides between the immediate path and LoadBar, and
                	 // redraws the yes/no icon without closing the menu.
                	 Global.get().conf_all_frames = !Global.get().conf_all_frames;
                     text_all.setCompoundDrawablesWithIntrinsicBounds(null, null, Global.get().getIconTheme((Global.get().conf_all_frames)?parent.getResources().getDrawable(R.drawable.ic_yes):parent.getResources().getDrawable(R.drawable.ic_no)), null);
                    break;
                }
           }
        };
	  text_all.setOnClickListener(ocl);
	   
	  TextView ttop = (TextView) v.findViewById(R.id.text_top);
	  ttop.setTypeface(Global.get().font);
      TextView tup = (TextView) v.findViewById(R.id.text_up);
      tup.setTypeface(Global.get().font);
      TextView tdown = (TextView) v.findViewById(R.id.text_down);
      tdown.setTypeface(Global.get().font);
      TextView tbottom = (TextView) v.findViewById(R.id.text_bottom);
      tbottom.setTypeface(Global.get().font);
      // Disables the options that would go past the stack edges for the selected layer.
      if (Global.get().sel_layer == Global.get().max_layers - 1){
    	  ttop.setClickable(false);
    	  tup.setClickable(false);
      }
      if (Global.get().sel_layer == 0){
      	  tdown.setClickable(false);
      	  tbottom.setClickable(false);
      }
      Global.get().setTextTheme(text_all, ttop, tup, tdown, tbottom);
		  
      // Attaching a click listener makes a view clickable again, so the edge checks inside the
      // handler are what stop these options.
      ttop.setOnClickListener(ocl);
      tup.setOnClickListener(ocl);
      tdown.setOnClickListener(ocl);
      tbottom.setOnClickListener(ocl);
		  
	}
}
