/*
 * Tracks which kind of network the device is on and tells one listener when that kind changes. A
 * lazily built singleton reads the state once at construction, after which a connectivity
 * broadcast receiver calls setNetworkStateChanged. That method re-reads the state through
 * checkNetworkAccessibility, logs the new kind, and one second later, via a UITimer one-shot,
 * passes the current state to the listener. IEngine.activity must be set before the first
 * sharedManager call, and the receiver is registered on IEngine.application.
 */
package com.zalrivio.android.client.Network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.util.Log;

import com.zalrivio.android.igame.utils.UITimer;
import com.zalrivio.android.igame.view.IEngine;

import junit.framework.Assert;

public class NetworkManager {
    /**
     * May stay null; the timer callback checks it before each use.
     */
    private OnChangeNetwrokAccessibilityListener changeNetworkAccessibilityListener;
    private ConnectivityManager connManager;

    /**
     * Order matters here: networkEnabled treats any value of NETWORK_ON_WIFI (2) or more as
     * connected, so a new connected state must be numbered 2 or above and an unconnected one below
     * it.
     */
    public static final int NETWORK_OFFLINE = 0;
    public static final int NETWORK_AIRPLANE = 1;
    public static final int NETWORK_ON_WIFI = 2;
    public static final int NETWORK_ON_MOBILE = 3;
    public static final int NETWORK_ON_MOBILE_LTE = 4;

    /**
     * Last state seen, seeded in the constructor so the first broadcast notifies only if the state
     * really differs.
     */
    private int activeNetwork;

    private static NetworkManager gManager;
    private NetworkManager() {
        connManager  = (ConnectivityManager)IEngine.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        activeNetwork = checkNetworkAccessibility(false);
        // Android's connectivity-change broadcast reports each change of network.
        IEngine.application.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                setNetworkStateChanged();
            }
        }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }
    /**
     * Creates the instance on the first call only; the assertion makes a call made before
     * IEngine.activity exists fail right here rather than inside the constructor.
     */
    public static NetworkManager sharedManager() {
        if (gManager == null) {
            Assert.assertTrue(IEngine.activity != null);
            gManager = new NetworkManager();
        }
        return gManager;
    }

    public interface OnChangeNetwrokAccessibilityListener {
        void onStateChanged(int newState);
    }

    /**
     * A later call replaces the previous listener, and passing null stops notifications.
     */
    public void setOnChangeNetwrokAccessibilityListener(OnChangeNetwrokAccessibilityListener listener) {
        changeNetworkAccessibilityListener = listener;
    }

    public void setNetworkStateChanged() {
        int newActiveNetwork = checkNetworkAccessibility(false);
        // A broadcast that leaves the kind unchanged, such as Wi-Fi reconnecting to Wi-Fi, is
        // ignored by this comparison.
        if (activeNetwork != newActiveNetwork) {
            activeNetwork = newActiveNetwork;

            switch (activeNetwork) {
                case NetworkManager.NETWORK_ON_WIFI:
                    Log.v("Network", "ActiveNetwork: WIFI");
                    break;
                case NetworkManager.NETWORK_ON_MOBILE:
                    Log.v("Network", "ActiveNetwork: mobile");
                    break;
                case NetworkManager.NETWORK_ON_MOBILE_LTE:
                    Log.v("Network", "ActiveNetwork: mobile LTE");
                    break;
                case NetworkManager.NETWORK_AIRPLANE:
                    Log.v("Network", "ActiveNetwork: Airplane");
                    break;
                case NetworkManager.NETWORK_OFFLINE:
                    Log.v("Network", "ActiveNetwork: Offline");
                    break;
            }

            // The runnable reads activeNetwork when it runs, not when it was scheduled, so if the
            // state changes again within that second the listener gets the newer value.
            UITimer.sharedTimer().startOneShot("NetworkStageChangedTimer", 1.0f, new Runnable() {
                @Override
                public void run() {
                    if (NetworkManager.this.changeNetworkAccessibilityListener != null) {
                        NetworkManager.this.changeNetworkAccessibilityListener.onStateChanged(activeNetwork);
                    }
                }
            });
        }
    }

    public boolean networkEnabled(boolean sendPlatformMessage) {
        // Example: airplane gives 1 and offline gives 0, both below 2, so the result is false;
        // mobile (3) or LTE (4) gives true.
        return (checkNetworkAccessibility(sendPlatformMessage) >= NETWORK_ON_WIFI);
    }

    public int checkNetworkAccessibility(boolean sendPlatformMessage) {
        int retval = NETWORK_OFFLINE;

        // Airplane mode is read first and wins over any connection; the default 0 treats a missing
        // setting as off.
        boolean isAirPlaneMode =  Settings.System.getInt(IEngine.activity.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) == 1;

        if (isAirPlaneMode) {
            retval = NETWORK_AIRPLANE;

            if (sendPlatformMessage) {
                IEngine.activity.sendPlatformMessage(IEngine.PlatformMessage.NETWORK_AIRPLANE);
            }
        }
        else {
            // Types are checked in the order mobile, WIMAX, Wi-Fi, and the first that is connected
            // or connecting decides; with both mobile data and Wi-Fi up, the result is
            // NETWORK_ON_MOBILE.
            NetworkInfo info = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (info != null && info.isConnectedOrConnecting()) {
                if (sendPlatformMessage) {
                    IEngine.activity.sendPlatformMessage(IEngine.PlatformMessage.NETWORK_3G);
                }
                retval = NETWORK_ON_MOBILE;
            } else {
                // WIMAX is reported as NETWORK_ON_MOBILE_LTE but sends the same NETWORK_3G
                // platform message as mobile.
                info = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIMAX);
                if (info != null && info.isConnectedOrConnecting()) {
                    if (sendPlatformMessage) {
                        IEngine.activity.sendPlatformMessage(IEngine.PlatformMessage.NETWORK_3G);
                    }
                    retval = NETWORK_ON_MOBILE_LTE;
                } else {
                    info = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                    if (info != null && info.isConnectedOrConnecting()) {
                        // Wi-Fi is the only connected case that sends no platform message.
                        retval = NETWORK_ON_WIFI;
                    } else {
                        // Offline is the fall-through: retval keeps its initial NETWORK_OFFLINE
                        // when none of the three types is connected or connecting.
                        if (sendPlatformMessage) {
                            IEngine.activity.sendPlatformMessage(IEngine.PlatformMessage.NETWORK_OFFLINE);
                        }
                    }
                }
            }
        }

        return retval;
    }

}
