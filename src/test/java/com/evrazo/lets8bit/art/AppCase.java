package com.evrazo.lets8bit.art;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.Map;

/** Base of the app's tests: each starts the app as Start does, and drops the process-wide Global after. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppCase {

	/** AsyncTasks run in step with the test instead of on a thread that outlives it. */
	@Before
	public void inlineTasks() {
		ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
	}

	/** FileProvider keeps the storage roots it saw first in a static cache; each test has storage of its own. */
	@Before
	public void freshProviderRoots() throws Exception {
		// A private field read by reflection; this relies on the field keeping this name.
		Field cache = FileProvider.class.getDeclaredField("sCache");
		cache.setAccessible(true);
		((Map<?, ?>) cache.get(null)).clear();
	}

	/** Starts the app from the launcher and returns the editor. */
	EditAct startEditor() throws Exception {
		// A null intent starts as the launcher does.
		return (EditAct) Start.launch(null, false);
	}

	/** Runs the main looper for the given milliseconds, as time passes on a device. */
	static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** The window shown last (a popup over the activity), as the window manager holds it. */
	@SuppressWarnings("unchecked")
	static View top() throws Exception {
		Field views = WindowManagerGlobal.class.getDeclaredField("mViews");
		views.setAccessible(true);
		// A hidden field of the window manager, reached by reflection; the last view is the window
		// shown last.
		List<View> list = (List<View>) views.get(WindowManagerGlobal.getInstance());
		return list.get(list.size() - 1);
	}

	/** Taps the view with the given id in the window shown last, then lets the looper run. */
	static void tap(int id) throws Exception {
		top().findViewById(id).performClick();
		// 100 ms lets the work the click posted run.
		idle(100);
	}

	/** The message of the popup shown last (an InfoBar question or message). */
	static String title() throws Exception {
		return ((TextView) top().findViewById(R.id.text_title)).getText().toString();
	}

	/** Types into an edit field of the window shown last. */
	static void type(int id, String text) throws Exception {
		((EditText) top().findViewById(id)).setText(text);
	}

	/** Presses and releases a hardware key in the activity. */
	static void key(Activity activity, int code) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		idle(100);
	}

	/** Pixels that are not transparent. */
	static int painted(Bitmap bitmap) {
		// A pixel counts unless its whole ARGB value is 0.
		int n = 0;
		for (int y = 0; y < bitmap.getHeight(); y++)
			for (int x = 0; x < bitmap.getWidth(); x++)
				if (bitmap.getPixel(x, y) != 0) n++;
		return n;
	}

	@After
	public void dropGlobal() {
		// Global lives for the process; without this, the next test would start with this test's
		// state.
		Global.finish();
	}
}
