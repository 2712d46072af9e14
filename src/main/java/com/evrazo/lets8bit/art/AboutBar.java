/*
 * Builds and shows the About popup over the activity in Global.get().current and keeps it in the
 * static pw field. create() inflates the about_bar layout into a focusable PopupWindow, gives it
 * the theme background, animation and a dim behind it, then wires one shared click listener to the
 * text rows, both logos and four social buttons. The listener routes each click by view id to a
 * mail chooser, another popup (WhatsnewBar, FeaturesBar) or an ACTION_VIEW intent. Because pw is
 * static, the listener dismisses whichever popup create() built most recently.
 */
package com.evrazo.lets8bit.art;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

public class AboutBar {
    /**
     * Set on every rebuild and never cleared. It is read by the duplicate check at the start of
     * create() and by the click listener to close the popup.
     */
    public static PopupWindow pw;

    /**
     * The version label is built by string concatenation, which is why the lint warning is
     * suppressed. The method reads Global.get().current, so it needs a live current activity and
     * must run on the UI thread, as PopupWindow requires.
     */
    @SuppressLint("SetTextI18n")
    public static void create() {
        // Skips creating a second popup while one is already showing whose content view belongs
        // to the current activity; any other case builds a fresh PopupWindow and overwrites pw.
        if ((pw != null) && (pw.isShowing()) && (pw.getContentView().getContext().equals(Global.get().current)))
            return;
        final Activity parent = Global.get().current;
        LayoutInflater layoutInflater = (LayoutInflater) parent.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With a null root, the layout root's own size attributes are not applied here; the popup
        // size comes from the WRAP_CONTENT values passed to the constructor.
        View popupView = layoutInflater.inflate(R.layout.about_bar, null, false);
        // The true argument makes the window focusable, so it takes key input such as Back away
        // from the activity.
        pw = new PopupWindow(popupView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
        popupView = pw.getContentView();

        pw.setFocusable(true);
        // The background drawable id comes from Global's theme lookup with index 1, so the popup
        // follows the current app theme.
        pw.setBackgroundDrawable(parent.getResources().getDrawable(Global.get().getTheme(1)));
        pw.setAnimationStyle(R.style.AnimationPopup);
        // Gravity.CENTER with zero offsets centres the popup in the window.
        pw.showAtLocation(popupView, Gravity.CENTER, 0, 0);

        pw.update(0, 0, pw.getWidth(), pw.getHeight());

        // This step must come after showAtLocation, because only once the popup is added to the
        // window manager does its root carry WindowManager.LayoutParams. The cast below depends on
        // that.
        View container = pw.getContentView().getRootView();
        if (container != null) {
            WindowManager wm = (WindowManager) parent.getSystemService(Context.WINDOW_SERVICE);
            WindowManager.LayoutParams p = (WindowManager.LayoutParams) container.getLayoutParams();
            // FLAG_DIM_BEHIND is added to the existing window flags, and the
            // 0.7 dim amount only takes effect together with that flag.
            p.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            // dimAmount is a 0 to 1 fraction of how dark the area behind the popup becomes.
            p.dimAmount = Global.get().DIM;
            // The window is already added, so the changed flags and dim only take effect when
            // pushed through updateViewLayout.
            if (wm != null)
                wm.updateViewLayout(container, p);
        }

        // Any exception while finding or styling views ends in the catch below. For example, a
        // missing id makes findViewById return null, and the next call on it throws.
        try {
            // One listener serves every clickable view. It captures parent, so intents start from
            // the activity that was current when the popup was built.
            View.OnClickListener ocl = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (view.getId() == R.id.but)
                        pw.dismiss();
                    switch (view.getId()) {
                        case R.id.text_report: {
                            // Report and translate send the same message/rfc822 mail and differ
                            // only in the body string. The subject is the app name, then " | v",
                            // then versionname, e.g. "Name | v1.2".
                            Intent mailer = new Intent(Intent.ACTION_SEND);
                            mailer.setType("message/rfc822");
                            mailer.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
                            mailer.putExtra(Intent.EXTRA_SUBJECT, (parent.getString(R.string.app_name) + " | v" + Global.get().versionname));
                            mailer.putExtra(Intent.EXTRA_TEXT, parent.getString(R.string.report_form));
                            try {
                                // The chooser lets the user pick a mail app. If no activity can
                                // take the intent, an error InfoBar is shown instead, and the
                                // popup is closed either way.
                                parent.startActivity(Intent.createChooser(mailer, parent.getString(R.string.send_message)));
                            } catch (ActivityNotFoundException e) {
                                InfoBar.create(R.string.error_33, 0);
                            }
                            pw.dismiss();
                            break;
                        }
                        case R.id.text_translate: {
                            Intent mailer = new Intent(Intent.ACTION_SEND);
                            mailer.setType("message/rfc822");
                            mailer.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
                            mailer.putExtra(Intent.EXTRA_SUBJECT, (parent.getString(R.string.app_name) + " | v" + Global.get().versionname));
                            mailer.putExtra(Intent.EXTRA_TEXT, parent.getString(R.string.translate_form));
                            try {
                                parent.startActivity(Intent.createChooser(mailer, parent.getString(R.string.send_message)));
                            } catch (ActivityNotFoundException e) {
                                InfoBar.create(R.string.error_33, 0);
                            }
                            pw.dismiss();
                            break;
                        }
                        case R.id.text_version: {
                            // The next popup is created before this one is dismissed.
                            WhatsnewBar.create();
                            pw.dismiss();
                            break;
                        }
                        case R.id.text_get: {
                            // text_get is set to GONE below, so this case can only fire once that
                            // view is made visible again.
                            FeaturesBar.create("pro");
                            pw.dismiss();
                            break;
                        }
                        case R.id.text_buy:
                        case R.id.logo:
                        // Store links first try the market: scheme, which needs an installed store
                        // app. On ActivityNotFoundException they fall back to the web address.
                        // Unlike the mail cases, these leave the popup open.
                        case R.id.text_rate: {
                            try {
                                parent.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.evrazo.lets8bit.art")));
                            } catch (android.content.ActivityNotFoundException anfe) {
                                parent.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.evrazo.lets8bit.art")));
                            }
                            break;
                        }
                        case R.id.text_apps:
                        // Same store-then-web fallback as above, for the developer page.
                        case R.id.cdg_logo: {
                            try {
                                parent.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://dev?id=DEVELOPER_ID")));
                            } catch (android.content.ActivityNotFoundException anfe) {
                                parent.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/dev?id=DEVELOPER_ID")));
                            }
                            break;
                        }
                        case R.id.but_vk: {
                            // Social buttons open fixed web pages and leave the popup open.
                            parent.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://vk.pixelstudio.example/")));
                            break;
                        }
                        case R.id.but_blog: {
                            parent.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://blog.pixelstudio.example/")));
                            break;
                        }
                        case R.id.but_fb: {
                            parent.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://fb.pixelstudio.example/")));
                            break;
                        }
                        case R.id.but_tw: {
                            parent.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://tw.pixelstudio.example/")));
                            break;
                        }
                    }
                }
            };

            TextView version = (TextView) popupView.findViewById(R.id.text_version);
            version.setTypeface(Global.get().font);
            // Shown as the localized "version" label, a space, then versionname.
            version.setText(parent.getString(R.string.version) + " " + Global.get().versionname);
            version.setOnClickListener(ocl);

            TextView report = (TextView) popupView.findViewById(R.id.text_report);
            report.setTypeface(Global.get().font);
            report.setOnClickListener(ocl);

            TextView translate = (TextView) popupView.findViewById(R.id.text_translate);
            translate.setTypeface(Global.get().font);
            translate.setOnClickListener(ocl);

            TextView developer = (TextView) popupView.findViewById(R.id.text_developer);
            developer.setTypeface(Global.get().font);

            TextView translator = (TextView) popupView.findViewById(R.id.text_translator);
            // The translator credit appears only when LANGUAGE is above 1; otherwise GONE removes
            // it from the layout so it takes no space.
            if (Global.get().LANGUAGE > 1)
                translator.setTypeface(Global.get().font);
            else translator.setVisibility(View.GONE);

            TextView buy = (TextView) popupView.findViewById(R.id.text_buy);
            TextView get = (TextView) popupView.findViewById(R.id.text_get);
            // Buy and get are hidden whatever the state, and neither gets a click listener here.
            buy.setVisibility(View.GONE);
            get.setVisibility(View.GONE);

            TextView rate = (TextView) popupView.findViewById(R.id.text_rate);
            rate.setTypeface(Global.get().font);
            rate.setOnClickListener(ocl);

            TextView apps = (TextView) popupView.findViewById(R.id.text_apps);
            apps.setTypeface(Global.get().font);
            apps.setOnClickListener(ocl);

            Button but_vk = (Button) popupView.findViewById(R.id.but_vk);
            but_vk.setOnClickListener(ocl);
            Button but_blog = (Button) popupView.findViewById(R.id.but_blog);
            but_blog.setOnClickListener(ocl);
            Button but_fb = (Button) popupView.findViewById(R.id.but_fb);
            but_fb.setOnClickListener(ocl);
            Button but_tw = (Button) popupView.findViewById(R.id.but_tw);
            but_tw.setOnClickListener(ocl);

            // Theme colours go to the listed texts only; developer and translator keep the styling
            // from the layout. The buttons get button style 0.
            Global.get().setTextTheme(new TextView[]{get, version, report, translate, buy, rate, apps});
            Global.get().setButTheme(0, new Button[]{but_vk, but_blog, but_fb, but_tw});

            ImageView cdg_logo = (ImageView) popupView.findViewById(R.id.cdg_logo);
            cdg_logo.setOnClickListener(ocl);
            ImageView logo = (ImageView) popupView.findViewById(R.id.logo);
            logo.setOnClickListener(ocl);
        } catch (Exception e) {
            // The popup is already on screen at this point, so it is closed rather than left half
            // wired.
            pw.dismiss();
        }
    }
}
