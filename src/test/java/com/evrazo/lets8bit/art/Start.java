package com.evrazo.lets8bit.art;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start. Robolectric is the host and this class does the system's part: it sends the launcher
 * intent to StartAct, grants the storage permission as a user would, runs the main looper until
 * StartAct hands over to EditAct, prints the activity in front and writes a PNG of each screen
 * under target/screens. Run it with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		Activity front = launch(null, true);
		System.out.println("In front: " + front.getLocalClassName());
	}

	/** Launches the app with the launcher intent, or with the given intent, and returns the activity in front. */
	static Activity launch(Intent intent, boolean shots) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// With no intent given, the launcher intent comes from the package manager.
		if (intent == null) intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity start = Robolectric.buildActivity(StartAct.class, intent).setup().get();
		if (shots) shot(start, "1-StartAct");
		// The user grants the permissions that StartAct asked for, if it asked.
		ShadowActivity.PermissionsRequest asked = shadowOf(start).getLastRequestedPermission();
		if (asked != null) {
			shadowOf(app).grantPermissions(asked.requestedPermissions);
			int[] granted = new int[asked.requestedPermissions.length]; // all PERMISSION_GRANTED (0)
			// Granting through the shadow delivers no callback, so the result is passed to
			// StartAct directly.
			start.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
		}
		Intent next = null;
		// Waits up to 200 × 50 ms = 10 s for StartAct to start the next activity.
		for (int i = 0; i < 200 && next == null; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			next = shadowOf(start).getNextStartedActivity();
		}
		// If StartAct never hands over, it is still the activity in front.
		if (next == null) return start;
		// The started intent is built as EditAct, whatever component it names.
		Activity edit = Robolectric.buildActivity(EditAct.class, next).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		if (shots) shot(edit, "2-EditAct");
		return edit;
	}

	/** Draws the activity's window into a bitmap and writes it as target/screens/NAME.png. */
	static void shot(Activity activity, String name) throws Exception {
		View root = activity.getWindow().getDecorView();
		// Bitmap.createBitmap throws on a zero width or height, which a window not yet laid out
		// has.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File dir = new File("target/screens");
		dir.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen: " + new File(dir, name + ".png").getPath());
	}
}
