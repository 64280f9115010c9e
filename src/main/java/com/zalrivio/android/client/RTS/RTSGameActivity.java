/*
 * Hosts the game as a full-screen landscape activity that embeds an EAGLView at a fixed 480x320
 * and keeps the screen on with a wake lock. The view's state delegate loads data and starts sound,
 * network and timers when rendering becomes active, shows a consent screen until agreement is
 * stored in preferences, and tears everything down on resign. Back presses open an exit dialog
 * that closes the network links and ends the process through closeAllActivity. Activity results go
 * first to an optional registered listener and then to the settings and consent handlers. Platform
 * messages appear as a single replaceable toast.
 */
package com.zalrivio.android.client.RTS;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.zalrivio.android.client.Content.Content;
import com.zalrivio.android.client.Data.BaseData;
import com.zalrivio.android.client.Data.MenuData;
import com.zalrivio.android.client.Data.Option;
import com.zalrivio.android.client.Data.VersionData;
import com.zalrivio.android.client.Interface.Menu.LogoLayer;
import com.zalrivio.android.client.Network.Battlenet;
import com.zalrivio.android.client.Network.Bluetooth;
import com.zalrivio.android.client.Sound.Sound;
import com.zalrivio.android.igame.utils.UITimer;
import com.zalrivio.android.igame.view.EAGLView;
import com.zalrivio.android.igame.view.IEngine;
import com.google.android.vending.expansion.downloader.Helpers;

import java.util.List;

public class RTSGameActivity extends Activity {
	
	/**
	 * A listener given to startActivityWithDelegate whose request code equals one of these also
	 * triggers the matching built-in case in onActivityResult.
	 */
	private static final int ACTIVITY_CODE_SETTINGS = 900;
	private static final int ACTIVITY_CODE_CONSENT = 901;
	private static final int MENU_SETTINGS = Menu.FIRST;

	private EAGLView glview;
	private OnActivityResultListener activityResultListener;
	private UnlockReceiver unlockReceiver;

	public interface OnActivityResultListener {
		public int activityRequestCode();
		public void onActivityResult(int requestCode, int resultCode, Intent data);
	}
	
		@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        // Must run before setContentView below, because the framework rejects window feature
        // requests once content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        PowerManager pm = (PowerManager)this.getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "Genesis Wake Lock");
        wakeLock.acquire();
        
        LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View root = inflater.inflate(R.layout.main, null);
        ViewGroup rootViewGroup = (ViewGroup)root.findViewById(R.id.mainLayout);
        
