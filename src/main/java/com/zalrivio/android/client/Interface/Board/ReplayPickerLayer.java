/*
 * Pops up a dialog listing the replays stored locally and reports the one the user picks to a
 * Delegate. Each time the layer reaches state 2, the list box is rebuilt with one ReplayCellLayer
 * per replay, each tagged with its ReplayContent, and the first row is selected. A pick can come
 * from the OK button, which uses the list box's selected row, or from touching a row directly;
 * either way the delegate, if set, is called before the layer removes itself.
 */
package com.zalrivio.android.client.Interface.Board;

import com.zalrivio.android.client.Content.Content;
import com.zalrivio.android.client.Content.ReplayContent;
import com.zalrivio.android.client.Data.BaseData;
import com.zalrivio.android.client.Data.MenuData;
import com.zalrivio.android.client.Interface.Common.CommonInterface;
import com.zalrivio.android.client.Interface.Common.DialogLayer;
import com.zalrivio.android.client.Interface.Content.ReplayCellLayer;
import com.zalrivio.android.client.Sound.Sound;
import com.zalrivio.android.igame.graphics.Graphics;
import com.zalrivio.android.igame.layer.Button;
import com.zalrivio.android.igame.layer.Layer;
import com.zalrivio.android.igame.layer.ListBox;
import com.zalrivio.android.igame.types.Color;
import com.zalrivio.android.igame.types.Point;
import com.zalrivio.android.igame.types.Rect;

public class ReplayPickerLayer extends Layer {
	Delegate _delegate;
	ListBox _listBox;
	
	private Layer.OnDrawListener onDrawMenu =
		new Layer.OnDrawListener() {
			public void onDraw(Layer parent, Graphics g) {
				Point center = parent.center();
				switch(parent.tagAsInt()) {
				case 0:
					// Touching swaps image 15 for 17 behind the cancel label.
					g.drawImage(BaseData.sharedData.images[15+(parent.touching()?2:0)],center,5);
					g.setColor(Color.Black);
					g.drawString(BaseData.sharedData.messages[10],center,5);
					break;
					
				case 1:
					// Touching swaps image 16 for 17 behind the OK label.
					g.drawImage(BaseData.sharedData.images[16+(parent.touching()?1:0)],center,5);
					g.setColor(Color.Black);
					g.drawString(MenuData.sharedData.messages[43],center,5);
					break;
				}
			}
		};
	
	private Layer.OnTouchesListener onTouchesEndedMenu =
		new Layer.OnTouchesListener() {
			public void onTouches(Layer parent) {
				Sound.sharedSound.playEffect(2,1);
				switch (parent.tagAsInt()) {
				case 0:
					removeFromParent(true);
					break;
					
				case 1:
					// OK with nothing selected shows a one-button notice and keeps the picker
					// open.
					if (_listBox.selectedItem() == null) {
						parent.view().addLayerAsPopup(new DialogLayer(BaseData.sharedData.messages[23],1));
					} else {
						if (_delegate != null) {
							// Each row's tag is the ReplayContent set in onStateChanged, so the
							// cast holds for rows built there.
							ReplayContent replay = (ReplayContent)_listBox.selectedItem().tag();
							_delegate.replayPicker(ReplayPickerLayer.this,replay);
						}
						removeFromParent(true);
					}
					break;
				}
				refresh();
			}
		};
	
	private Layer.OnTouchesListener onTouchesEndedRepaly =	
		new Layer.OnTouchesListener() {
			public void onTouches(Layer parent) {
				// A touch for which the list box reports a changed selection only moves the
				// highlight; the row is picked only when selectionChanged() returns false.
				if (!_listBox.selectionChanged()) {
					Sound.sharedSound.playEffect(2,1);
					if (_delegate != null) {
						ReplayContent replay = (ReplayContent)parent.tag();
						_delegate.replayPicker(ReplayPickerLayer.this,replay);
					}
					removeFromParent(true);
				}
				refresh();
			}
		};
		
	public ReplayPickerLayer() {
		setFrame(80,20,320,280);
		setTransition(160);
		setTransitionDuration(0.25f);
		
		_listBox = new ListBox();
		// For the 320 by 280 frame this gives a 290 by 168 list at 15,50, leaving room for the
		// title above and buttons below.
		_listBox.setFrame(15,50,width()-15-15,height()-25-25-25-33-4);
		_listBox.setScrollColor(Color.a(0.5f));
		addLayer(_listBox);
		
		Layer layer = new Button();
		layer.setTagAsInt(0);
		// Cancel sits at 265,245 in the bottom-right corner; OK at 205,245 sits 10 pixels to its
		// left.
		layer.setFrame(width()-50-5,height()-30-5,50,30);
		layer.setDrawListener(onDrawMenu);
		layer.setTouchesEndedListener(onTouchesEndedMenu);
		addLayer(layer);
		
		layer = new Button();
		layer.setTagAsInt(1);
		layer.setFrame(width()-50-10-50-5,height()-30-5,50,30);
		layer.setDrawListener(onDrawMenu);
		layer.setTouchesEndedListener(onTouchesEndedMenu);
		addLayer(layer);
	}
	
	public void setDelegate(Delegate delegate) {
		_delegate = delegate;
	}
	
	public void onStateChanged() {
		switch(state()) {
		case 2:
			// Rows are rebuilt from scratch on every entry to state 2, so the list matches
			// Content.localReplays() at that moment.
			_listBox.clearLayers(true);
			for (ReplayContent replay : Content.localReplays()) {
				Layer layer = new ReplayCellLayer(Rect.make(0,0,_listBox.width(),38),replay);
				layer.setTag(replay);
				layer.setTouchesEndedListener(onTouchesEndedRepaly);
				_listBox.addLayer(layer);
			}
			if (_listBox.layers().size() > 0)
				_listBox.setSelectedIndex(0);
			break;
		}
		// The superclass handler runs after the rebuild, for every state.
		super.onStateChanged();
	}
	
	public void onDraw(Graphics g) {
		CommonInterface.drawTitleDialog(g,bounds(),MenuData.sharedData.messages[206]);
		// The scroll box is drawn 10 pixels larger than the list on each side, framing it.
		CommonInterface.drawScrollBoxV(g,10,_listBox.y()-10,_listBox.width()+10,_listBox.height()+20,_listBox.scrollDirection());
	}
	
	public interface Delegate {
		void replayPicker(ReplayPickerLayer layer, ReplayContent replay);
	}
}
