/*
 * Splits a tab page into a board list on the left and a content area on the right that shows an
 * ArticlesLayer for the selected board. The list starts with three fixed boards built in the
 * constructor. Entering state 2 asks the server for more boards, and the code 900 reply inserts
 * them before the last fixed entry. ArticlesLayers are cached per Board in _contentLayers, so
 * reselecting a board reuses its layer and only refreshes its articles. _selection drives both the
 * highlight on each row and which cached layer is attached.
 */
package com.zalrivio.android.client.Interface.Board;

import com.zalrivio.android.client.Board.Board;
import com.zalrivio.android.client.Data.BaseData;
import com.zalrivio.android.client.Data.MenuData;
import com.zalrivio.android.client.Interface.Battlenet.TabPageLayer;
import com.zalrivio.android.client.Interface.Common.CommonInterface;
import com.zalrivio.android.client.Network.Battlenet;
import com.zalrivio.android.client.Network.NetworkDelegate;
import com.zalrivio.android.client.Sound.Sound;
import com.zalrivio.android.igame.graphics.Graphics;
import com.zalrivio.android.igame.layer.Layer;
import com.zalrivio.android.igame.layer.ListBox;
import com.zalrivio.android.igame.types.Color;

import java.util.Hashtable;

public class BoardsLayer extends TabPageLayer {
	int _accountId;
	ListBox _listBox;
	Layer _contentParentLayer;
	/**
	 * Compared by reference when drawing and selecting, and used as the key into _contentLayers.
	 */
	Board _selection;
	private Hashtable<Board, Layer> _contentLayers;

	private NetworkDelegate networkDelegate = new NetworkDelegate() {
		public void receiveBoards(Board[] boards) {
			// Removes the server rows between the first two fixed entries and the last one; e.g.
			// with 3 fixed and 4 server rows (size 7), i runs from 5 down to 2, removing four
			// rows.
			for (int i=_listBox.layers().size()-2; i >= 2; i--)
				_listBox.layers().get(i).removeFromParent(true);
			// Cached ArticlesLayers are detached but stay in the map; applySelection re-attaches
			// the selected one.
			for (Layer item : _contentLayers.values())
				item.removeFromParent(false);
			
			if (boards != null)
				for (Board board : boards) {
					Layer layer = new Layer();
					layer.setFrame(0, 0, _listBox.width(), 42);
					layer.setDrawListener(onDrawBoard);
					layer.setTouchesEndedListener(onTouchesEndedBoard);
					layer.setTag(board);
					// Inserting at size()-1 keeps the last fixed entry at the bottom.
					_listBox.insertLayer(layer, _listBox.layers().size()-1);
				}
			// The initial selection has no layer until this first reply, so this is where its
			// ArticlesLayer is first created.
			applySelection();
		}
	};

	// draw category box
	private Layer.OnDrawListener onDrawCategory = new Layer.OnDrawListener() {
		public void onDraw(Layer layer, Graphics g) {
			CommonInterface.drawOuterBox(g, -6, 0, layer.width() + 6, layer.height());
			CommonInterface.drawInnerBox(g, -6, 10, layer.width() - 4, layer.height() - 20);
		}
	};
	
	// draw category item
	private Layer.OnDrawListener onDrawBoard = new Layer.OnDrawListener() {
		public void onDraw(Layer layer, Graphics g) {
			Board board = (Board)layer.tag();
			
			boolean selected = _selection == board;
			CommonInterface.drawItemBox(g, layer.bounds(), selected);
			g.setColor(selected ? Color.Black : Color.LightGrey);
			g.setFont(BaseData.sharedData.largeFont);
			g.drawFormatString(board._name, layer.bounds(), 5);
		}
	};
	
	// touch ended - category
	private Layer.OnTouchesListener onTouchesEndedBoard = new Layer.OnTouchesListener() {
		public void onTouches(Layer layer) {
			Sound.sharedSound.playEffect(2, 1.0f);
			setSelection((Board)layer.tag());
		}
	};
	
