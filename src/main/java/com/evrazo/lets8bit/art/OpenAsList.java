/*
 * Shows a centered, dimmed menu of ways to open or import an image, and acts on clicks only when
 * the current activity's local class name is EditAct. Each option either starts the work directly,
 * opens a LoadBar with an operation code, or shows an InfoBar confirmation when not_modify_image
 * is false. Every option dismisses the menu after acting, and the dismiss listener then resets
 * Global.opened_show to false.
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

public class OpenAsList {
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
        pw = new PopupWindow(inflater.inflate(R.layout.open_as_list, null, false), LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
        View v = pw.getContentView();
        pw.setFocusable(true);
        pw.setBackgroundDrawable(parent.getResources().getDrawable(Global.get().getTheme(1)));
        pw.setAnimationStyle(R.style.AnimationPopup);
        pw.showAtLocation(v, Gravity.CENTER, 0, 0);
        pw.update( 0, 0, pw.getWidth(), pw.getHeight());
        View container = pw.getContentView().getRootView();
        if(container != null) {
            WindowManager wm = (WindowManager)parent.getSystemService(Context.WINDOW_SERVICE);
            WindowManager.LayoutParams p = (WindowManager.LayoutParams)container.getLayoutParams();
            // Adds the dim flag to the window flags; DIM is the dim strength.
            p.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            p.dimAmount = Global.get().DIM;
            if (wm != null) wm.updateViewLayout(container, p);
        }
	   
	  TextView title = (TextView) v.findViewById(R.id.text_title);
	  title.setTypeface(Global.get().font);
	   
	  View.OnClickListener ocl = new View.OnClickListener(){
           @Override
           public void onClick(View vi) {
        	   // getLocalClassName gives the class name relative to the app package; in any other
        	   // activity a tap does nothing and the menu stays open.
        	   if (parent.getLocalClassName().equals("EditAct")){
                   switch (vi.getId()){
                   case R.id.text_add2:
      	    			   // Strict less-than: once max_anims equals MAX_ANIMS, error_26 is shown
      	    			   // with the limit filled in and OpenSpriteBar is not opened.
      	    			   if (Global.get().max_anims < ((EditAct) parent).MAX_ANIMS) OpenSpriteBar.create(true);
      	    			   else InfoBar.create(String.format(parent.getString(R.string.error_26), String.valueOf(((EditAct) parent).MAX_ANIMS)), 0);
      	    		   pw.dismiss();
                       break;
                   case R.id.text_new: 
	   	    			// An unmodified image opens at once through LoadBar.create(6); otherwise
	   	    			// the user is asked to confirm, with code 42.
	   	    			if (Global.get().not_modify_image) LoadBar.create(6);
	   	           		else InfoBar.create(R.string.confirm_open_image, 42);
	   	           		pw.dismiss();
                       break;
                   case R.id.text_selection:
	   	    			// The bitmap is cleared and the opened file copied into bufFile before
	   	    			// LoadBar.create(18) starts.
	   	    			Global.get().opened_bitmap = null;
	   	    			Global.get().bufFile = Global.get().opened_file;
	   	    			LoadBar.create(18);
	   	           		pw.dismiss();
                       break;
                   case R.id.text_go:
	   	    			// Unmodified: the temp project is cleared and the sprite loaded directly;
	   	    			// modified: a confirmation with code 7 is shown instead.
	   	    			if (Global.get().not_modify_image){
	   	    				Global.get().clearTempProject();
	   	    				Global.get().loadSprite();
		   	    		} else InfoBar.create(R.string.confirm_open_image, 7);
	   	    		  	pw.dismiss();
                       break;
                   case R.id.text_reference:
       	    			LoadBar.create(62);
	   	    			pw.dismiss();
                       break;
                   }
        	   }
           }
        };
        
        TextView add2 = (TextView) v.findViewById(R.id.text_add2);
        add2.setTypeface(Global.get().font);
        add2.setOnClickListener(ocl);
        
       	TextView selection = (TextView) v.findViewById(R.id.text_selection);
       	selection.setTypeface(Global.get().font);
       	selection.setOnClickListener(ocl);
	   
      	TextView tnew = (TextView) v.findViewById(R.id.text_new);
      	tnew.setTypeface(Global.get().font);
      	tnew.setOnClickListener(ocl);
      	
      	TextView tgo = (TextView) v.findViewById(R.id.text_go);
      	tgo.setTypeface(Global.get().font);
      	tgo.setOnClickListener(ocl);
      	
      	TextView treference = (TextView) v.findViewById(R.id.text_reference);
      	treference.setTypeface(Global.get().font);
      	treference.setOnClickListener(ocl);
	   
        Global.get().setTextTheme(add2,selection, tnew, tgo, treference);

        // onDismiss runs however the menu closes, including the handler's own dismiss calls, so
        // opened_show is always reset.
        pw.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				Global.get().opened_show = false;
			}});

	}
}
