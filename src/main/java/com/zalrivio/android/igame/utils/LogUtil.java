/*
 * Sends tagged debug or error messages to the Android log, only in debuggable builds and while
 * both enable flags are set.
 */
package com.zalrivio.android.igame.utils;

import android.util.Log;

import com.zalrivio.android.igame.view.IEngine;

public class LogUtil {
	private static final String TAG = "Genesis::";

	private static boolean ALL_LOG_ENABLE = true;
	private static boolean COMMON_LOG_ENABLE = true;

	 
	public static void common(boolean isError, String name, String msg) {
		if (!IEngine.isDebuggable) {
			return;
		}
		
		if (!ALL_LOG_ENABLE) {
			return;
		}
		
		if (!COMMON_LOG_ENABLE) {
			return;
		}
		
		// A name "Net" yields tag "Genesis::Net"; a null name yields just "Genesis::".
		String newTAG = TAG + (name == null ? "" : name);
		if (!isError) {
			Log.d(newTAG, msg);
		} else {
			Log.e(newTAG, msg);
		}
	}
}
