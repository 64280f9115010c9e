/*
 * Handles C2DM push broadcasts. Registration results are turned into numeric codes passed to
 * C2DMManager.fireResult. Received messages are shown as a toast plus a status bar notification,
 * but only while Option.sharedOption.c2dmStatus is 2; otherwise they are dropped. The last
 * registration id is kept in a static field shared by every receiver instance.
 */
package com.zalrivio.android.client.RTS;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.zalrivio.android.client.Data.BaseData;
import com.zalrivio.android.client.Data.Option;

public class RTSBroadcastReceiver extends BroadcastReceiver {

	/**
	 * Holds the id extra of the latest registration intent. It is written before the error check,
	 * so a failed registration overwrites it too.
	 */
	static String registration_id = null;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals("com.google.android.c2dm.intent.REGISTRATION")) {
			handleRegistration(context, intent);
		}
		else if (intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE")) {
			if (Option.sharedOption.c2dmStatus == 2) {
				
				String title = context.getString(R.string.app_name);
				String message = intent.getExtras().getString("msg");
				String url = intent.getExtras().getString("url");
				// messages[56] is a format string filled with the app name and the pushed text.
				// The same string serves as the toast text, the notification ticker and the
				// notification tag.
				String tickerText = String.format(BaseData.sharedData.messages[56], title, message);

				// ToastLong
				Toast toast = Toast.makeText(context, tickerText, Toast.LENGTH_LONG);
				toast.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, 150);
				toast.show();

				// Notification
				NotificationManager nmgr = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
				Notification notification = new Notification(R.drawable.icon, tickerText, System.currentTimeMillis());
				notification.flags |= Notification.FLAG_AUTO_CANCEL;
				notification.defaults |= Notification.DEFAULT_ALL;
				PendingIntent contentIntent;
				// A non-empty url opens in a viewing activity, with NEW_TASK added because the
				// intent is started from outside any task. Without a url, tapping the notification
				// opens the game activity.
				if (url != null && url.length() > 0) {
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					contentIntent = PendingIntent.getActivity(context, 0, i, 0);
				}
				else {
					Intent i = new Intent(context, RTSGameActivity.class);
					contentIntent = PendingIntent.getActivity(context, 0, i, 0);
				}
				notification.setLatestEventInfo(context, title, message, contentIntent);
				// The tag is the ticker text and the id is 0, so a second push with identical text
				// replaces the earlier notification instead of adding another.
				nmgr.notify(tickerText, 0, notification);
			}
		}
	}

	private void handleRegistration(Context context, Intent intent) {

		registration_id = intent.getStringExtra("registration_id");

		Log.v("C2DM","registration_id====>"+registration_id);

		String error = intent.getStringExtra("error");

		// Result codes are 0 for success with the id and 1 for unregistered. 2 is service
		// unavailable, and -1 is a missing account or failed authentication. 3 is any other error,
		// or an intent with no error, no unregistered flag and no id.
		if(error != null){

			Log.v("C2DM","Registration failed, should try again later. :"+error);
			if ("SERVICE_NOT_AVAILABLE".equalsIgnoreCase(error)) {
				Log.d("C2DM", "SERVICE_NOT_AVAILABLE");
				C2DMManager.fireResult(2,"");
			} else if ("ACCOUNT_MISSING".equalsIgnoreCase(error)) {
				Log.d("C2DM", "ACCOUNT_MISSING");
				C2DMManager.fireResult(-1,"");
			} else if ("AUTHENTICATION_FAILED".equalsIgnoreCase(error)) {
				Log.d("C2DM", "AUTHENTICATION_FAILED");
				C2DMManager.fireResult(-1,"");
			} else {
				if ("TOO_MANY_REGISTRATIONS".equalsIgnoreCase(error)) {
					Log.d("C2DM", "TOO_MANY_REGISTRATIONS");

				} else if ("INVALID_SENDER".equalsIgnoreCase(error)) {
					Log.d("C2DM", "INVALID_SENDER");

				} else if ("PHONE_REGISTRATION_ERROR".equalsIgnoreCase(error)) {
					Log.d("C2DM", "PHONE_REGISTRATION_ERROR");

				}
				// Any other error is reported as a failure.
				C2DMManager.fireResult(3,"");
			}
		} else if (intent.getStringExtra("unregistered") != null){

			Log.v("C2DM","unregistration done, new messages from the authorized sender will be rejected<<<<<");
			C2DMManager.fireResult(1,"");

		} else if (registration_id != null){

			Log.v("C2DM","registration_id complete!!");
			C2DMManager.fireResult(0,registration_id);

		} else {

			C2DMManager.fireResult(3,"");
		}

	}
}