        final int engineWidth = 480;
        final int engineHeight = 320;
        IEngine.init(this, rootViewGroup, engineWidth, engineHeight);
        Content.open();
        glview = new EAGLView(this, new EAGLViewStateDelegate());
        glview.setForcedLandscape(false);
        glview.setProjection(engineWidth, engineHeight, false);
        if (IEngine.isDebuggable) {
			glview.setShowfps(true);
		}
    	FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,FrameLayout.LayoutParams.FILL_PARENT);
    	rootViewGroup.addView(glview, params);
    	setContentView(root);
    	
		RTSApplication app = (RTSApplication)getApplication();
	    
	    DisplayMetrics metrics = new DisplayMetrics();
	    this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
    }
    
    boolean expansionFilesDelivered() {
        // Looks up the main expansion file for version 3 and checks that it exists with the
        // expected byte size; a file whose size differs is kept, not deleted.
        String fileName = Helpers.getExpansionAPKFileName(this, true, 3);
        return Helpers.doesFileExist(this, fileName, 29669893L, false);
    }
	
    @Override
    public void onResume() {
        super.onResume();
        
        // While the screen is locked, resume the view only once the user unlocks it.
        KeyguardManager km = (KeyguardManager)getSystemService(Context.KEYGUARD_SERVICE);
        if (km.inKeyguardRestrictedInputMode()) 
        {
        	// The null check stops a second onResume, while the screen is still locked, from
        	// registering another receiver.
        	if (unlockReceiver == null) {
        	IntentFilter unlockReceiverfilter = new IntentFilter();    		
        	unlockReceiverfilter.addAction("android.intent.action.USER_PRESENT");
        	unlockReceiver  = new UnlockReceiver();
        	this.registerReceiver(unlockReceiver, unlockReceiverfilter);
        	}
        }
        else 
        {
        	glview.onResume();
        }
        
        if (!wakeLock.isHeld()) {
        	wakeLock.acquire();
        }
        
        NotificationManager nmgr = (NotificationManager)RTSApplication.sharedApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		// Clears every notification of this app, including those posted by RTSBroadcastReceiver,
		// whenever the game comes to the front.
		nmgr.cancelAll();
    }
      
    @Override
    public void onPause() {
        super.onPause();
        glview.onPause();
        if (wakeLock.isHeld()) {
        	wakeLock.release();
        }
    }
    
    @Override
    public void onDestroy() {
        // onDestroy can follow a pause that already released the lock, hence the isHeld check. An
        // unlock receiver still pending from a locked resume is removed here.
        if (wakeLock.isHeld()) {
        	wakeLock.release();
        }
        if (unlockReceiver != null) {
        	unregisterReceiver(unlockReceiver);
        	unlockReceiver = null;
        }
        super.onDestroy();
    }
    
    @Override
	public void onBackPressed() {
    	AlertDialog.Builder builder = new AlertDialog.Builder(IEngine.activity);
    	builder.setIcon(R.drawable.icon);
    	builder.setTitle(R.string.app_name);
    	builder.setMessage(BaseData.sharedData.messages[46]);
    	// Confirming cancels any pending toast and closes both network links before
    	// closeAllActivity ends the process.
    	builder.setPositiveButton(BaseData.sharedData.messages[47], new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {				
				if(singletonToast != null){
					singletonToast.cancel();
					singletonToast = null;
				}
				Battlenet.close();
	    		Bluetooth.close();
	    		
	    		closeAllActivity(RTSGameActivity.this);
	    		dialog.dismiss();
			}    		
		});
    	builder.setNegativeButton(BaseData.sharedData.messages[48], new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		});
        builder.setCancelable(true);
        AlertDialog dialog = builder.create();
        dialog.show();
    }    
    
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
    {
    	// Before API level 5 there is no onBackPressed dispatch, so the first back key-down calls
    	// it here. Repeat events from a held key are ignored.
    	if (android.os.Build.VERSION.SDK_INT < 5) {
	    	if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
	    		onBackPressed();
	    		return false;
	    	}
    	}
    	return super.onKeyDown(keyCode, event);    
    }
    
    @Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
    {
    	// When the default key-down handling tracks the back key, a complete, uncanceled press
    	// arrives here. Returning without calling super keeps the framework from also running its
    	// own back handling.
    	if(keyCode == KeyEvent.KEYCODE_BACK && event.isTracking() && !event.isCanceled()) {
    		onBackPressed();
    		return false;
    	}
    	return super.onKeyUp(keyCode, event);
    }
    
    /**
     * Finishes the given activity with RESULT_OK. Unless c2dmStatus is 2, it then has
     * ActivityManager restart the package, and on every path it ends the VM with System.exit(0).
     * Example: with c2dmStatus 2, only finish and exit run.
     */
    public static void closeAllActivity(Activity activity) {
		activity.setResult(RESULT_OK);
		activity.finish();

        if( Option.sharedOption.c2dmStatus != 2 )
        {			
        	// Build.VERSION.SDK is the API level as a string. Below 8, restartPackage is called
        	// once directly; otherwise the polling thread below makes the call.
        	int nSDKVersion = Integer.parseInt(Build.VERSION.SDK);
        		
        	final ActivityManager actMng = (ActivityManager)activity.getSystemService(Activity.ACTIVITY_SERVICE);
        	
        	if( nSDKVersion < 8 )
        	{
        		actMng.restartPackage(activity.getPackageName());
        	}
        	else
        	{
        		final String strProcessName = activity.getApplicationInfo().processName;
        		final String strPackageName = activity.getPackageName();
        		
        		// Keeps restarting the package whenever its process has gone to the background.
        		new Thread(new Runnable() {

        			public void run() 
        			{        			
        				// The loop has no exit of its own. Each pass scans for this app's process
        				// and restarts the package only when its importance value is at or above
        				// BACKGROUND. Larger values mean less important, so empty processes match
        				// as well.
        				while(true)
        				{
        					List<ActivityManager.RunningAppProcessInfo> list = actMng.getRunningAppProcesses(); 
        					for(ActivityManager.RunningAppProcessInfo rap : list) 
        					{ 
        						if(rap.processName.equals(strProcessName)) 
        						{ 
        							if( rap.importance >= ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND )
        							{
        								Log.v("Active",RTSGameActivity.class.getSimpleName()+":Found processName : "+rap.processName);        		        				
        								actMng.restartPackage(strPackageName);
        							}
        							Thread.yield();
        							break;
        						} 
        					} 			        				
        				}
        			}
        			
        		}, "Process Killer").start();
        	}
			
		}
		
		System.exit(0);	
	}
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_SETTINGS, 0, BaseData.sharedData.messages[49]).setIcon(android.R.drawable.ic_menu_manage);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        case MENU_SETTINGS:
	            {
	            	Intent intent = new Intent(this, SettingsActivity.class);
	            	startActivityForResult(intent, ACTIVITY_CODE_SETTINGS);
	            }
	            return true;
	        default:
	            return false;
	    }
	}
	
	private class EAGLViewStateDelegate implements EAGLView.StateDelegate
	{
		/**
		 * Data is loaded before the services are activated and before engine message 0 is sent.
		 * The consent screen opens on each activation until the agree flag is stored in AGREE_v1.
		 */
		public void eaglDidBecomeActive() 
		{			
			VersionData.load();
			BaseData.load();
			MenuData.activate();
			Sound.sharedSound.activate();
			Battlenet.activate();
			Bluetooth.activate();
			UITimer.activate();
			
			RTSGameActivity.this.glview.message(0, null);
			
			SharedPreferences prefs = getSharedPreferences("AGREE_v1", 0);
			boolean agree = prefs.getBoolean("agree", false);
			if (!agree) {
				Intent i = new Intent(RTSGameActivity.this, ConsentActivity.class);
				RTSGameActivity.this.startActivityForResult(i, ACTIVITY_CODE_CONSENT);
			}
		}

		/**
		 * At launch the same data is loaded as on activation, except that MenuData is loaded
		 * rather than activated, and the logo is added as the first layer.
		 */
		public void eaglDidFinishLaunching() 
		{			
			VersionData.load();
			BaseData.load();
			MenuData.load();
			
			RTSGameActivity.this.glview.addLayer(new LogoLayer());
		}

		/**
		 * Mirrors activation: engine message 1 and the timer stop first, then sound and network.
		 * Data is freed last, together with cached content.
		 */
		public void eaglWillResignActive() 
		{			
			RTSGameActivity.this.glview.message(1, null);
			
			UITimer.deactivate();
			Sound.sharedSound.deactivate();
			Battlenet.deactivate();
			Bluetooth.deactivate();
			
			VersionData.destroy();
			BaseData.destroy();
			MenuData.deactivate();
			Content.clear();
		}

		public void eaglError(Throwable ex) {
			Log.e("Error", ex.toString(), ex);
		}
	}
	
	private class UnlockReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) 
    	{
    		if(intent.getAction().equals(Intent.ACTION_USER_PRESENT))
    		{
    			// Resumes the view once the user unlocks, then unregisters itself, so this happens
    			// once per locked resume.
    			RTSGameActivity.this.glview.onResume();	

    			if(RTSGameActivity.this.unlockReceiver != null)
    			{
    				RTSGameActivity.this.unregisterReceiver(RTSGameActivity.this.unlockReceiver);
    				RTSGameActivity.this.unlockReceiver = null;
    			}
    		}
    	}
	}
	
	public void startActivityWithDelegate(Intent intent, OnActivityResultListener listener)
	{
		// Only one listener is kept. A later call replaces it, and it is not cleared after its
		// result arrives.
		activityResultListener = listener;
		this.startActivityForResult(intent, listener.activityRequestCode());
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// The listener gets the result first; the built-in cases below then still run for the same
		// request code.
		if(activityResultListener != null && requestCode == activityResultListener.activityRequestCode())
			activityResultListener.onActivityResult(requestCode, resultCode, data);
		
		switch (requestCode) {
			case ACTIVITY_CODE_SETTINGS:
				// Accepted debug settings turn test mode on and show messages[50]. Any other
				// outcome turns it off, including a settings screen left without accepting.
				if (SettingsActivity.debugSettingsAccepted()) {
					Option.sharedOption.setTestEnabled(true);
					sendPlatformMessage(BaseData.sharedData.messages[50]);
				}
				else {
					Option.sharedOption.setTestEnabled(false);
				}
				break;
			case ACTIVITY_CODE_CONSENT:
				// RESULT_OK stores agree=true, so later activations skip consent. Any other
				// result, such as backing out, exits through closeAllActivity.
				if (resultCode == Activity.RESULT_OK) {
					SharedPreferences prefs = getSharedPreferences("AGREE_v1", 0);
					SharedPreferences.Editor editor = prefs.edit();
					editor.putBoolean("agree", true); 
					editor.commit();
				}
				else {
					closeAllActivity(this);
				}
				break;
		}
	}
	
	/**
	 * At most one toast is shown at a time. Each platform message cancels the previous one, and
	 * the exit dialog cancels it too.
	 */
	private Toast singletonToast;
	/**
	 * Acquired in onCreate and again in onResume only if not held, and released in onPause and
	 * onDestroy only if held. The isHeld checks keep this reference-counted lock at a single
	 * count, so one release frees it.
	 */
	private PowerManager.WakeLock wakeLock;
	
	public void sendPlatformMessage(IEngine.PlatformMessage msg) {
		if (singletonToast != null) {
			singletonToast.cancel();
			singletonToast = null;
		}
		
		// Any value not listed returns without showing a toast, after the previous toast has
		// already been canceled.
		switch (msg) {
			case NETWORK_OFFLINE :
				singletonToast = Toast.makeText(this, BaseData.sharedData.messages[51], Toast.LENGTH_SHORT);
				break;
			case NETWORK_AIRPLANE :
				singletonToast = Toast.makeText(this, BaseData.sharedData.messages[52], Toast.LENGTH_SHORT);
				break;
			case NETWORK_3G :
				singletonToast = Toast.makeText(this, BaseData.sharedData.messages[53], Toast.LENGTH_SHORT);
				break;
			case MEMORY_INSUFFICIENT :
				singletonToast = Toast.makeText(this, BaseData.sharedData.messages[54], Toast.LENGTH_SHORT);
				break;
			case NOT_SUPPORT_BLUETOOTH :
				singletonToast = Toast.makeText(this, BaseData.sharedData.messages[55], Toast.LENGTH_SHORT);
				break;
			default :
				return;
		}

		singletonToast.show();
	}
	
	public void sendPlatformMessage(String msg) {
		if (singletonToast != null) {
			singletonToast.cancel();
			singletonToast = null;
		}
		singletonToast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
		singletonToast.show();
	}
	
}
