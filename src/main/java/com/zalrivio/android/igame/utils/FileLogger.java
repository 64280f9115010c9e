/*
 * Keeps one debug-only log file on external storage, replaced at each first use, and writes each
 * message both to it and to the Android log. Each line gets a running sequence number.
 */
package com.zalrivio.android.igame.utils;

import android.os.Environment;
import android.util.Log;

import com.zalrivio.android.igame.view.IEngine;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import junit.framework.Assert;

public class FileLogger {
	private static FileLogger gFileLogger;

	private FileOutputStream fos;
	private String logFilePath;
	private int lineNumber;
	
	private FileLogger() {
		// In non-debuggable builds fos stays null; writeLog checks the same flag, so it is never
		// used.
		if (IEngine.isDebuggable) {
			File sdCard = Environment.getExternalStorageDirectory();
			File file = new File(sdCard.getAbsolutePath() + "/genesis.log");
			// Deleting first means each process starts a fresh file.
			if (file.exists())
				file.delete();
			try {
				file.createNewFile();
			} catch (IOException e) {
				Assert.assertTrue(false);
			}
			logFilePath = file.getAbsolutePath();
			try {
				fos = new FileOutputStream(logFilePath);
			} catch (FileNotFoundException e) {
				Assert.assertTrue(false);
			}
		}
	}

	public static FileLogger sharedLogger() {
		if (gFileLogger == null)
			gFileLogger = new FileLogger();
		return gFileLogger;
	}
	
	public synchronized void writeLog(String log) {
		if (IEngine.isDebuggable) {
			Log.d("FileLog", log);
			try {
				// The counter is padded to six digits; the seventh line for "start" is
				// "[000006]start".
				String l = String.format("[%06d]%s\n", lineNumber++, log);
				fos.write(l.getBytes("UTF-8"));
				fos.flush();
			} catch (IOException e) {
				Assert.assertTrue(false);
			}
		}
	}
	
	public synchronized void writeLog(String tag, String log) {
		if (IEngine.isDebuggable) {
			Log.d(tag, log);
			try {
				String l = String.format("[%06d][%s]%s\n", lineNumber++, tag, log);
				fos.write(l.getBytes("UTF-8"));
				fos.flush();
			} catch (IOException e) {
				Assert.assertTrue(false);
			}
		}
	}
}
