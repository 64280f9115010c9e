package com.zalrivio.android.igame.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.zalrivio.android.igame.view.IEngine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Runs callbacks later on the main thread, which is also the game and GL thread. start* may be
 * called from any thread. While deactivated nothing runs, but the tasks are kept and run after
 * activate, overdue ones on the first tick.
 */
public class UITimer {

	public static class Task {
		private final Runnable callback;
		private final long interval;
		private final boolean repeating;
		private long due;
		private volatile boolean cancelled;

		private Task(Runnable callback, long interval, boolean repeating) {
			this.callback = callback;
			this.interval = interval;
			this.repeating = repeating;
			this.due = SystemClock.uptimeMillis() + interval;
		}

		/**
		 * Any thread, also inside the task's own callback. After this returns the callback does
		 * not start again.
		 */
		public void cancel() {
			cancelled = true;
		}
	}

	private static UITimer sharedTimer;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<Task> tasks = new ArrayList<Task>();
	private boolean active;
	private boolean scheduled;

	private final Runnable tick = new Runnable() {
		public void run() {
			tick();
		}
	};

	public static synchronized UITimer sharedTimer() {
		if (sharedTimer == null) {
			sharedTimer = new UITimer();
		}
		return sharedTimer;
	}

	public static void activate() {
		UITimer timer = sharedTimer();
		synchronized (timer) {
			timer.active = true;
			// The tick is posted afresh rather than trusting an earlier post.
			timer.handler.removeCallbacks(timer.tick);
			timer.scheduled = false;
			timer.schedule();
		}
	}

	public static void deactivate() {
		UITimer timer = sharedTimer();
		synchronized (timer) {
			timer.active = false;
			timer.handler.removeCallbacks(timer.tick);
			timer.scheduled = false;
		}
	}

	/**
	 * name is a label only; nothing looks tasks up by it, and equal names do not replace each other.
	 */
	public Task startOneShot(String name, float seconds, Runnable callback) {
		return start(new Task(callback, (long)(seconds * 1000), false));
	}

	/**
	 * The first run is one interval later, never inside this call.
	 */
	public Task startRepeating(String name, float seconds, Runnable callback) {
		return start(new Task(callback, (long)(seconds * 1000), true));
	}

	private synchronized Task start(Task task) {
		tasks.add(task);
		schedule();
		return task;
	}

	/**
	 * Called with the lock held. Ticks only while active and tasks are pending.
	 */
	private void schedule() {
		if (active && !scheduled && !tasks.isEmpty()) {
			scheduled = true;
			handler.postDelayed(tick, IEngine.TIMER_INTERVAL);
		}
	}

	/**
	 * Due tasks run outside the lock, in due order, so callbacks may start or cancel tasks. One-shots
	 * leave the list before they run. A repeating task that fell behind is rescheduled from now
	 * rather than run several times.
	 */
	private void tick() {
		List<Task> due = new ArrayList<Task>();
		synchronized (this) {
			scheduled = false;
			if (!active)
				return;

			long now = SystemClock.uptimeMillis();
			for (int i = 0; i < tasks.size(); i++) {
				Task task = tasks.get(i);
				if (task.cancelled)
					tasks.remove(i--);
				else if (task.due <= now)
					due.add(task);
			}
			Collections.sort(due, new Comparator<Task>() {
				public int compare(Task a, Task b) {
					return a.due < b.due ? -1 : (a.due > b.due ? 1 : 0);
				}
			});
			for (Task task : due) {
				if (!task.repeating) {
					tasks.remove(task);
				} else {
					task.due += task.interval;
					if (task.due <= now)
						task.due = now + task.interval;
				}
			}
			schedule();
		}

		for (Task task : due) {
			if (!task.cancelled)
				task.callback.run();
		}
	}

}
