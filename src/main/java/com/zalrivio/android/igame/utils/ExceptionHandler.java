/*
 * Records crashes in a private app file and in the Android log, so a later run can read and delete
 * the report. initialize installs this class as the process-wide uncaught-exception handler and
 * keeps the previous handler to pass each crash on to. saveCrashLog can also be called directly
 * for a caught error, and then it ends the process.
 */
package com.zalrivio.android.igame.utils;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.zalrivio.android.client.RTS.RTSApplication;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;

public class ExceptionHandler implements java.lang.Thread.UncaughtExceptionHandler
{
	private static boolean gInit = false;

	private static int version;
	private static String platform;
	private static String CRASH_LOG_FILE = "crash.txt";
	
	/**
	 * Captured at construction, so it holds whatever default handler existed before initialize
	 * replaced it.
	 */
	private Thread.UncaughtExceptionHandler fDefault;

	public ExceptionHandler() {
		fDefault = Thread.getDefaultUncaughtExceptionHandler();
	}
	
	/**
	 * Only the first call installs the handler; later calls are ignored, which also keeps the
	 * handler from being chained to itself.
	 */
	public static void initialize(String platform) {
		if (!gInit) {
			gInit = true;
			version = 0;
			ExceptionHandler.platform = platform;
			Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler());
		}
	}
	
	public static void setVersion(int version) {
		ExceptionHandler.version = version;
	}
	
	public void uncaughtException(Thread t, Throwable e) {
		saveCrashLog(t, e, "crash log", false);
		
		if (fDefault != null)
	        fDefault.uncaughtException(t, e);
		else
			System.exit(1);
	}
	
	public static String readCrashLog() {
		String s = null;
		try {
			// Returns null when the file is missing or unreadable, because every exception is
			// swallowed.
			DataInputStream dis = new DataInputStream(RTSApplication.sharedApplication().openFileInput(CRASH_LOG_FILE));
			try {
				s = dis.readUTF();
			} finally {
				dis.close();
			}
		} catch (Exception e) {
		}
		return s;
	}
	
	public static void deleteCrashLog() {
		RTSApplication.sharedApplication().deleteFile(CRASH_LOG_FILE);
	}
	
	public static void saveCrashLog(Thread t, Throwable e, String title) {
		saveCrashLog(t, e, title, true);
	}
	
	private static void saveCrashLog(Thread t, Throwable e, String title, boolean exit) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		pw.println("Android " + title + " at " + new Date().toString());
		pw.println("Exception stack trace");
		try {
			// Prints the last three decimal digits as a dotted version; 123 becomes 1.2.3.
			pw.println("Version: " + String.format("%d.%d.%d", version/100%10, version/10%10, version%10));
			pw.println("Genesis: " + platform);
		} catch (Exception ex) {
		}
		pw.println("Model" + "\t\t:" + Build.MODEL);
		pw.println("Product" + "\t:" + Build.PRODUCT);
		pw.println("Brand" + "\t\t:" + Build.BRAND);
		pw.println("Version" + "\t:" + Build.VERSION.RELEASE);
		pw.println("thread" + "\t:" + t.getName());
		pw.println("");
		e.printStackTrace(pw);
		pw.close();
		String context = sw.toString();
		Log.e("zalriVio", context);
		try {
				// writeUTF throws an IOException, which is logged below, when the encoded report
				// exceeds 65535 bytes, so very long stack traces are not saved.
				DataOutputStream dos = new DataOutputStream(RTSApplication.sharedApplication().openFileOutput(CRASH_LOG_FILE, Context.MODE_PRIVATE));
				try {
					dos.writeUTF(context);
				} finally {
					dos.close();
				}
		} catch (IOException ex) {
			Log.e("zalriVio", "Error write context", ex);
		} catch (Exception ex) {
		}
		
		// When exit is set, ends the process with status 1; callers never regain control.
		if (exit)
			System.exit(1);
	}
}
