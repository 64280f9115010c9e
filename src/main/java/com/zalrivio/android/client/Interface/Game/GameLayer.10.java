package com.zalrivio.android.client.Interface.Game;

import com.zalrivio.android.client.Data.GameData;
import com.zalrivio.android.client.Game.Control.Control;
import com.zalrivio.android.client.Game.Control.Player;
import com.zalrivio.android.client.Game.Map.Map;
import com.zalrivio.android.client.Interface.Common.CommonInterface;
import com.zalrivio.android.client.Interface.Common.DialogLayer;
import com.zalrivio.android.client.Network.Battlenet;
import com.zalrivio.android.client.Network.Bluetooth;
import com.zalrivio.android.client.Network.Network;
import com.zalrivio.android.igame.graphics.Graphics;
import com.zalrivio.android.igame.layer.Layer;
import com.zalrivio.android.igame.layer.ListBox;
import com.zalrivio.android.igame.types.Color;
import com.zalrivio.android.igame.view.EAGLView;

public class GameLayer extends Layer {

	@SuppressWarnings("unused")
	private class GameWaitingLayer extends Layer {

		private String msg;
		private int second;

		public GameWaitingLayer(String[] names, int maxPausedFrame)
		{
			String m = GameData.sharedData.messages[11];
			for (String n : names) {
				m += String.format("\n%s", n);
			}
			msg = m;
			// 20 paused frames per second of waiting
			second = maxPausedFrame / 20;

			setName("GameWaitingLayer");
			setFrame(50, 50, 380, 220);
			setTimeoutDuration(1.0f);
			setTransition(32);
		}

		@Override
		public void onTimeout()
		{
			// With a one-second timeout this counts down once per second and stops at zero.
			if (second > 0) {
				second--;
				refresh();
				Battlenet.requestCommand(null);
			}
		}

		@Override
		public void onDraw(Graphics graphics)
		{		
			graphics.setColor(Color.f(0,0,0,0.5f));
			graphics.drawRoundRect(bounds(), 10.0f, true);
			graphics.setColor(Color.White);
			
			graphics.drawFormatString(msg, 10, 10, width()-20, height()-40);
			String str = String.format(GameData.sharedData.messages[12], second);
			graphics.drawString(str, width()/2.0f, height()-10, 9);
		}

		@Override
		public void onTouchesEnded()
		{
			view().addLayer(_gameChatLayer);
		}
	}

	private class GameMenuLayer extends Layer {
		
		private Layer.OnDrawListener onDrawItem = new Layer.OnDrawListener () {
			@Override public void onDraw(Layer sender, Graphics graphics) {
				// An item's tag is both its label index into messages and its action code in
				// onTouchesEndedItem, so the two must stay in step.
				if (_listBox.selectedItem() == sender) CommonInterface.drawItemBorder(graphics, sender.bounds(), true);
				graphics.setColor(Color.White);
				graphics.drawString(GameData.sharedData.messages[sender.tagAsInt()], sender.width()/2.0f, sender.height()/2.0f, 5);
			}
		};
		
		private DialogLayer.OnSelectListener onSelectDialogExit = new DialogLayer.OnSelectListener() {
			@Override public void onSelect(DialogLayer sender) {
				// Choice 0 confirms the exit; any other choice only closes the dialog.
				if (sender.selection()==0) {
					processGameExit();
				} else {
					sender.removeFromParent(true);
				}
			}
		};
		
		private Layer.OnTouchesListener onTouchesEndedItem = new Layer.OnTouchesListener () {
			@Override public void onTouches(Layer sender) {
				switch (sender.tagAsInt()) {
				case 0: pause(); break;
				case 1: resume(); break;
				case 2: showChatMenu(); break;
				case 3: showSave(); break;
				case 4: showLoad(); break;
				case 5: showMission(); break;
				case 6: showOption(); break;
				case 7: showExit(); break;
				case 8: processGameExit(); break;
				}
			}
		};
		
		public Layer itemWithIndex(int idx)
		{
			Layer layer = new Layer();
			layer.setTagAsInt(idx);
			layer.setFrame(0, 0, 120, 20);
			layer.setDrawListener(onDrawItem);
			layer.setTouchesEndedListener(onTouchesEndedItem);
			return layer;
		}
		
		private ListBox _listBox = new ListBox();
		
