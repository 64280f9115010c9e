/*
 * Two-choice dialog that, when its first choice is taken, opens a mini shop popup, or instead a
 * one-choice notice if the Battlenet menu layer reports ladder processing; in every case the
 * dialog then removes itself.
 */
package com.zalrivio.android.client.Interface.Shop;

import com.zalrivio.android.client.Data.MenuData;
import com.zalrivio.android.client.Interface.Battlenet.BattlenetMenuLayer;
import com.zalrivio.android.client.Interface.Common.DialogLayer;
import com.zalrivio.android.client.Shop.ProductCategory;

public class NoCashLayer extends DialogLayer {

	public NoCashLayer() {
		super(String.format(MenuData.sharedData.messages[226], MenuData.sharedData.messages[60]), 2);
	}

	/* Override Functions */
	@Override
	public void onSelect() {
		// Only the first choice leads anywhere; any other choice just falls through to closing the
		// dialog.
		if (selection() == 0) {
	    	BattlenetMenuLayer menuLayer = (BattlenetMenuLayer) view().findLayer("BattlenetMenuLayer");
	    	if (menuLayer.ladderProcessing()) {
	    		view().addLayerAsPopup(new DialogLayer(String.format(MenuData.sharedData.messages[248], MenuData.sharedData.messages[237], MenuData.sharedData.messages[239]), 1));
	    	} else {
	    		MiniShopLayer shopLayer = new MiniShopLayer(new ProductCategory(MenuData.sharedData.messages[60], 0, 2));
	    		view().addLayerAsPopup(shopLayer);
	    	}
    	}
    	
    	removeFromParent(true);
	}
}
