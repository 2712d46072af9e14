/*
 * Shows a modal, centered popup inflated from load_bar over the activity held in Global. It gives
 * the popup's frame the theme background, its text the app font and its image the shared rotate
 * animation; close dismisses that same static popup.
 */
package com.evrazo.lets8bit.art;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

public class FakeLoadBar {

	/**
	 * Holds the popup made by the last create call, which close dismisses.
	 */
	public static PopupWindow pw;
	
	public static  void create(){     
		
		LayoutInflater inf = (LayoutInflater) Global.get().current.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		pw = new PopupWindow(inf.inflate(R.layout.load_bar, null, false),
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
		
	    View container = pw.getContentView();
		
	     ((LinearLayout)pw.getContentView().findViewById(R.id.frame)).setBackgroundResource(Global.get().getTheme(1));
	     		
	     // If showing or styling throws, the popup is dismissed rather than left half set up.
	     try{
	    	 pw.showAtLocation(container, Gravity.CENTER, 0, 0);
	    	 ((TextView)container.findViewById(R.id.text_load)).setTypeface(Global.get().font);
	    	 
	    	 ImageView ava = (ImageView) container.findViewById(R.id.progress_bar);
	    	 ava.setAnimation(Global.get().rotate);
	     } catch(Exception ex){
	    	 pw.dismiss();
	     }		 
	}
	
	/**
	 * Relies on create having assigned pw first.
	 */
	public static void close(){
		pw.dismiss();
	}
}
