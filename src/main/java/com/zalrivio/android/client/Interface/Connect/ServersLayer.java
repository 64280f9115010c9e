/*
 * Shows a full-screen server picker whose central panel lists the servers as selectable rows with
 * a connect button, plus an exit button in the corner. Choosing a server either reconnects the
 * existing network session to it or shows a closing popup when no connection exists, and in both
 * cases the picker removes itself. The list is rebuilt whenever the network delegate reports a new
 * server list. Exiting returns to the menu layer and closes the network connection.
 */
package com.zalrivio.android.client.Interface.Connect;

import com.zalrivio.android.client.Connect.ServerInfo;
import com.zalrivio.android.client.Data.BaseData;
import com.zalrivio.android.client.Data.MenuData;
import com.zalrivio.android.client.Interface.Common.CommonInterface;
import com.zalrivio.android.client.Interface.Menu.MenuLayer;
import com.zalrivio.android.client.Network.Battlenet;
import com.zalrivio.android.client.Network.NetworkDelegate;
import com.zalrivio.android.client.Sound.Sound;
import com.zalrivio.android.igame.graphics.Graphics;
import com.zalrivio.android.igame.image.Image;
import com.zalrivio.android.igame.layer.Button;
import com.zalrivio.android.igame.layer.Layer;
import com.zalrivio.android.igame.layer.ListBox;
import com.zalrivio.android.igame.types.Color;
import com.zalrivio.android.igame.types.Point;
import com.zalrivio.android.igame.types.Rect;

public class ServersLayer extends Layer {
	
	/**
	 * Central panel that holds the list and the connect button; it is drawn as a titled dialog and
	 * slides in with its own transition.
	 */
	Layer		_layer;
	ListBox		_listBox;
	
	public ServersLayer(ServerInfo[] servers) {
		// super::init
		setFrame(0.0f, 0.0f, 480, 320);
		setTransition(32);
		setTransitionDuration(0.25f);
		
		// add exit button
		Button exitLayer = new Button();
		exitLayer.setFrame(1.0f, 1.0f, 47.0f, 47.0f);
		exitLayer.setDrawListener(onDrawExit);
		exitLayer.setTouchesEndedListener(onTouchesEndedExit);
		addLayer(exitLayer);

		// add layer whose center is pointed
		_layer = new Layer();
		_layer.setFrame(80.0f, 20.0f, 320.0f, 280.0f);
		_layer.setDrawListener(onDrawLayer);
		_layer.setTransition(800);
		_layer.setTransitionDuration(0.5f);

		// add list
		_listBox = new ListBox();
		// With the 320 by 280 panel the list is 280 wide and 280 - 120 = 160 high, leaving room
		// for the 40-high connect button and the margins below it.
		_listBox.setFrame(20.0f, 45.0f, _layer.width() - 40.0f, _layer.height() - 45.0f - 10.0f - 40.0f - 10.0f - 10.0f - 5.0f);
		_listBox.setScrollColor(Color.a(0.5f));
		_listBox.setPadding(5.0f);
		
		for(ServerInfo server : servers) {
			Layer layer = new Layer();
			layer.setFrame(0.0f, 0.0f, _listBox.width(), 30.0f);
			// Each row keeps its server info as its tag; the draw and connect code read it back
			// from there.
			layer.setTag(server);
			layer.setDrawListener(onDrawServer);
			layer.setTouchesEndedListener(onTouchesEndedServer);
			_listBox.addLayer(layer);
		}

		_layer.addLayer(_listBox);
		
		// add connect button
		Button connectButton = new Button();
		// Centres the 92-wide button horizontally, at x 114, and puts its top 50 points above the
		// panel's bottom edge.
		connectButton.setFrame((_layer.width() - 92.0f) / 2.0f, _layer.height() - 10.0f - 40.0f, 92.0f, 40.0f);
		connectButton.setDrawListener(onDrawConnect);
		connectButton.setTouchesEndedListener(onTouchesEndedConnect);
		_layer.addLayer(connectButton);
		
		addLayer(_layer);
		
		// register delegate
		Battlenet.addDelegate(networkDelegate, (short) 100);
	}