		public GameMenuLayer()
		{
			// _paused is read only here, so the menu is rebuilt on each opening to show the right
			// one of Pause and Resume.
			if (_paused) {
				_listBox.addLayer(itemWithIndex(1)); // Resume
			} else {
				_listBox.addLayer(itemWithIndex(0)); // Pause
			}
			// A replay offers neither Chat nor Save and Load; online games get Chat, offline games
			// get Save and Load.
			if (_replaying == 0) {
			if (Network.networkType() != Network.NetworkType.OFFLINE) {
				_listBox.addLayer(itemWithIndex(2)); // Chat
			} else {
				_listBox.addLayer(itemWithIndex(3)); // Save
				_listBox.addLayer(itemWithIndex(4)); // Load
			}
			}
			_listBox.addLayer(itemWithIndex(5)); // Mission
			_listBox.addLayer(itemWithIndex(6)); // Option
			// While _gameResult is 0, Exit asks for confirmation first; otherwise it leaves at
			// once.
			_listBox.addLayer(itemWithIndex(_gameResult == 0 ? 7 : 8)); // Exit

			// Each item is 20 high, and the menu adds a 5-pixel margin on each side, so offline
			// without a replay (6 items) the list is 120 high and the menu 130.
			_listBox.setFrame(5, 5, 120, _listBox.layers().size() * 20);
			_listBox.setScrollColor(Color.a(0.5f));
			
			setFrame(35,30,120,10+_listBox.layers().size() * 20);
			setTransition(40);
			setTransitionDuration(0.25f);
			addLayer(_listBox);
		}
		
		@Override
		public void onDraw(Graphics graphics)
		{
			graphics.setColor(Color.f(0,0,0,0.5f));
			graphics.drawRoundRect(bounds(), 5, true);
		}

		@Override
		public void onTouchesCancelled()
		{
			removeFromParent(true);
		}
		
		private void showChatMenu()
		{
			view().addLayer(_gameChatLayer);
			removeFromParent(true);
		}

		private void showSave()
		{
			GameBrowseLayer layer = new GameBrowseLayer(0);
			layer.setSelectListener(onSave);
			EAGLView view = view();
			view.addLayer(layer);
			removeFromParent(true);
		}

		private void showLoad()
		{
			GameBrowseLayer layer = new GameBrowseLayer(1);
			layer.setSelectListener(onLoad);
			EAGLView view = view();
			view.addLayer(layer);
			removeFromParent(true);
		}

		private void showMission()
		{
			String name = Map._sharedMap._name;
			String objectives = Map._sharedMap._objectives;
			String mission = Map._sharedMap._mission;
			// Missing map text becomes an empty string so String.format does not print "null".
			if (name == null) name = "";
			if (objectives == null) objectives = "";
			if (mission == null) mission = "";
			
			String msg = String.format(GameData.sharedData.messages[37], name, objectives, mission);
			// Unlike the other actions, the menu stays open under this dialog.
			view().addLayer(new DialogLayer(msg, 1));
		}

		private void showOption()
		{
			view().addLayer(new GameOptionsLayer());
			removeFromParent(true);
		}
		
		private void showExit()
		{
			DialogLayer dialogLayer = new DialogLayer(GameData.sharedData.messages[18], 2);
			dialogLayer.setSelectListener(onSelectDialogExit);
			view().addLayer(dialogLayer);
		}
		
		private void pause()
		{
			switch (Network.networkType()) {
			// Only offline play sets _paused here; online play only sends a request.
			case OFFLINE:	_paused = true; break;
			case BATTLENET:	Battlenet.requestPause(); break;
			case BLUETOOTH:	Bluetooth.requestPause(); break;
			}
			removeFromParent(true);
		}

		private void resume()
		{
			switch (Network.networkType()) {
			case OFFLINE:	_paused = false; break;
			case BATTLENET:	Battlenet.requestResume(); break;
			case BLUETOOTH:	Bluetooth.requestResume(); break;
			}
			removeFromParent(true);
		}
	}

	private class MapLoadParam {
		Control control;
		Player[] players;
	}

	private class MapState {
		int ip;
		int proc;
		MapState prev;
	}

	GameChatLayer _gameChatLayer;
	
	int _gameResult;
	
	boolean _paused;
	
	int _replaying;
}