	// draw 게시판 Box
	private Layer.OnDrawListener onDrawContentParent = new Layer.OnDrawListener() {
		public void onDraw(Layer layer, Graphics g) {
			CommonInterface.drawOuterBox(g, 0, 0, layer.width() + 6, layer.height());
		}
	};
	
	public BoardsLayer() {
		this(Battlenet.accountId());
	}
	
	public BoardsLayer(int accountId) {
		_accountId = accountId;
		
		// Left Side
		Layer layer = new Layer();
		layer.setFrame(0, 2, 140, height() - 4);
		layer.setDrawListener(onDrawCategory);
		addLayer(layer);
		
		// Category ListBox
		_listBox = new ListBox();
		// Inset 10 by 20 inside the left panel, which also leaves 10 extra pixels on the right.
		_listBox.setFrame(10, 20, layer.width() - 20 - 10, layer.height() - 40);
		_listBox.setPadding(5);
		_listBox.setScrollColor(Color.a(0.5f));
		_listBox.setLayout(2);
		layer.addLayer(_listBox);
		
		// 게시판 컨텐츠
		_contentParentLayer = new Layer();
		_contentParentLayer.setFrame(144, 2, width() - 144, height() - 4);
		_contentParentLayer.setDrawListener(onDrawContentParent);
		addLayer(_contentParentLayer);
		
		// 기본 게시판 category 추가
		Board board;
		Layer item;
		// First fixed entry, kept in ourBoard so it becomes the initial selection.
		Board ourBoard = new Board(0, 0, MenuData.sharedData.messages[56]);
		item = new Layer();
		item.setFrame(0, 0, _listBox.width(), 42);
		item.setDrawListener(onDrawBoard);
		item.setTouchesEndedListener(onTouchesEndedBoard);
		item.setTag(ourBoard);
		_listBox.addLayer(item);
		
		// Board id 0 with this page's account id.
		board = new Board(0, _accountId, MenuData.sharedData.messages[55]);
		item = new Layer();
		item.setFrame(0, 0, _listBox.width(), 42);
		item.setDrawListener(onDrawBoard);
		item.setTouchesEndedListener(onTouchesEndedBoard);
		item.setTag(board);
		_listBox.addLayer(item);
		
		// Board id 0 with account id -1.
		board = new Board(0, -1, MenuData.sharedData.messages[57]);
		item = new Layer();
		item.setFrame(0, 0, _listBox.width(), 42);
		item.setDrawListener(onDrawBoard);
		item.setTouchesEndedListener(onTouchesEndedBoard);
		item.setTag(board);
		_listBox.addLayer(item);

		_selection = ourBoard;
		_contentLayers = new Hashtable<Board, Layer>(10);
		// Code 900 delivers the board list to receiveBoards.
		Battlenet.addDelegate(networkDelegate, (short) 900);
	}
	
	public void onStateChanged() {
		switch (state()) {
			case 2: 
				// Each entry into state 2 rebuilds the server rows from a fresh reply.
				Battlenet.requestBoards(); 
				break;
		}
	}
	
	private void applySelection() {
		assert(_selection != null);
		ArticlesLayer layer = (ArticlesLayer)_contentLayers.get(_selection);
		// First use creates and caches the layer, which loads when its own state reaches 2; later
		// uses reload page 0 instead.
		if (layer == null) {
			layer = new ArticlesLayer(_contentParentLayer.bounds(), _selection);
			_contentLayers.put(_selection, layer);
		}		
		else
			layer.refreshArticles();
		
		// Attached whether it is new or cached, since setSelection and receiveBoards detach it.
		_contentParentLayer.addLayer(layer);
	}
	
	private void setSelection(Board board) {
		// Switching boards detaches the old board's layer before attaching the new one; tapping
		// the current board only reloads it.
		if (_selection != board) {
			ArticlesLayer layer = (ArticlesLayer)_contentLayers.get(_selection);
			if (layer != null)
				layer.removeFromParent(true);
			_selection = board;
			applySelection();
		}
		else {
			ArticlesLayer layer = (ArticlesLayer)_contentLayers.get(_selection);
			// 게시판 목록을 받기 전에는 아직 layer가 없음
			if (layer != null)
				layer.refreshArticles();
		}
	}
}
