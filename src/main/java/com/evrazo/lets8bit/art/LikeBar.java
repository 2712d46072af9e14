/*
 * Shows a centered, dimmed rating prompt over the activity held in Global.current, inflated fresh
 * from like_bar each time unless one is already showing there. The ok, next and no buttons each
 * write a value into Global.app_start_count, save it under the "app_start_count" key in mSettings,
 * and close the popup; ok also opens the app's store page first. The static pw field links create
 * to the click handler, which always dismisses whatever popup pw holds at click time.
 */
package com.evrazo.lets8bit.art;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

public class LikeBar {
     /**
      * Most recently created popup; read by the early-return guard in create and by the click
      * handler to close itself.
      */
     public static PopupWindow pw = null;
     
	public static void create(){
          // Returns when a popup is already visible on the current activity, so repeated calls
          // don't stack popups; a popup showing on some other activity is not dismissed here, only
          // replaced in pw.
          if (pw != null && pw.isShowing() && pw.getContentView().getContext().equals(Global.get().current)) return;
          final Activity parent = Global.get().current;
          Typeface font = Global.get().font;
          LayoutInflater inflater = (LayoutInflater) 
                  parent.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
          // The final true makes the popup focusable, so it takes touch and key input while the
          // dim covers the activity.
          pw = new PopupWindow(inflater.inflate(R.layout.like_bar, null, false), LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
          View v = pw.getContentView();
          ((LinearLayout)pw.getContentView().findViewById(R.id.frame)).setBackgroundResource(Global.get().getTheme(1));
          pw.setAnimationStyle(R.style.AnimationPopup);
          pw.showAtLocation(v, Gravity.CENTER, 0, 0);
          pw.update( 0, 0, pw.getWidth(), pw.getHeight());
        // Runs after showAtLocation, so the root view belongs to the shown popup window and its
        // layout params can be cast to WindowManager params and re-applied through
        // updateViewLayout.
        View container = pw.getContentView().getRootView();
        if(container != null) {
            WindowManager wm = (WindowManager)parent.getSystemService(Context.WINDOW_SERVICE);
            WindowManager.LayoutParams p = (WindowManager.LayoutParams)container.getLayoutParams();
            // Adds FLAG_DIM_BEHIND to the existing window flags;
            // DIM dims the activity behind by 70%.
            p.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            p.dimAmount = Global.get().DIM;
            if (wm != null) wm.updateViewLayout(container, p);
        }
        // Any exception while wiring the views dismisses the popup and clears pw, so the next
        // create builds a fresh one instead of hitting the early return.
        try {
          View.OnClickListener ocl = new View.OnClickListener(){
               @Override
               public void onClick(View vi) {
                    switch (vi.getId()){
                    case R.id.text_no: 
                         // The new count is set in memory and in settings together; commit writes
                         // synchronously before the popup is dismissed.
                         Global.get().app_start_count = -10;
                         SharedPreferences.Editor editor = Global.get().mSettings.edit();
                         editor.putInt("app_start_count", Global.get().app_start_count);
                         editor.commit();
                         pw.dismiss();
                         break;
                    case R.id.text_ok:
						// Tries the market URI first; if no installed app handles it,
						// startActivity throws ActivityNotFoundException and the https store page
						// opens in whatever handles web links.
						try {
							parent.startActivity( new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.evrazo.lets8bit.art")));
						} catch (ActivityNotFoundException anfe) {
							parent.startActivity( new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.evrazo.lets8bit.art")));
						}
                         Global.get().app_start_count = -10;
                         SharedPreferences.Editor editor2 = Global.get().mSettings.edit();
                         editor2.putInt("app_start_count", Global.get().app_start_count);
                         editor2.commit();
                         pw.dismiss();
                         break;
                    case R.id.text_buy: 
						try {
							parent.startActivity( new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.evrazo.lets8bit.art")));
						} catch (ActivityNotFoundException anfe) {
							parent.startActivity( new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.evrazo.lets8bit.art")));
						}
                         Global.get().app_start_count = -10;
                         SharedPreferences.Editor editor4 = Global.get().mSettings.edit();
                         editor4.putInt("app_start_count", Global.get().app_start_count);
                         // Unlike the other cases this uses apply, which saves in the background
                         // rather than blocking the click.
                         editor4.apply();
                         pw.dismiss();
                         break;
                    case R.id.text_next: 
                         // Stores 10, where no, ok and buy store -10.
                         Global.get().app_start_count = 10;
                         SharedPreferences.Editor editor3 = Global.get().mSettings.edit();
                         editor3.putInt("app_start_count", Global.get().app_start_count);
                         editor3.commit();
                         pw.dismiss();
                         break;
                    case R.id.text_get:
                    	// Hands off to FeaturesBar with the "pro" argument, then closes this
                    	// popup.
                    	FeaturesBar.create("pro");
                    	pw.dismiss();
                    	break;
                    }
               }
          };
          
 		  TextView title = (TextView) v.findViewById(R.id.text_title);
 		  title.setTypeface(font);
              
 		 TextView tv = (TextView) v.findViewById(R.id.text_info);
 		 tv.setTypeface(font);
 		
 		TextView tb = (TextView) v.findViewById(R.id.text_buy);
 		tb.setTypeface(font);
 		// text_buy and text_get are hidden and get no listener here, so only ok, next and no reach
 		// the handler.
 		tb.setVisibility(View.GONE);
 		
 		TextView tget = (TextView) v.findViewById(R.id.text_get);
		tget.setTypeface(font);
		tget.setVisibility(View.GONE);
 		
 		TextView tok = (TextView) v.findViewById(R.id.text_ok);
        tok.setTypeface(font);
        tok.setOnClickListener(ocl);
 		
        TextView tn = (TextView) v.findViewById(R.id.text_next);
        tn.setTypeface(font);
        tn.setOnClickListener(ocl);
        
        TextView tno = (TextView) v.findViewById(R.id.text_no);
        tno.setTypeface(font);
        tno.setOnClickListener(ocl);
 		
 		// The title keeps only the font; the info text and the visible buttons also get the
 		// theme's text styling.
 		Global.get().setTextTheme(tv);
 		Global.get().setTextTheme(tb, tok,tn,tno);
          } catch (Exception e) { if (pw != null && pw.isShowing()) pw.dismiss(); pw = null; }
     }
}
