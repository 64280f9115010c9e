/*
 * A one-button dialog that, once its state becomes 1, closes both the Battlenet and Bluetooth
 * links and rebuilds the screen as a background plus the main menu.
 */
package com.zalrivio.android.client.Interface.Connect;

import com.zalrivio.android.client.Interface.Common.DialogLayer;
import com.zalrivio.android.client.Interface.Menu.BackgroundLayer;
import com.zalrivio.android.client.Interface.Menu.MenuLayer;
import com.zalrivio.android.client.Network.Battlenet;
import com.zalrivio.android.client.Network.Bluetooth;
import com.zalrivio.android.client.Sound.Sound;
import com.zalrivio.android.igame.utils.IMath;
import com.zalrivio.android.igame.view.EAGLView;

public class CloseLayer extends DialogLayer {
	public CloseLayer(String msg) {
		super(msg, 1);
	}
	
	@Override
	public void onStateChanged() {
		super.onStateChanged();
		
		// Runs only on state 1 and only while the layer is in a view. An existing background is
		// kept and reshuffled, or a new one is created, so a background sits beneath the new menu
		// in both cases.
		if (state() == 1) {
			
			EAGLView view = view();
			
			if (view != null) {
				Sound.sharedSound.playEffect(2, 1.0f);
				
				Battlenet.close();
				Bluetooth.close();
		
				view.remainLayers("BackgroundLayer", false);
				
				BackgroundLayer background = (BackgroundLayer) view.findLayer("BackgroundLayer");
				
				if (background == null) {
					view.addLayer(new BackgroundLayer(IMath.randomWithRange(0, 2)));
				} else {
					background.swap(IMath.randomWithRange(0, 2));
				}
				
				view.addLayer(new MenuLayer(false));
			}
		}
	}
}
