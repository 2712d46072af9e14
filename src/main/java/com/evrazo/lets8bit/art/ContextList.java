/*
 * Shows a centred, dimmed popup menu of actions for the file or folder last clicked in the
 * explorer activity. create builds a new popup on each call and stores it in the static pw, where
 * both the reopen guard and the click listener can reach it. A second call while the menu is
 * already showing over the current activity returns early. Which items are visible depends on
 * whether clickedFile is a directory. Every item's click hands its work to the explorer or to
 * another bar, then dismisses the popup.
 */
package com.evrazo.lets8bit.art;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

public class ContextList{
	/**
	 * Last popup built by create; the reopen guard reads it and the click handler dismisses it.
	 */
	public static PopupWindow pw;
	
	/**
	 * parent must be an ExplorerAct with clickedFile set, because it is cast and read below
	 * without checks.
	 */
	static public void create(final Activity parent) {	
		// The guard compares the popup's context with the activity Global records as current, not
		// with parent, so a showing menu belongs to parent only when the two are the same.
		if(pw!=null && pw.isShowing() && pw.getContentView().getContext().equals(Global.get().current))
			return;

		
		LayoutInflater inflater = (LayoutInflater) parent.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.context_list, null, false);

		pw = new PopupWindow(
				view,
				LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT,
				true);
		view = pw.getContentView(); 		
		pw.setFocusable(true);
		pw.setBackgroundDrawable(parent.getResources().getDrawable(Global.get().getTheme(1)));

		pw.setAnimationStyle(R.style.AnimationPopup);
		pw.showAtLocation(view, Gravity.CENTER, 0, 0);

		pw.update(0, 0, pw.getWidth(), pw.getHeight());

		// This runs after showAtLocation, so the root view is the popup's window view, whose
		// layout params can be cast to WindowManager.LayoutParams and changed.
		View root = pw.getContentView().getRootView();
		if(root!=null) {
			WindowManager wm = (WindowManager)parent.getSystemService(Context.WINDOW_SERVICE);
			WindowManager.LayoutParams p = (WindowManager.LayoutParams)root.getLayoutParams();
			// Dim-behind is added to the existing flags; the dim takes effect only after
			// updateViewLayout.
			p.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
			p.dimAmount=Global.get().DIM;
			if(wm != null)
				wm.updateViewLayout(root, p);
		}
		
		final TextView text_title = (TextView)view.findViewById(R.id.text_title);
		text_title.setTypeface(((ExplorerAct) parent).font);
				
		// One listener serves every item and dispatches on the clicked view's id; each branch
		// closes the menu after starting its action.
		OnClickListener action = new OnClickListener() {
			@Override
			public void onClick(View view) {
				switch(view.getId())
				{
				case R.id.text_pick:
					((ExplorerAct) parent).pickFile(((ExplorerAct) parent).clickedFile);
					pw.dismiss();
					break;
				case R.id.text_rename:
					RenameBar.create(parent);
					pw.dismiss();
					break;
				case R.id.text_delete:		
					// Deleting a file and deleting a folder both open an InfoBar, with different
					// message strings and codes (12 here, 33 for folders).
					InfoBar.create(R.string.ask_delete_file, 12, parent); 
					pw.dismiss();
					break;
				case R.id.text_folder:		
					((ExplorerAct) parent).browseTo(((ExplorerAct) parent).clickedFile);
					pw.dismiss();
					break;
				case R.id.text_delete_folder:		
					InfoBar.create(R.string.ask_delete_folder, 33, parent); 
					pw.dismiss();
					break;					
				}
			}
		};
	
		
		final TextView text_pick = (TextView)view.findViewById(R.id.text_pick);
		final TextView text_rename = (TextView)view.findViewById(R.id.text_rename);
		final TextView text_delete = (TextView)view.findViewById(R.id.text_delete);
		final TextView text_folder = (TextView)view.findViewById(R.id.text_folder);
		final TextView text_delete_folder = (TextView)view.findViewById(R.id.text_delete_folder);
	
		
		Global.get().setTextTheme(text_title);
		Global.get().setTextTheme(new TextView[]{text_pick, text_rename, text_delete, text_folder, text_delete_folder});
		
		final ExplorerAct act = (ExplorerAct)parent;

		// Files get pick, rename and delete; folders get open and delete-folder. Hidden items
		// never receive the listener, so their ids never reach the switch.
		if(!act.clickedFile.isDirectory()) { // File clicked
			text_folder.setVisibility(View.GONE);
			
			text_pick.setTypeface(act.font);
			text_pick.setOnClickListener(action);		
			
			text_rename.setTypeface(act.font);
			text_rename.setOnClickListener(action);
			
			text_delete.setTypeface(act.font);
			text_delete.setOnClickListener(action);
			
			text_delete_folder.setVisibility(View.GONE);		
		} else { // Folder clicked
			text_pick.setVisibility(View.GONE);
			text_rename.setVisibility(View.GONE);
			text_delete.setVisibility(View.GONE);
			
			text_folder.setTypeface(act.font);
			text_folder.setOnClickListener(action);
			
			text_delete_folder.setTypeface(act.font);
			text_delete_folder.setOnClickListener(action);
			 
			// When the clicked folder's full path string equals TEMP_DIR, an extra InfoBar with
			// code 0 is shown while the menu stays open.
			if(act.clickedFile.toString().equals(Global.get().TEMP_DIR))
				InfoBar.create(R.string.temp_folder_info, 0, parent);
		}
	
	}
}
