/*
 * Shows a full-width, dimmed popup whose body text is loaded from a localized text asset chosen by
 * the file argument, and wires its buttons to one shared click listener. The single static popup
 * field is reused across calls, and the listener reads it to close the popup. With the argument
 * "pro", the popup offers social links, a copy-link action and a prefilled support mail. With any
 * other argument, it becomes an offer screen whose main action opens a store page, and the extra
 * buttons are hidden. Any exception while filling in the content dismisses the popup.
 */
package com.evrazo.lets8bit.art;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class FeaturesBar {

	/**
	 * Holds the most recently created popup. create returns early while it is showing, and the OK
	 * button closes whichever popup this field refers to at click time.
	 */
	public static PopupWindow pw;



	public static void create(final String file) {
		// Allows only one popup at a time: a second call while the first is visible does nothing,
		// so the listener's reference to pw stays valid.
		if (pw != null && pw.isShowing()) return;

		// The host activity comes from the shared Global instance and supplies the services,
		// resources, assets and context for every intent started below.
		final Activity parent = Global.get().previous;
		final LayoutInflater inflater = (LayoutInflater) parent.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		pw = new PopupWindow(inflater.inflate(R.layout.features_bar, null, false),
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		View view = pw.getContentView();

		pw.setFocusable(true);
		pw.setBackgroundDrawable(parent.getResources().getDrawable(Global.get().getTheme(1)));
		pw.setAnimationStyle(R.style.AnimationPopup);
		pw.showAtLocation(view, Gravity.CENTER, 0, 0);
		// Re-applies the position and the popup's own size after showing.
		pw.update(0, 0, pw.getWidth(), pw.getHeight());

		//background dim
		View container = pw.getContentView().getRootView();
		if (container != null) {
			WindowManager wm = (WindowManager) parent.getSystemService(Context.WINDOW_SERVICE);
			WindowManager.LayoutParams p = (WindowManager.LayoutParams) container.getLayoutParams();
			// Adds dim-behind to the existing window flags. This is done after showing, because the
			// root view's window layout params exist only once the popup is attached.
			p.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
			p.dimAmount = Global.get().DIM;
			if (wm != null) wm.updateViewLayout(container, p);
		}


		try {
			OnClickListener listener = new OnClickListener() {
				@Override
				public void onClick(View v) {
					// One listener serves all buttons and branches on the clicked view's id; any
					// other id is ignored.
					switch (v.getId()) {
						case R.id.but_vk:
							parent.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://vk.com/examplestudio")));
							break;
						case R.id.but_fb:
							parent.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/examplestudio")));
							break;
						case R.id.but_tw:
							parent.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/examplestudio")));
							break;
						case R.id.text_copy:
							final ClipboardManager clipboard = (ClipboardManager) parent
									.getSystemService(Context.CLIPBOARD_SERVICE);
							final ClipData clip = ClipData.newPlainText(parent.getString(R.string.app_name),
									"https://play.google.com/store/apps/details?id=com.example.pixelart.free");
							if (clipboard != null) clipboard.setPrimaryClip(clip);
							// Confirms the copy with a short notice, which appears even when no
							// clipboard service was returned.
							InfoBar.create(R.string.link_copied, 0);
							break;
						case R.id.text_mail:
							// Only the "pro" variant sends mail. Its subject joins the app name,
							// the version with a leading v, and a request string, separated by
							// vertical bars.
							if (file.equals("pro")) {
								String version = "v"+Global.get().versionname;
								Intent i = new Intent(Intent.ACTION_SEND);
								i.setType("message/rfc822");
								i.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@studio.example"});
								i.putExtra(Intent.EXTRA_SUBJECT,
										parent.getString(R.string.app_name) + " | "+version+" | " +
												parent.getString(R.string.get_pro_for_free));
								try {
									parent.startActivity(Intent.createChooser(i,
											parent.getString(R.string.send_message)));
								} catch (ActivityNotFoundException e) {
									InfoBar.create(R.string.error_33, 0);
								}
							} else {
								// Tries the store app first and falls back to the web page when no
								// activity handles the market scheme; the fallback call itself is
								// not wrapped in a try.
								try {
									parent.startActivity(new Intent(Intent.ACTION_VIEW,
											Uri.parse("market://details?id=com.example.pixelart")));
								} catch (ActivityNotFoundException e) {
									parent.startActivity(new Intent(Intent.ACTION_VIEW,
											Uri.parse("https://play.google.com/store/apps/details?id=com.example.pixelart")));
								}
							}
							break;
						case R.id.text_ok:
							pw.dismiss();
							break;
					}
				}
			};



			TextView title = (TextView) view.findViewById(R.id.text_title);
			title.setTypeface(Global.get().font);

			StringBuffer fileText = new StringBuffer();
			// Builds the asset name from the argument and the current locale code, e.g. "pro" with
			// locale code "de" reads pro_de.txt.
			String file_name = file+"_"+Global.get().LOCALES[Global.get().LANGUAGE]+".txt";
			InputStreamReader is = null;
			try {
				AssetManager am = parent.getAssets();
				is = new InputStreamReader(am.open(file_name), "utf-8");
				BufferedReader reader = new BufferedReader(is);
				String line;
				while ((line = reader.readLine()) != null) fileText.append(line + "\n");
				reader.close();
			} catch (Exception e) {
				e.printStackTrace();
				// If the localized asset is missing or unreadable, falls back to the English file;
				// any text already appended from a partial read stays in the buffer.
				file_name = file+"_en.txt";
				try {
					AssetManager am = parent.getAssets();
					is = new InputStreamReader(am.open(file_name), "utf-8");
					BufferedReader reader = new BufferedReader(is);
					String line;
					while ((line = reader.readLine()) != null) fileText.append(line + "\n");
					reader.close();
				} catch (Exception ex) {
					ex.printStackTrace();
					pw.dismiss();
				}
			}

			TextView text = (TextView) view.findViewById(R.id.text_info);
			text.setTypeface(Global.get().font);
			// Every line was given a trailing newline, so the last character is removed. If
			// neither asset was read, the buffer is empty, delete throws, and the outer catch
			// dismisses the popup.
			text.setText(fileText.delete(fileText.length()-1, fileText.length()));

			TextView but_ok = (TextView) view.findViewById(R.id.text_ok);
			but_ok.setTypeface(Global.get().font);
			but_ok.setOnClickListener(listener);

			TextView but_mail = (TextView) view.findViewById(R.id.text_mail);
			but_mail.setTypeface(Global.get().font);
			but_mail.setOnClickListener(listener);

			TextView but_copy = (TextView) view.findViewById(R.id.text_copy);
			but_copy.setTypeface(Global.get().font);
			but_copy.setOnClickListener(listener);


			Global.get().setTextTheme(title);
			Global.get().setTextTheme(but_ok, but_mail, but_copy);

			Button but_vk = (Button) view.findViewById(R.id.but_vk);
			but_vk.setOnClickListener(listener);
			Button but_fb = (Button) view.findViewById(R.id.but_fb);
			but_fb.setOnClickListener(listener);
			Button but_tw = (Button) view.findViewById(R.id.but_tw);
			but_tw.setOnClickListener(listener);
			Global.get().setButTheme(0, but_vk, but_fb, but_tw);

			// Any argument other than "pro" turns the popup into the offer variant: it gets a new
			// title, the mail button becomes a highlighted rate action, and the copy and social
			// buttons are removed from the layout.
			if (!file.equals("pro")) {
				title.setText(R.string.special_offer);
				but_mail.setText(R.string.rate_free);
				but_mail.setTextColor(parent.getResources().getColor(R.color.selection_color));
				but_copy.setVisibility(View.GONE);
				but_vk.setVisibility(View.GONE);
				but_fb.setVisibility(View.GONE);
				but_tw.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			pw.dismiss();
		}
	}

}
