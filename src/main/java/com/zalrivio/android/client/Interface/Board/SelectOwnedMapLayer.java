/*
 * Lists the player's contents of type 3 as map rows, in the same way as the campaign selector. The
 * constructor copies the owner's chosen type-3 items into _selectedContents. It registers a
 * delegate and requests type-3 contents. The reply rebuilds the list box with deletable
 * MapCellLayer rows. Each row shows its tag number, and a touch adds its content through
 * addSelectedContent and then calls refresh.
 */
package com.zalrivio.android.client.Interface.Board;

import com.zalrivio.android.client.Content.Content;
import com.zalrivio.android.client.Interface.Content.MapCellLayer;
import com.zalrivio.android.client.Network.Battlenet;
import com.zalrivio.android.client.Network.NetworkDelegate;
import com.zalrivio.android.client.Sound.Sound;
import com.zalrivio.android.igame.graphics.Graphics;
import com.zalrivio.android.igame.layer.Layer;
import com.zalrivio.android.igame.types.Rect;

public class SelectOwnedMapLayer extends SelectContentLayer {

	public SelectOwnedMapLayer(SelectContentLayer.Delegate owner) {
		super(owner);

		_listBox.setLayout(2);
		_listBox.setPadding(2);
		
		// selectedContents() is used without a null check, so the owner must supply a collection;
		// only type-3 items are copied.
		for (Content content : _delegate.selectedContents()) {
			if (content._contentType == 3)
				_selectedContents.add(content);
		}
		
		Battlenet.addDelegate(networkDelegate, (short) 304);
		Battlenet.requestContents(3);
	}
	
	@Override
	protected int getContentType() {
		return 3;
	}
	
	private NetworkDelegate networkDelegate = new NetworkDelegate() {

		@Override
		public void receiveContents(int rtn, Content[] contents, int contentType) {
			// Failed replies and replies for other content types are skipped, because the sibling
			// layers listen on the same code 304.
			if (rtn != 0 || contentType != 3) {
				
			} else {
				// The list is cleared before refilling, so each accepted reply replaces the
				// previous rows instead of appending to them.
				_listBox.clearLayers(false);
				
				if (contents != null) {
					for (Content content : contents) {
						// Map rows are the full list width and 38 high; unlike the campaign rows,
						// no tag is set and the cell is marked deletable.
						MapCellLayer cell = new MapCellLayer(Rect.make(0, 0, _listBox.width(), 38), content);
						cell.setDrawCoverListener(onDrawCoverContent);
						cell.setDeletable(true);
						cell.setTouchesEndedListener(onTouchesEndedContent);
						cell.setPreview(false);
						_listBox.addLayer(cell);
					}
				}
			}
		}
		
	};
	
	private OnDrawListener onDrawCoverContent = new OnDrawListener() {
	
		@Override
		public void onDraw(Layer layer, Graphics g) {
			MapCellLayer map_layer = (MapCellLayer)layer;
			drawTagNumber(g, map_layer.content(), layer.bounds());
		}
	};
	
	private OnTouchesListener onTouchesEndedContent = new OnTouchesListener() {
	
		@Override
		public void onTouches(Layer layer) {
			Sound.sharedSound.playEffect(2, 1.0f);
			
			MapCellLayer map_layer = (MapCellLayer)layer;
			
			addSelectedContent(map_layer.content());
			refresh();
		}
	};
	
}
