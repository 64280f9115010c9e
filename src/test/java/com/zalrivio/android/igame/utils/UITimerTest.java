/*
 * Drives the shared UITimer under Robolectric, moving the main looper's clock forward with idle.
 * The tests check that a one-shot task started off the main thread runs on the main thread after
 * its delay, that a repeating task first waits one interval and can cancel itself, and that tasks
 * kept over deactivate run once activate is called.
 */
package com.zalrivio.android.igame.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UITimerTest {
	private final UITimer timer = UITimer.sharedTimer();

	@Before
	public void activate() {
		// Every test uses the same timer and one test deactivates it, so each test starts from an
		// activated timer.
		UITimer.activate();
	}

	private static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	@Test
	public void taskStartedOnAnotherThreadRunsOnTheMainThread() throws Exception {
		final Thread[] ranOn = new Thread[1];
		Thread thread = new Thread(() -> timer.startOneShot("Background", 0.1f, () -> ranOn[0] = Thread.currentThread()));
		thread.start();
		thread.join();

		// At 50 ms the 0.1 delay has not yet passed, and by 150 ms it has.
		idle(50);
		assertNull(ranOn[0]);
		idle(100);
		assertSame(Looper.getMainLooper().getThread(), ranOn[0]);
	}

	@Test
	public void repeatingTaskWaitsAnIntervalAndCancelsFromItsOwnCallback() {
		final UITimer.Task[] task = new UITimer.Task[1];
		final int[] runs = new int[1];
		// The callback reads the field that start assigns, as Bluetooth's connect watchdog does.
		task[0] = timer.startRepeating("Repeating", 0.1f, () -> {
			if (++runs[0] == 2)
				task[0].cancel();
		});
		assertEquals(0, runs[0]);

		// A 0.1 interval over 1000 ms leaves room for about ten runs, so a count of 2 shows the
		// cancel stopped the task.
		idle(1000);
		assertEquals(2, runs[0]);
	}

	@Test
	public void deactivatedTimerKeepsTasksAndRunsThemAfterActivate() {
		final List<String> ran = new ArrayList<String>();
		timer.startOneShot("Before", 0.1f, () -> ran.add("Before"));
		UITimer.deactivate();
		timer.startOneShot("While", 0.2f, () -> ran.add("While"));

		idle(1000);
		assertEquals(0, ran.size());

		UITimer.activate();
		idle(30);
		assertEquals(2, ran.size());
		assertEquals("Before", ran.get(0));
	}
}
