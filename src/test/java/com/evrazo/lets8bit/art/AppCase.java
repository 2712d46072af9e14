package com.evrazo.lets8bit.art;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.WindowManagerGlobal;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

/** Base of the app's tests: each starts the app as Start does, and drops the process-wide Global after. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppCase {

	/** AsyncTasks run in step with the test instead of on a thread that outlives it. */
	@Before
	public void inlineTasks() {
		ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
	}

	/** Starts the app from the launcher and returns the editor. */
	EditAct startEditor() throws Exception {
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
		List<View> list = (List<View>) views.get(WindowManagerGlobal.getInstance());
		return list.get(list.size() - 1);
	}

	/** Taps the view with the given id in the window shown last, then lets the looper run. */
	static void tap(int id) throws Exception {
		top().findViewById(id).performClick();
		idle(100);
	}

	@After
	public void dropGlobal() {
		Global.finish();
	}
}
