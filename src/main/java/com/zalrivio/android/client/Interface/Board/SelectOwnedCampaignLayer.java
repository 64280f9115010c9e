/*
 * Lists the player's contents of type 4 as campaign rows and lets a tap add one to the selection
 * kept by SelectContentLayer. The constructor copies the owner's already chosen type-4 items into
 * _selectedContents. It then registers a network delegate and asks Battlenet for type-4 contents.
 * When the reply arrives, the list box is rebuilt from it. Each row draws its tag number through
 * drawTagNumber, and on touch end it calls addSelectedContent and then refresh.
 */
package com.zalrivio.android.client.Interface.Board;

import com.zalrivio.android.client.Content.Content;
import com.zalrivio.android.client.Interface.Content.CampaignCellLayer;
import com.zalrivio.android.client.Network.Battlenet;
import com.zalrivio.android.client.Network.NetworkDelegate;
import com.zalrivio.android.client.Sound.Sound;
import com.zalrivio.android.igame.graphics.Graphics;
import com.zalrivio.android.igame.layer.Layer;
import com.zalrivio.android.igame.types.Rect;

public class SelectOwnedCampaignLayer extends SelectContentLayer {

	public SelectOwnedCampaignLayer(SelectContentLayer.Delegate owner) {
		super(owner);
		
		_listBox.setLayout(2);
		_listBox.setPadding(2);

		// The loop calls selectedContents() directly, so the owner must return a non-null
		// collection here; items of other types are skipped.
		for (Content content : _delegate.selectedContents()) {
			if (content._contentType == 4)
				_selectedContents.add(content);
		}

		// The delegate is registered before the request is sent, so the reply can reach
		// receiveContents.
		Battlenet.addDelegate(networkDelegate, (short) 304);
		Battlenet.requestContents(4);
	}

	@Override
	protected int getContentType() {
		return 4;
	}
	

	private NetworkDelegate networkDelegate = new NetworkDelegate() {

		@Override
		public void receiveContents(int rtn, Content[] contents, int contentType) {
			// Replies with a non-zero rtn or another content type are ignored; the other select
			// layers register under the same code 304, so each one filters by its own type.
			if (rtn != 0 || contentType != 4) {
				
			} else {
				// The old rows are cleared first, so a repeated reply does not duplicate them; a
				// null array leaves the list empty.
				_listBox.clearLayers(false);
					
				if (contents != null) {
					for (Content content : contents) {
						// Each row spans the list box width and is 38 high; the Content is also
						// kept as the cell's tag.
						CampaignCellLayer cell = new CampaignCellLayer(Rect.make(0, 0, _listBox.width(), 38), content);
						cell.setTag(content);
						cell.setDrawCoverListener(onDrawCoverContent);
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
			CampaignCellLayer content_layer = (CampaignCellLayer)layer;
			drawTagNumber(g, content_layer.content(), layer.bounds());
		}
	};
	
	private OnTouchesListener onTouchesEndedContent = new OnTouchesListener() {
		
		@Override
		public void onTouches(Layer layer) {
			Sound.sharedSound.playEffect(2, 1.0f);
			
			CampaignCellLayer content_layer = (CampaignCellLayer)layer;
			
			addSelectedContent(content_layer.content());
			refresh();
		}
	};
}
