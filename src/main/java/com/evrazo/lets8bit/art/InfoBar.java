/*
 * Shows a modal, themed popup with a title message and handles its buttons. The integer question
 * code picks the button layout, the labels, the optional toggle line and what each click does. A
 * question of 0 or less gives a single OK button, and a positive question gives a confirm/cancel
 * pair. Click handling branches first on the tapped view and then on the question, and calls into
 * Global, LoadBar, other bars and the parent activity. Two static fields carry state from the
 * click listener to the dismiss listener, and both are shared by every popup this class shows. The
 * popup is put on screen before its text and listeners are set, so a failed show returns early and
 * nothing else is set up.
 */
package com.evrazo.lets8bit.art;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

public class InfoBar {
    /**
     * Toggle state used only by question -1. It is set to false when that dialog opens and flipped
     * by taps on the toggle line. On dismiss it decides whether temporary data is reset before the
     * process exits.
     */
    private static boolean option;
    /**
     * Reset to false on every create. Only the confirm paths of questions 18 and 43 set it to
     * true, and they do so before dismissing. The dismiss listener reads it to decide whether to
     * restore the previous selection.
     */
    public static boolean ok;
	
	/**
	 * Uses the activity Global records as current, both as the popup's parent and as the source of
	 * resources.
	 */
	public static void create(final String text1, final int question) {
		create(text1, question, Global.get().current);
	}

    /**
     * Resolves the string resource id through the given activity's resources, then delegates to
     * the main overload.
     */
    public static void create(final int  text1, final int question, Activity act) {
		create(act.getResources().getString(text1), question, act);
	}

    /**
     * Both the string lookup and the parent come from Global's current activity, so that activity
     * must already be set.
     */
    public static void create(final int  text1, final int question) {
        Activity act = Global.get().current;
		create(act.getResources().getString(text1), question, act);
	}

