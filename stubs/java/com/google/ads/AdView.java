/*
 * Stand-in for the ad service's banner view (the ad service is not rebuilt): a plain view that
 * shows no ad, so the banner's place, focus and close button work as on a device.
 */
package com.google.ads;

import android.app.Activity;
import android.widget.RelativeLayout;

public class AdView extends RelativeLayout {
	public AdView(Activity activity, AdSize adSize, String adUnitId) {
		super(activity);
	}

	/** No ad is fetched, so the view stays empty. */
	public void loadAd(AdRequest request) {
	}
}
