/*
 * Manages push-message registration through one shared instance. register and deregister store the
 * delegate, then start a daemon thread that sends a REGISTER or UNREGISTER service intent. Results
 * come back through the static fireResult, which forwards them to whatever delegate is stored at
 * that moment. cancel clears the delegate so that later results are dropped. Callers must go
 * through sharedInstance, since the constructor is private and fireResult reads only the static
 * instance.
 */
package com.zalrivio.android.client.RTS;

import android.app.PendingIntent;
import android.content.Intent;
import android.util.Log;

import com.zalrivio.android.igame.view.IEngine;

public class C2DMManager {

	public static final int RESULT_REGISTERED = 0;
	public static final int RESULT_DEREGISTERED = 1;
	public static final int RESULT_NETWORK_ERROR = 2;
	public static final int RESULT_UNKNOWN_ERROR = 3;
	public static final int RESULT_NEED_GOOGLE_LOGIN = -1;

	public static interface C2DMRegisterDelegate {

		public void onResult(int errorCode, String deviceToken);
	}

	private C2DMRegisterDelegate callback;
	private C2DMRegisterHandler registerHandler;
	private C2DMDeregisterHandler deregisterHandler;
	private static C2DMManager gMgr;

	public static C2DMManager sharedInstance() {

		if (gMgr == null) {
			gMgr = new C2DMManager();
		}
		return gMgr;
	}

	/**
	 * Does nothing if no instance exists or no delegate is set, for example after cancel, so a
	 * late result is dropped.
	 */
	public static void fireResult(int errorCode, String deviceToken) {

		if (gMgr != null && gMgr.callback != null) {
			gMgr.callback.onResult(errorCode, deviceToken);
		}
	}

	private C2DMManager() {

	}

	@SuppressWarnings("unused")
	public void register(C2DMRegisterDelegate delegate) {

		// Locking on the instance keeps the delegate swap and the thread replacement from
		// interleaving with cancel or another register.
		synchronized (this) {
			callback = delegate;

			if (registerHandler != null) {
				// An exception from stopping the previous thread is only logged, so a new thread
				// still starts.
				try {
					registerHandler.stop();
				} catch (Exception e) {
					Log.v("C2DM", "Register Cancelled");
				}
			}
			registerHandler = new C2DMRegisterHandler();
			// Marked as a daemon so that the thread does not hold the process open.
			registerHandler.setDaemon(true);
			registerHandler.start();
		}
	}

	@SuppressWarnings("unused")
	public void deregister(C2DMRegisterDelegate delegate) {

		synchronized (this) {
			callback = delegate;

			if (registerHandler != null) {
				try {
					registerHandler.stop();
				} catch (Exception e) {
					Log.v("C2DM", "Deregister Cancelled");
				}
			}
			// The outcome still arrives through fireResult, and goes to the delegate set above.
			deregisterHandler = new C2DMDeregisterHandler();
			deregisterHandler.setDaemon(true);
			deregisterHandler.start();
		}
	}

	public void cancel() {

		synchronized (this) {
			// Clearing the delegate means fireResult ignores any result that arrives after this
			// call.
			callback = null;

			if (registerHandler != null) {
				try {
					registerHandler.stop();
				} catch (Exception e) {
					Log.v("C2DM", "Cancelled");
				}
			}
			registerHandler = null;
		}
	}

	private class C2DMRegisterHandler extends Thread {

		public void run() {

			Intent registrationIntent = new Intent(
					"com.google.android.c2dm.intent.REGISTER");
			// Android 5 and later take only explicit service intents.
			registrationIntent.setPackage("com.google.android.gsf");
			// The empty broadcast PendingIntent identifies this application to the registration
			// service.
			registrationIntent.putExtra("app", PendingIntent.getBroadcast(
					IEngine.activity, 0, new Intent(), 0));

			registrationIntent.putExtra("sender", "sender@push.example");

			// Only hands the request to the service. The thread ends right after, and no reply is
			// read here.
			IEngine.activity.startService(registrationIntent);
		}
	}

	/* Unregister */
	private class C2DMDeregisterHandler extends Thread {

		public void run() {

			Intent unregIntent = new Intent(
					"com.google.android.c2dm.intent.UNREGISTER");
			unregIntent.setPackage("com.google.android.gsf");
			unregIntent.putExtra("app", PendingIntent.getBroadcast(
					IEngine.activity, 0, new Intent(), 0));
			IEngine.activity.startService(unregIntent);
		}
	}
}