	/**
	 * question <= 0 gives an OK-only message, with -1 adding the clean-up toggle. A positive
	 * question gives confirm/cancel buttons whose actions are chosen by the code. parent supplies
	 * resources and the window token, and many actions cast it to a specific activity type.
	 */
	public static void create(final String text1, final int question, final Activity parent) {
		String text = text1;
        Typeface font;
        // Uses the shared font from Global when the singleton exists; otherwise loads font.ttf
        // from the parent's assets.
        if(Global.get() == null) font = Typeface.createFromAsset(parent.getAssets(), "font.ttf");
        else font = Global.get().font;

		LayoutInflater inflater = (LayoutInflater)parent.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Without an inflater nothing can be built, so the method returns before any popup exists.
		if(inflater == null) return;
		// Inflated with a null root, so the layout root's own layout params are not applied; the
		// popup's WRAP_CONTENT sizes govern instead.
		final View viewGroup = inflater.inflate(R.layout.info_bar, null, false);
		// The final true makes the popup focusable from construction.
		final PopupWindow pw = new PopupWindow(viewGroup, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		View container = pw.getContentView();

        // Cleared here so a true value left by an earlier popup cannot reach this popup's dismiss
        // listener.
        ok = false;

        // These dialogs keep the themed frame background instead of a focusable popup background
        if(question == 1 || question == 2 || question == 3 || question == 5 || question == 6 || question == 22 || question == 34 || question == 49) {
            ((LinearLayout)container.findViewById(R.id.frame)).setBackgroundResource(Global.get().getTheme(1));
        } else {
            // The remaining codes put the theme drawable on the PopupWindow itself, which draws it
            // behind the content, and set focusable again explicitly.
            pw.setFocusable(true);
            pw.setBackgroundDrawable(parent.getResources().getDrawable(Global.get().getTheme(1)));
        }
		// Set before showAtLocation so the animation applies to this show.
		pw.setAnimationStyle(R.style.AnimationPopup);
        try{
            // The popup is centered on the parent window. If the window token is no longer valid,
            // for example while the activity is finishing, BadTokenException is thrown and the
            // catch below ends the method.
            pw.showAtLocation(container, Gravity.CENTER, 0, 0);
            // Re-applies position 0,0 with the popup's stored width and height after it is
            // attached.
            pw.update(0, 0, pw.getWidth(), pw.getHeight());

            // getRootView climbs to the top view of the popup's own window, whose params are
            // changed below.
            View rootView = pw.getContentView().getRootView();
            if(rootView != null) {
                WindowManager wm = (WindowManager) parent.getSystemService(Context.WINDOW_SERVICE);
                ViewGroup.LayoutParams layoutParams = rootView.getLayoutParams();
                // The popup's root view sits directly in the WindowManager, so its params are
                // WindowManager.LayoutParams. FLAG_DIM_BEHIND is added to the earlier flags.
                WindowManager.LayoutParams wlp = (WindowManager.LayoutParams) layoutParams;
                wlp.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
                // dimAmount runs from 0.0 (no dimming) to 1.0 (fully dark), and the value comes
                // from Global.
                wlp.dimAmount = Global.get().DIM;
                // updateViewLayout pushes the changed flags and dim amount to the live window;
                // editing the params object alone changes nothing on screen.
                if (wm != null) wm.updateViewLayout(rootView, layoutParams);
            }
        } catch (WindowManager.BadTokenException err) {
            // Returning here leaves the popup without text, buttons or listeners.
            return;
	}

        // text_ask is a secondary line under the title. For most codes it acts as a tappable
        // toggle and shows a yes/no icon as its right-hand drawable.
        TextView text_ask = (TextView)container.findViewById(R.id.text_ask);
        text_ask.setTypeface(font);

        // Prepares text_ask for the code: a toggle icon tied to a config flag, special text, or
        // hidden.
        switch (question) {
            case -1:
                option = false;
                // option was just set to false, so this always starts with the ic_no icon.
                text_ask.setCompoundDrawablesWithIntrinsicBounds(null, null, Global.get().getIconTheme(option ? parent.getResources().getDrawable(R.drawable.ic_yes) : parent.getResources().getDrawable(R.drawable.ic_no)), null);
                // The clean-up text may wrap, so single-line mode is turned off and up to 10 lines
                // are allowed.
                text_ask.setSingleLine(false);
                text_ask.setMaxLines(10);
                text_ask.setText(R.string.clean_up_data);
                break;
            case 4:
                // The icon is inverted relative to the flag: conf_ask_pick_color false shows
                // ic_yes, and true shows ic_no.
                text_ask.setCompoundDrawablesWithIntrinsicBounds(null, null, Global.get().getIconTheme(!Global.get().conf_ask_pick_color ? parent.getResources().getDrawable(R.drawable.ic_yes) : parent.getResources().getDrawable(R.drawable.ic_no)), null);
                break;
            case 5:
            case 6:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 31:
            case 32:
            case 37:
            case 38:
            case 43:
            case 44:
            case 45:
            case 50:
                // All these codes share conf_ask_before_resize with the same inverted icon. For
                // example, if the flag is true the line shows ic_no; one tap sets it to false and
                // shows ic_yes.
                text_ask.setCompoundDrawablesWithIntrinsicBounds(null, null, Global.get().getIconTheme(!Global.get().conf_ask_before_resize ? parent.getResources().getDrawable(R.drawable.ic_yes) : parent.getResources().getDrawable(R.drawable.ic_no)), null);
                break;
            case 8:
            case 9:
            case 28:
                // Codes 8, 9 and 28 share conf_ask_def_dir_save with the same inverted icon
                // mapping.
                text_ask.setCompoundDrawablesWithIntrinsicBounds(null, null, Global.get().getIconTheme(!Global.get().conf_ask_def_dir_save ? parent.getResources().getDrawable(R.drawable.ic_yes) : parent.getResources().getDrawable(R.drawable.ic_no)), null);
                break;
            case 27:
                // Clears any drawable from the layout, because this line shows centered text
                // instead of a toggle.
                text_ask.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                text_ask.setText(R.string.get_pro_for_free);
                text_ask.setGravity(Gravity.CENTER);
                break;
            case 10:
            case 12:
            case 14:
            case 25:
            case 33:
            case 46:
            case 47:
            case 48:
                // Appends the not_be_undone warning to the title text. This must happen before the
                // title is set further down, which uses text.
                text += "\n" + parent.getString(R.string.not_be_undone);
                text_ask.setVisibility(View.GONE);
                break;
            default:
                // Covers 0 and every code not listed above, for example 1, 2, 3 and 7, so their
                // toggle line is hidden.
                text_ask.setVisibility(View.GONE);
                break;
        }

        // One listener serves the OK, NO and toggle views. It branches on the view id, then on the
        // question, and captures pw, parent and text_ask.
        OnClickListener listener = new OnClickListener() {
			@Override
			public void onClick(View v) {
                // Any exception thrown by a follow-up action, such as a ClassCastException when
                // the current activity is not the type a case expects, is swallowed, and the popup
                // is closed if still showing.
                try{
                    switch (v.getId()) {
                        case R.id.text_ok:
                            // Questions 18 and 43 stay open here. They set ok first and dismiss
                            // afterwards, so the dismiss listener sees ok as true.
                            if(question != 18 && question != 43) pw.dismiss();
                            switch (question) {
                                case 1:
                                    LoadBar.create(61);
                                    break;
                                case 2:
                                    LoadBar.create(8);
                                    break;
                                case 3:
                                    LoadBar.create(40);
                                    break;
                                case 4:
                                    ((EditAct) Global.get().current).edit_view.pickOldColor();
                                    break;
                                case 5:
                                    LoadBar.create(14);
                                    break;
                                case 6:
                                    LoadBar.create(15);
                                    break;
                                case 7:
                                    // getLocalClassName gives the class name relative to the app
                                    // package, so these comparisons match only activities directly
                                    // in that package.
                                    if (parent.getLocalClassName().equals("EditAct")) {
                                        Global.get().resaveSprite();
                                        Global.get().clearTempProject();
                                        Global.get().loadSprite();
                                    } else if (parent.getLocalClassName().equals("ColorAct")) {
                                        LoadBar.create(8);
                                        FileBar.create();
                                    }
                                    break;
                                case 8:
                                    Global.get().conf_def_dir_save = false;
                                    LoadBar.create(1);
                                    break;
                                case 9:
                                    Global.get().conf_def_dir_save = false;
                                    LoadBar.create(8);
                                    break;
                                case 10:
                                    ((ColorAct) Global.get().current).removeSelected();
                                    break;
                                case 11:
                                    ((ColorAct) Global.get().current).moveSelected();
                                    break;
                                case 12:
                                    ((ExplorerAct) parent).clickedFile.delete();
                                    ((ExplorerAct) parent).openFolder(((ExplorerAct) parent).clickedFile.getParentFile());
                                    create(String.format(parent.getString(R.string.file_deleted), ((ExplorerAct) parent).clickedFile.getName()), 0, parent);
                                    break;
                                case 13:
                                    // The erase sits between saveUndo and resaveUndo, so the
                                    // bitmap is passed to the undo store both before and after it
                                    // is cleared.
                                    Global.get().saveUndo(((EditAct) Global.get().current).edit_view);
                                    ((EditAct) Global.get().current).edit_view.bitmap.eraseColor(Color.TRANSPARENT);
                                    Global.get().resaveUndo(((EditAct) Global.get().current).edit_view);
                                    break;
                                case 14:
                                    ((PlayAct) Global.get().current).removeSelected();
                                    break;
                                case 15:
                                    ((PlayAct) Global.get().current).moveSelected();
                                    break;
                                case 16:
                                    ((PlayAct) Global.get().current).copySelected();
                                    break;
                                case 17:
                                    // No break follows, so question 17 runs on into the question
                                    // 18 steps after setting frameSave and calls clearTempProject
                                    // a second time.
                                    Global.get().clearTempProject();
                                    ((EditAct) Global.get().current).frameSave = true;
                                case 18:
                                    Global.get().clearTempProject();
                                    // When isNotHardOperation returns true, the view is switched
                                    // in place: the current frame is saved, the button is selected
                                    // and the frame is reloaded. Otherwise LoadBar 22 is started.
                                    if(((EditAct) parent).isNotHardOperation()) {
                                        ((EditAct) parent).saveCurrentFrame();
                                        ((EditAct) parent).selectBut(1, ((EditAct) parent).selView);
                                        ((EditAct) parent).loadFrame();
                                    }  else {
                                        LoadBar.create(22);
                                    }
                                    // Set before dismissing so the dismiss listener keeps the new
                                    // selection instead of restoring the old one.
                                    ok = true;
                                    pw.dismiss();
                                    break;
                                case 19:
                                    ((EditAct) Global.get().current).saveCurrentFrame();
                                    ((EditAct) Global.get().current).selectBut(1, ((EditAct) Global.get().current).selView);
                                    ((EditAct) Global.get().current).loadFrame();
                                    Global.get().bitmap = ((EditAct) Global.get().current).edit_view.bitmap;
                                    break;
                                case 20:
                                    ((EditAct) Global.get().current).edit_view.checkSelection();
                                    // Undo is resaved only when Global's number is 0 or more.
                                    // Global's bitmap then points at the edit view's bitmap.
                                    if (Global.get().number >= 0) Global.get().resaveUndo(((EditAct) Global.get().current).edit_view);
                                    Global.get().bitmap = ((EditAct) Global.get().current).edit_view.bitmap;
                                    break;
                                case 21:
                                    LoadBar.create(21);
                                    break;
                                case 22:
                                    LoadBar.create(23);
                                    break;
                                case 23:
                                    LoadBar.create(24);
                                    break;
                                case 24:
                                    ((EditAct) parent).addFrame(false);
                                    break;
                                case 25:
                                    ((EditAct) parent).removeFrame();
                                    break;
                                case 26:
                                    // Runs the OpenSpriteBar action only while that bar's popup
                                    // reference exists.
                                    if(OpenSpriteBar.pw != null) OpenSpriteBar.startAction();
                                    break;
                                case 27:
                                    try {
                                        // Tries the store app's market: scheme first. If no
                                        // activity handles it, the web store page is opened
                                        // instead, and a failure there reaches the outer catch.
                                        parent.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.evrazo.lets8bit.art")));
                                    } catch (ActivityNotFoundException anfe) {
                                        parent.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.evrazo.lets8bit.art")));
                                    }
                                    break;
                                case 28:
                                    Global.get().conf_def_dir_save = false;
                                    LoadBar.create(38);
                                    break;
                                case 29:
                                    LoadBar.create(39);
                                    break;
                                case 30:
                                    Global.get().resaveSprite();
                                    SizeBar.create();
                                    break;
                                case 31:
                                    LoadBar.create(12);
                                    break;
                                case 32:
                                    LoadBar.create(13);
                                    break;
                                case 33:
                                    // Removes the folder's contents first and then the folder
                                    // itself, then refreshes and reports as for a single file.
                                    Global.get().deleteRecursive(((ExplorerAct) parent).clickedFile);
                                    ((ExplorerAct) parent).clickedFile.delete();
                                    ((ExplorerAct) parent).openFolder(((ExplorerAct) parent).clickedFile.getParentFile());
                                    create(String.format(parent.getString(R.string.folder_deleted), ((ExplorerAct) parent).clickedFile.getName()), 0, parent);
                                    break;
                                case 34:
                                    LoadBar.create(42);
                                    break;
                                case 35:
                                    NameBar.create(true);
                                    break;
                                case 36:
                                    LoadBar.create(45);
                                    break;
                                case 37:
                                    LoadBar.create(46);
                                    break;
                                case 38:
                                    LoadBar.create(47);
                                    break;
                                case 39:
                                    // Saves the palette to the default palette folder before
                                    // starting the LoadBar step; the cancel branch skips the save
                                    // and starts the same step.
                                    Global.get().savePalette(Global.get().getDefDirPalette(), true, false);
                                    LoadBar.create(48);
                                    break;
                                case 40:
                                    Global.get().savePalette(Global.get().getDefDirPalette(), true, false);
                                    LoadBar.create(49);
                                    break;
                                case 41:
                                    // Saving moves the current palette to the top of the recent
                                    // list, so the chosen one is put back on top and opened from there.
                                    Global.get().opened_file = Global.get().getPalette(Global.get().palN);
                                    Global.get().savePalette(Global.get().getDefDirPalette(), true, false);
                                    Global.get().lastColors(true);
                                    // After saving and refreshing the recent colors, opened_file
                                    // is cleared and palN is reset to 1.
                                    Global.get().opened_file = null;
                                    Global.get().palN = 1;
                                    LoadBar.create(50);
                                    break;
                                case 42:
                                    Global.get().resaveSprite();
                                    LoadBar.create(6);
                                    break;
                                case 43:
                                    Global.get().clearTempProject();
                                    if (((EditAct) parent).isNotHardOperation()) {
                                        ((EditAct) parent).saveCurrentFrame();
                                        ((EditAct) parent).selectBut(2, ((EditAct) parent).selLayer);
                                        ((EditAct) parent).loadFrame();
                                    } else {
                                        LoadBar.create(52);
                                    }
                                    ok = true;
                                    pw.dismiss();
                                    break;
                                case 44:
                                    ((EditAct) parent).addLayer(false);
                                    break;
                                case 45:
                                    LoadBar.create(53);
                                    break;
                                case 46:
                                    LoadBar.create(54);
                                    break;
                                case 47:
                                    MergeList.create();
                                    break;
                                case 48:
                                    LoadBar.create(55);
                                    break;
                                case 49:
                                    LoadBar.create(3);
                                    break;
                                case 50:
                                    Global.get().clearTempProject();
                                    ((EditAct) parent).play_state = !((EditAct) parent).play_state;
                                    ((EditAct) parent).refreshPlayState();
                                    break;
                                case 51:
                                    // Clears every stored preference, then writes versioncode back
                                    // so only that key survives. apply writes asynchronously.
                                    // In-memory config is then reset and both the current and the
                                    // parent activity are recreated, which may be the same
                                    // activity.
                                    SharedPreferences.Editor mEditor = Global.get().mSettings.edit();
                                    mEditor.clear();
                                    mEditor.putInt("versioncode", Global.get().versioncode);
                                    mEditor.apply();
                                    Global.get().resetConf();
                                    Global.get().current.recreate();
                                    parent.recreate();
                                    break;
                                default:
                                    // Reached by 0, -1 and any code without a case. For -1 this
                                    // dismissal triggers the dismiss listener's clean-up and exit.
                                    pw.dismiss();
                                    break;
                            }
                            // After any confirm, a StartAct parent is recreated, whatever the
                            // question.
                            if (parent.getLocalClassName().equals("StartAct")) parent.recreate();
                            break;
                        case R.id.text_no:
                            // Cancel always closes first and then runs revert steps. Codes not
                            // listed here just close.
                            pw.dismiss();
                            switch (question) {
                                case 2:
                                    // Reloads the stored config, then refreshes the ColorAct info
                                    // for the selected color; its number is shown one-based, so
                                    // index 0 is passed as 1.
                                    Global.get().loadConf();
                                    ((ColorAct) Global.get().current).setInfo(Global.get().color[Global.get().sel_color], Global.get().sel_color + 1);
                                    break;
                                case 3:
                                    Global.get().loadConf();
                                    break;
                                case 5:
                                    Global.get().loadConf();
                                    break;
                                case 6:
                                    Global.get().loadConf();
                                    break;
                                case 7:
                                    if (parent.getLocalClassName().equals("EditAct")) Global.get().loadSprite();
                                    else if (parent.getLocalClassName().equals("ColorAct")) FileBar.create();
                                    break;
                                case 8:
                                    // Cancel for 8 and 9 still starts the same LoadBar step as
                                    // confirm; the two buttons differ only in the
                                    // conf_def_dir_save value.
                                    Global.get().conf_def_dir_save = true;
                                    LoadBar.create(1);
                                    break;
                                case 9:
                                    Global.get().conf_def_dir_save = true;
                                    LoadBar.create(8);
                                    break;
                                case 11:
                                    ((ColorAct) Global.get().current).selectBut(null);
                                    break;
                                case 22:
                                    Global.get().loadConf();
                                    break;
                                case 28:
                                    NameBar.create();
                                    break;
                                case 30:
                                    SizeBar.create();
                                    break;
                                case 39:
                                    LoadBar.create(48);
                                    break;
                                case 40:
                                    LoadBar.create(49);
                                    break;
                                case 41:
                                    LoadBar.create(50);
                                    break;
                                case 42:
                                    LoadBar.create(6);
                                    break;
                            }
                            break;
                        case R.id.text_ask:
                            // Taps on the toggle line flip a config flag and redraw the icon
                            // without closing the popup. Only 27 acts differently: it opens
                            // FeaturesBar and closes.
                            switch (question) {
                                case 4:
                                    Global.get().conf_ask_pick_color = !Global.get().conf_ask_pick_color;
                                    text_ask.setCompoundDrawablesWithIntrinsicBounds(null, null, Global.get().getIconTheme(!Global.get().conf_ask_pick_color ? parent.getResources().getDrawable(R.drawable.ic_yes) : parent.getResources().getDrawable(R.drawable.ic_no)), null);
                                    break;
                                case 17:
                                case 18:
                                case 19:
                                case 20:
                                case 21:
                                case 22:
                                case 23:
                                case 24:
                                case 31:
                                case 32:
                                case 37:
                                case 38:
                                case 43:
                                case 44:
                                case 45:
                                case 50:
                                case 5:
                                case 6:
                                    // Flips the shared flag and redraws with the same inverted
                                    // mapping used at setup, so the icon always matches the
                                    // current value.
                                    Global.get().conf_ask_before_resize = !Global.get().conf_ask_before_resize;
                                    text_ask.setCompoundDrawablesWithIntrinsicBounds(null, null, Global.get().getIconTheme(!Global.get().conf_ask_before_resize ? parent.getResources().getDrawable(R.drawable.ic_yes) : parent.getResources().getDrawable(R.drawable.ic_no)), null);
                                    break;
                                case 28:
                                case 8:
                                case 9:
                                    Global.get().conf_ask_def_dir_save = !Global.get().conf_ask_def_dir_save;
                                    text_ask.setCompoundDrawablesWithIntrinsicBounds(null, null, Global.get().getIconTheme(!Global.get().conf_ask_def_dir_save ? parent.getResources().getDrawable(R.drawable.ic_yes) : parent.getResources().getDrawable(R.drawable.ic_no)), null);
                                    break;
                                case 27:
                                    FeaturesBar.create("pro");
                                    pw.dismiss();
                                    break;
                                case -1:
                                    // Flips the -1 toggle. The dismiss listener reads the final
                                    // value.
                                    option = !option;
                                    text_ask.setCompoundDrawablesWithIntrinsicBounds(null, null, Global.get().getIconTheme(option ? parent.getResources().getDrawable(R.drawable.ic_yes) : parent.getResources().getDrawable(R.drawable.ic_no)), null);
                                    break;
                            }
                            break;
                    }
                }catch (Exception ignore){
                    if (pw != null && pw.isShowing()) pw.dismiss();
                }
			}
		};
        // Attached for every code, but a hidden text_ask cannot be tapped, so this only matters
        // where the line is visible.
        text_ask.setOnClickListener(listener);
        TextView text_title = (TextView)container.findViewById(R.id.text_title);
        text_title.setTypeface(font);
        // The title shows text, including any warning line appended for the destructive codes.
        text_title.setText(text);

        // Positive codes get two wired buttons. Zero and negative codes, including -1, get a
        // single OK button and a hidden NO button.
        if(question > 0) {
			TextView but_ok = (TextView) container.findViewById(R.id.text_ok);
            but_ok.setTypeface(font);
			but_ok.setOnClickListener(listener);
			TextView but_no = (TextView) container.findViewById(R.id.text_no);
            but_no.setTypeface(font);
			but_no.setOnClickListener(listener);

            // Codes 7, 30, 41 and 42 use save / do-not-save labels, 27 uses buy / cancel, and all
            // others use confirm / cancel.
            switch (question){
                case 7:
                    but_ok.setText(R.string.save);
                    but_no.setText(R.string.do_not_save);
                    break;
                case 42:
                case 41:
                case 30:
                    but_ok.setText(R.string.save);
                    but_no.setText(R.string.do_not_save);
                    break;
                case 27:
                    but_ok.setText(R.string.buy_but);
                    but_no.setText(R.string.cancel);
                    break;
                default:
                    but_ok.setText(R.string.confirm);
                    but_no.setText(R.string.cancel);
                    break;
            }

            // Applies the theme text style to the toggle line and both buttons.
            Global.get().setTextTheme(new TextView[]{text_ask, but_ok, but_no});
		} else {
			TextView but_ok = (TextView) container.findViewById(R.id.text_ok);
            but_ok.setTypeface(font);
			but_ok.setOnClickListener(listener);
            // OK here runs the confirm path. With no matching case it reaches the default
            // dismissal, for example question 0 closes the popup and then checks for a StartAct
            // parent.
            but_ok.setText(R.string.ok);
			TextView but_no = (TextView) container.findViewById(R.id.text_no);
			but_no.setVisibility(View.GONE);
            Global.get().setTextTheme(new TextView[]{text_ask, but_ok, but_no});
        }
        // Runs on every dismissal of this popup, whichever path closed it.
        pw.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                switch (question) {
                    case 18:
                        // If 18 was not confirmed, selView is put back to the button of the
                        // current sel_anim, undoing the pending selection.
                        if(!ok) ((EditAct)parent).selView = ((EditAct)parent).but_anim[Global.get().sel_anim];
                        break;
                    case 43:
                        // If 43 was not confirmed, selLayer is put back to the button of the
                        // current sel_layer.
                        if(!ok) ((EditAct)parent).selLayer = ((EditAct)parent).but_layer[Global.get().sel_layer];
                        break;
                    case -1:
                        // Only when the toggle is on does this reset the temporary files and the
                        // animation and layer counts and selections. It also resets file config
                        // and size, saves config and calls Global.finish before collecting
                        // garbage. max_anims is set to 0 for the sortTempFiles call and then to 1.
                        if(option) {
                            Global.get().max_anims = 0;
                            Global.get().sortTempFiles();
                            Global.get().sel_anim = 0;
                            Global.get().max_anims = 1;
                            Global.get().sel_layer = 0;
                            Global.get().max_layers = 1;
                            Global.get().resetFileConf();
                            Global.get().resetFileSize();
                            Global.get().saveConf();
                            Global.finish();
                            System.gc();
                        }
                        // The process exits whenever the -1 popup is dismissed, whether or not the
                        // clean-up ran.
                        System.exit(0);
                        break;
                }
            }
        });
	}
}
