/*
 * Posts runnables, immediately or after a delay, to the Handler made by initializeHandler; it must
 * be called first, on the thread whose looper should run them.
 */
package com.zalrivio.android.igame.utils;

import android.os.Handler;

public class UIThread {

	private static Handler handler;

	public static void executeInUIThread(Runnable r) {
		handler.post(r);
	}
	
	public static void executeInUIThreadDelayed(Runnable r, long delayMillis) {
		handler.postDelayed(r, delayMillis);
	}

	public static void initializeHandler() {
		if (handler == null) {
			//It should be called in UIThread
			handler = new Handler();
		}
	}
	
}