	/**************************************************
	 *
	 * private methods 
	 *
	 **************************************************/
	// private methods
	private void connect(ServerInfo server) {
		// A null server does nothing, so the picker stays open.
		if (server != null) {
			if (Battlenet.isConnected()) {
				Battlenet.resetConnect(server);
			} else {
				view().addLayerAsPopup(new CloseLayer(BaseData.sharedData.messages[0]));
			}
			
			// The picker is removed whether it reconnected or showed the popup.
			removeFromParent(true);
		}
	}
	
	
	private void resetServers(ServerInfo[] servers) {
		// remove all item
		_listBox.clearLayers(false);
		
		// add new items
		if (servers != null) {
			for(ServerInfo server2 : servers) {
				Layer layer = new Layer();
				layer.setFrame(0.0f, 0.0f, _listBox.width(), 30.0f);
				layer.setTag(server2);
				layer.setDrawListener(onDrawServer);
				layer.setTouchesEndedListener(onTouchesEndedServer);
				_listBox.addLayer(layer);
			}
		}
	}
	
	/**************************************************
	 *
	 * listener 
	 *
	 **************************************************/
	// listener
	private OnDrawListener onDrawLayer = new OnDrawListener() {
		
		
		@Override
		public void onDraw(Layer layer, Graphics graphics) {
			CommonInterface.drawTitleDialog(graphics, _layer.bounds(), MenuData.sharedData.messages[219]);
		
			Rect rect = _listBox.frame();
			// The scroll box frame extends 10 points beyond the list on every side.
			CommonInterface.drawScrollBoxV(graphics, rect.x - 10.0f, rect.y - 10.0f, rect.width + 20.0f, rect.height + 20.0f, _listBox.scrollDirection());
		}
	};
	
	private OnDrawListener onDrawServer = new OnDrawListener() {
		
		
		@Override
		public void onDraw(Layer layer, Graphics graphics) {
			// draw itembox
			boolean selected = (_listBox.selectedItem() == layer);
			CommonInterface.drawItemBox(graphics, layer.bounds(), selected);

			// draw font
			ServerInfo _server = (ServerInfo)layer.tag();
			
			// Selected rows draw dark text on the highlighted box and other rows draw light text.
			graphics.setColor(selected ? Color.Black : Color.White);
			graphics.drawString(_server._name, 5.0f, layer.height() / 2.0f, 4);
		}
	};
	
	private OnTouchesListener onTouchesEndedServer = new OnTouchesListener() {
		
		
		@Override
		public void onTouches(Layer layer) {
			// change selected server
			if (!_listBox.selectionChanged()) {
				Sound.sharedSound.playEffect(2, 1.0f);
				
				connect((ServerInfo)layer.tag());
			}
		}
	};
	
	private OnDrawListener onDrawConnect = new OnDrawListener() {
		
		
		@Override
		public void onDraw(Layer layer, Graphics graphics) {
			Point point = layer.center();
			
			Image image = MenuData.sharedData.images[24 + (layer.touching() ? 1 : 0)];
			graphics.drawImage(image, point, 5);
			
			graphics.setColor(Color.Black);
			graphics.drawString(MenuData.sharedData.messages[220], point, 5);
		}
	};
	
	private OnDrawListener onDrawExit = new OnDrawListener() {
		
		
		@Override
		public void onDraw(Layer layer, Graphics graphics) {
			Image image = MenuData.sharedData.images[2 + (layer.touching() ? 1 : 0)];
			
			graphics.drawImage(image, layer.center(), 5);
		}
	};

	private OnTouchesListener onTouchesEndedConnect = new OnTouchesListener() {
		
		
		@Override
		public void onTouches(Layer layer) {
			// Does nothing until a row is selected.
			if (_listBox.selectedItem() != null) {
				Sound.sharedSound.playEffect(2, 1.0f);
				
				connect((ServerInfo)_listBox.selectedItem().tag());
			}
		}
	};
	
	private OnTouchesListener onTouchesEndedExit = new OnTouchesListener() {
		
		
		@Override
		public void onTouches(Layer layer) {
			Sound.sharedSound.playEffect(2, 1.0f);
			
			// to menu layer
			removeFromParent(true);
			layer.view().addLayer(new MenuLayer(false));

			// close battlenet
			Battlenet.close();
		}
	};
	
	private NetworkDelegate networkDelegate = new NetworkDelegate() {
		
		
		@Override
		public void receiveConnect(ServerInfo[] servers) {
			// Replaces the rows with the list delivered by the network layer.
			resetServers(servers);
		}
	};
}
