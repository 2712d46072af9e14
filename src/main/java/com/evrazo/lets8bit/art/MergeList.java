/*
 * Shows a centered, dimmed menu for merging layers in the editor, and assumes Global.current is an
 * EditAct. Each option writes a mode code to Global.argument (all 0, top 1, up 2, down 3, bottom
 * 4), then either calls EditAct.mergeLayers at once or, when every frame is involved and
 * isNotHardOperation is false, calls LoadBar.create(57) instead. A toggle row flips
 * Global.conf_all_frames and its yes/no icon without closing the menu. Options that would go past
 * the top or bottom layer are refused by the handler, which leaves the menu open.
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

public class MergeList {
     /**
      * Most recently created menu; used by the early-return guard and by the handler to dismiss
      * itself.
      */
     public static PopupWindow pw = null;
     
	public static void create(){
        // Returns when a menu is already showing on the current activity, so repeated taps don't
        // open a second one.
        if (pw != null && pw.isShowing() && pw.getContentView().getContext().equals(Global.get().current)) return;
        final Activity parent = Global.get().current;
        LayoutInflater inflater = (LayoutInflater) 
                parent.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        pw = new PopupWindow(inflater.inflate(R.layout.merge_list, null, false), LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
        View v = pw.getContentView();
        pw.setFocusable(true);
        pw.setBackgroundDrawable(parent.getResources().getDrawable(Global.get().getTheme(1)));
        pw.setAnimationStyle(R.style.AnimationPopup);
        pw.showAtLocation(v, Gravity.CENTER, 0, 0);
        pw.update( 0, 0, pw.getWidth(), pw.getHeight());
        // Dimming is applied after showAtLocation, so the root view is the shown popup window with
        // WindowManager layout params.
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
	   
	  final TextView text_all2 = (TextView) v.findViewById(R.id.text_all2);
	  // With at most one animation frame the toggle is hidden but still gets its listener below,
	  // and conf_all_frames keeps whatever value it already had.
	  if (Global.get().max_anims <= 1) text_all2.setVisibility(View.GONE);
      else{
		  text_all2.setTypeface(Global.get().font);
		  text_all2.setCompoundDrawablesWithIntrinsicBounds(null, null, Global.get().getIconTheme((Global.get().conf_all_frames)?parent.getResources().getDrawable(R.drawable.ic_yes):parent.getResources().getDrawable(R.drawable.ic_no)), null);
      }
	  text_all2.setOnClickListener(new View.OnClickListener() {
          public void onClick(View v) {
              // Flips the shared flag and redraws the icon in place; the menu stays open so a
              // merge option can be picked next.
              Global.get().conf_all_frames = !Global.get().conf_all_frames;
              text_all2.setCompoundDrawablesWithIntrinsicBounds(null, null, Global.get().getIconTheme((Global.get().conf_all_frames)?parent.getResources().getDrawable(R.drawable.ic_yes):parent.getResources().getDrawable(R.drawable.ic_no)), null);
          }});
	   
	  View.OnClickListener ocl = new View.OnClickListener(){
           @Override
           public void onClick(View vi) {
                switch (vi.getId()){
                case R.id.text_all:
                	 Global.get().argument = 0;
					 // The direct path runs when the operation is not hard or only the current
					 // frame is involved; the second argument is !conf_all_frames. Example: flag
					 // off gives mergeLayers(0, true); flag on with isNotHardOperation false goes
					 // to LoadBar.create(57).
					 if (((EditAct) parent).isNotHardOperation() || !Global.get().conf_all_frames) ((EditAct) parent).mergeLayers(Global.get().argument, !Global.get().conf_all_frames);
					 else LoadBar.create(57); 		 
            		 pw.dismiss();
                     break;
                case R.id.text_top:
                	// sel_layer equal to max_layers - 1 means the top layer is selected: with 4
                	// layers and sel_layer 3, top and up break out here and the menu stays open.
                	if (Global.get().sel_layer == Global.get().max_layers - 1) break;
                	Global.get().argument = 1;
               		if (((EditAct) parent).isNotHardOperation() || !Global.get().conf_all_frames) ((EditAct) parent).mergeLayers(Global.get().argument, !Global.get().conf_all_frames);
            		else LoadBar.create(57);  		
               		pw.dismiss();
                    break;
                case R.id.text_up:
                	if (Global.get().sel_layer == Global.get().max_layers - 1) break;
                	Global.get().argument = 2;
               		if (((EditAct) parent).isNotHardOperation() || !Global.get().conf_all_frames) ((EditAct) parent).mergeLayers(Global.get().argument, !Global.get().conf_all_frames);
            		else LoadBar.create(57);  		
             		pw.dismiss();
                    break;
                case R.id.text_down:
                	// Layer index 0 is the bottom, so down and bottom do nothing there.
                	if (Global.get().sel_layer == 0) break;
                	Global.get().argument = 3;
               		if (((EditAct) parent).isNotHardOperation() || !Global.get().conf_all_frames) ((EditAct) parent).mergeLayers(Global.get().argument, !Global.get().conf_all_frames);
            		else LoadBar.create(57);
              		pw.dismiss();
                    break;
                case R.id.text_bottom:
                	if (Global.get().sel_layer == 0) break;
                	Global.get().argument = 4;
                	if (((EditAct) parent).isNotHardOperation() || !Global.get().conf_all_frames) ((EditAct) parent).mergeLayers(Global.get().argument, !Global.get().conf_all_frames);
           		 	else LoadBar.create(57);
             		pw.dismiss();
                    break;
                }
           }
        };
	  TextView tall = (TextView) v.findViewById(R.id.text_all);
	  tall.setTypeface(Global.get().font);
	  TextView ttop = (TextView) v.findViewById(R.id.text_top);
	  ttop.setTypeface(Global.get().font);
      TextView tup = (TextView) v.findViewById(R.id.text_up);
      tup.setTypeface(Global.get().font);
      TextView tdown = (TextView) v.findViewById(R.id.text_down);
      tdown.setTypeface(Global.get().font);
      TextView tbottom = (TextView) v.findViewById(R.id.text_bottom);
      tbottom.setTypeface(Global.get().font);
      
	  // Disables the options that would move past the stack edges for the selected layer.
	  if (Global.get().sel_layer == Global.get().max_layers - 1){
		  ttop.setClickable(false);
		  tup.setClickable(false);
	  }
	
	  if (Global.get().sel_layer == 0){
	  	  tdown.setClickable(false);
	  	  tbottom.setClickable(false);
	  }
	  
	  Global.get().setTextTheme(text_all2, tall, ttop, tup, tdown, tbottom);
		  
	  // setOnClickListener makes a view clickable again, so the sel_layer checks inside the
	  // handler are what block the edge options.
	  tall.setOnClickListener(ocl);
	  ttop.setOnClickListener(ocl);
	  tup.setOnClickListener(ocl);
      tdown.setOnClickListener(ocl);
      tbottom.setOnClickListener(ocl);
		  
	}
}
