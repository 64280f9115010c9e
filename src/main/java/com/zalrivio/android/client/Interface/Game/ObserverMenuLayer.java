/*
 * Builds a popup menu that lets an observer choose which player to follow. It lists an entry with
 * no player first, then one row for each non-null player on the shared map. Each row is 20 pixels
 * high, so the popup's height depends on the number of rows. Touching a row sets the observer's
 * focus player and closes the menu, and a cancelled touch also closes it.
 */
package com.zalrivio.android.client.Interface.Game;

import com.zalrivio.android.client.Data.GameData;
import com.zalrivio.android.client.Game.Control.Observer;
import com.zalrivio.android.client.Game.Control.Player;
import com.zalrivio.android.client.Game.Map.Map;
import com.zalrivio.android.client.Interface.Common.CommonInterface;
import com.zalrivio.android.igame.graphics.Graphics;
import com.zalrivio.android.igame.layer.Layer;
import com.zalrivio.android.igame.layer.ListBox;
import com.zalrivio.android.igame.types.Color;

public class ObserverMenuLayer extends Layer {
	public ObserverMenuLayer() {
		// ListBox
		ListBox listBox = new ListBox();
		
		// Player
		{
			// The untagged first row stands for "no player": it is labelled with message 9 and
			// selecting it passes null as the focus.
			Layer layer = new Layer();
			layer.setFrame(0, 0, 120, 20);
			layer.setDrawListener(onDrawItem);
			layer.setTouchesEndedListener(onTouchesEndedItem);
			listBox.addLayer(layer);
			
			for (Player player : Map._sharedMap._players) {
				if (player != null) {
					layer = new Layer();
					layer.setTag(player);
					layer.setFrame(0, 0, 120, 20);
					layer.setDrawListener(onDrawItem);
					layer.setTouchesEndedListener(onTouchesEndedItem);
					listBox.addLayer(layer);
				}
		    }
		}
		
		// ListBox
		listBox.setFrame(5, 5, 120, listBox.layers().size() * 20);
		listBox.setScrollColor(Color.a(0.5f));
		
		// Frame
		setFrame(0, 0, 130, 5 + listBox.layers().size() * 20 + 5);
		setTransition(40);
		setTransitionDuration(0.25f);
		
		addLayer(listBox);
	}
	
	public void onDraw(Graphics g) {
		// Back
		g.setColor(Color.f(0, 0, 0, 0.5f));
		g.drawRoundRect(bounds(), 5, true);
	}
	
	public void onTouchesCancelled() {
		// Remove
		removeFromParent(true);
	}
	
private Layer.OnDrawListener onDrawItem = new Layer.OnDrawListener() {
		
		public void onDraw(Layer layer, Graphics g) {
			// Compares by reference, so only the row whose tag is the current focus player is
			// highlighted.
			if (Map._sharedMap._control.focusPlayer() == layer.tag()) {
				CommonInterface.drawItemBox(g, layer.bounds(), true);
			}
			
			g.setColor(Color.White);
			Player player = (Player)layer.tag();
			g.drawString((player != null ? player._name : GameData.sharedData.messages[9]),
							layer.center(),
							5);
		}
	};
	
	private Layer.OnTouchesListener onTouchesEndedItem = new Layer.OnTouchesListener() {
		public void onTouches(Layer layer) {
			((Observer)Map._sharedMap._control).setFocusPlayer((Player)layer.tag());
			
			// Remove
			removeFromParent(true);
		}
	};
		
}
