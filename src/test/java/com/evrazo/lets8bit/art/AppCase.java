package com.evrazo.lets8bit.art;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;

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

	@After
	public void dropGlobal() {
		Global.finish();
	}
}
