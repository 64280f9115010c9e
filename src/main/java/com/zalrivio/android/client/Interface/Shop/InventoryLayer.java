/*
 * Lists ProductItems in a scrolling ListBox, in one of two modes. With no arguments it shows the
 * player's inventory, fetched page by page from Battlenet under code 1308, and each row's button
 * opens a ShopItemLayer. With items and a Delegate it works as a picker that reports the chosen
 * item, or a cancel, and then removes itself. Both modes share the frame, list and close button,
 * and a null _delegate is what selects inventory behaviour for paging, button labels and taps.
 * Replies set _page and _totalPage, and scrolling to the end asks for the next page once.
 */
package com.zalrivio.android.client.Interface.Shop;

import com.zalrivio.android.client.Content.Content;
import com.zalrivio.android.client.Data.BaseData;
import com.zalrivio.android.client.Data.MenuData;
import com.zalrivio.android.client.Interface.Common.CommonInterface;
import com.zalrivio.android.client.Network.Battlenet;
import com.zalrivio.android.client.Network.NetworkDelegate;
import com.zalrivio.android.client.Shop.ProductItem;
import com.zalrivio.android.client.Sound.Sound;
import com.zalrivio.android.igame.graphics.Graphics;
import com.zalrivio.android.igame.image.Image;
import com.zalrivio.android.igame.layer.Button;
import com.zalrivio.android.igame.layer.Layer;
import com.zalrivio.android.igame.layer.ListBox;
import com.zalrivio.android.igame.layer.ScrollPane;
import com.zalrivio.android.igame.types.Color;
import com.zalrivio.android.igame.types.Point;

/* Inventory: the player's items (OP 1308), or a picker of items to consume */
public class InventoryLayer extends Layer {

	/**
	 * In picker mode the item button calls consumeItemSelected and the close button calls
	 * consumeItemCancelled, and each then removes the layer.
	 */
	public interface Delegate
	{
		public void consumeItemSelected(InventoryLayer layer, ProductItem item);
		public void consumeItemCancelled(InventoryLayer layer);
	};
	
	/* Constructors */
	/** The player's inventory; each item opens its ShopItemLayer */
	public InventoryLayer() {
		// Starts with an empty list and a null delegate, which puts the layer in inventory mode.
		this(null, null);
		
		// The delegate is registered before page 0 is requested, so the first reply reaches
		// receiveInventory.
		Battlenet.addDelegate(networkDelegate, (short) 1308);
		Battlenet.requestInventory(0);
		
		// The inventory shows the presents, so the pending-present notice stops.
		Battlenet.clearPresentCount();
	}
	
	/** Picks one of the given items for the delegate to consume */
	public InventoryLayer(ProductItem[] items, Delegate delegate) {
		// A 360 x 280 frame at (60, 20), centred in 480 x 320: 60 + 360 + 60 = 480 and 20 + 280 +
		// 20 = 320.
		setFrame(60.0f, 20.0f, 360.0f, 280.0f);
		setTransition(32);
		setTransitionDuration(0.25f);
		
		_delegate = delegate;
		
		_listBox = new ListBox();
		// Leaves 60 at the bottom for the close button: the list is 310 wide and 280 − 42 − 60 =
		// 178 tall.
		_listBox.setFrame(25.0f, 42.0f, width() - 50.0f, height() - 42.0f - 60.0f);
		_listBox.setPadding(5.0f);
		_listBox.setScrollListener(onScrollListBox);
		addLayer(_listBox);
		
		Button button = new Button();
		// Centred: x = (360 − 50) / 2 = 155, and y = 280 − 50 = 230.
		button.setFrame((width() - 50.0f) / 2.0f, height() - 30.0f - 10.0f - 10.0f, 50.0f, 30.0f);
		button.setDrawListener(onDrawClose);
		button.setTouchesEndedListener(onTouchesEndedClose);
		addLayer(button);
		
		if (items != null) {
			addItems(items);
		}
	}
	
	/**
	 * Appends rows and never clears; each row and its button are tagged with the item, and the row
	 * height comes from item.contentHeight for the list's width.
	 */
	private void addItems(ProductItem[] items) {
		for (ProductItem item : items) {
			Layer layer = new Layer();
			layer.setTag((Object) item);
			layer.setFrame(0.0f, 0.0f, _listBox.width(), item.contentHeight(_listBox.width()));
			layer.setDrawListener(onDrawItem);
			
			// The right column of the row (79 wide) holds its button.
			Button button = new Button();
			button.setTag((Object) item);
			// 75 wide, leaving 4 on the right of the 79 column, and centred vertically in the row.
			button.setFrame(layer.width() - 79.0f, (layer.height() - 30.0f) / 2.0f, 75.0f, 30.0f);
			button.setDrawListener(onDrawItemButton);
			button.setTouchesEndedListener(onTouchesEndedItemButton);
			layer.addLayer(button);
			
			_listBox.addLayer(layer);
		}
		refresh();
	}
	
	/* Overriden Functions */
	@Override
	public void onDraw(Graphics g) {
		CommonInterface.drawDialog(g, bounds());
		
		/* Title */
		g.setColor(Color.White);
		g.drawImage(BaseData.sharedData.images[9], width() / 2.0f, 20.0f, 5);
		g.setColor(Color.Black);
		g.drawString(MenuData.sharedData.messages[140], width() / 2.0f, 20.0f, 5);
		
		/* Scroll Box */
		CommonInterface.drawScrollBoxV(g, 15.0f, _listBox.y() - 5.0f, _listBox.width() + 20.0f, _listBox.height() + 10.0f, _listBox.scrollDirection());
		
		// _received is only set by a reply, so the empty notice stays hidden while page 0 is
		// pending, and in picker mode it never appears.
		if (_listBox.layers().size() == 0 && _received) {
			g.setColor(Color.White);
			g.drawFormatString(MenuData.sharedData.messages[183], _listBox.frame(), 5);
		}
	}
	
	/* Delegates */
	private NetworkDelegate networkDelegate = new NetworkDelegate() {
		@Override
		public void receiveInventory(ProductItem[] items, int page, int totalPage) {
			_received = true;
			_page = page;
			_totalPage = totalPage;
			
			// Page 0 replaces the list; later pages append.
			if (page == 0) {
				// Without this clear, a page 0 reply would repeat the rows already shown.
				_listBox.clearLayers(false);
			}
			if (items != null) {
				addItems(items);
			}
			refresh();
		}
	};
	
	/* Load next page when scrolled to the end */
	private ScrollPane.OnScrollListener onScrollListBox = new ScrollPane.OnScrollListener() {
		@Override
		public void onScroll(ScrollPane scrollPane, int which) {
			// Four conditions must all hold: inventory mode, scroll flag 8 set, another page left,
			// and no request already past the current page. With _page 0, _totalPage 3 and
			// _requestedPage 0, page 1 is requested and _requestedPage becomes 1, so later scroll
			// events send nothing until the reply moves _page to 1.
			if (_delegate == null && (which & 8) != 0 && _page + 1 < _totalPage && _requestedPage <= _page) {
				_requestedPage = _page + 1;
				Battlenet.requestInventory(_page + 1);
			}
		}
	};
	
	/* Items */
	private OnDrawListener onDrawItem = new Layer.OnDrawListener() {
		@Override
		public void onDraw(Layer layer, Graphics g) {
			// A selected row gets black text instead of white.
			boolean selected = (_listBox.selectedItem() == layer);
			CommonInterface.drawItemBox(g, layer.bounds(), selected);
			
			ProductItem item = (ProductItem) layer.tag();
			
			/* Picture, in the 46 wide left column */
			Image image = Content.thumbnail(item._contentId);
			if (image == null) {
				// Used when the content has no thumbnail.
				image = MenuData.sharedData.images[117];
			}
			g.setColor(Color.White);
			g.drawImage(image, 3.0f, (layer.height() - 40.0f) / 2.0f, 40.0f, 40.0f);
			
			/* Name and amount */
			float width = layer.width() - 46.0f - 79.0f - 20.0f;
			g.setColor(selected ? Color.Black : Color.White);
			g.drawTruncateString(item._itemName, 46.0f + 10.0f, 12.0f, width, 4);
			// Placed at x width − 84, 5 left of the button column.
			g.drawString(String.format(MenuData.sharedData.messages[225], item._count), layer.width() - 79.0f - 5.0f, 12.0f, 6);
			
			/* Description */
			g.drawFormatString(item.description(), 46.0f + 10.0f, 24.0f, width, layer.height() - 24.0f);
		}
	};
	
	private OnDrawListener onDrawItemButton = new Layer.OnDrawListener() {
		@Override
		public void onDraw(Layer layer, Graphics g) {
			Point center = layer.center();
			// Unlike the close button, this image is stretched to the button's 75 x 30 frame.
			g.drawImage(BaseData.sharedData.images[16 + (layer.touching() ? 1 : 0)], 0.0f, 0.0f, layer.width(), layer.height());
			g.setColor(Color.Black);
			// Select for the picker, Detail for the inventory
			g.drawString(MenuData.sharedData.messages[_delegate != null ? 3 : 4], center, 5);
		}
	};
	
	private OnTouchesListener onTouchesEndedItemButton = new Layer.OnTouchesListener() {
		@Override
		public void onTouches(Layer layer) {
			Sound.sharedSound.playEffect(2, 1.0f);
			
			ProductItem item = (ProductItem) layer.tag();
			if (_delegate != null) {
				// The delegate hears of the choice before the picker is removed.
				_delegate.consumeItemSelected(InventoryLayer.this, item);
				removeFromParent(true);
			} else {
				// The inventory stays open under the popup.
				layer.view().addLayerAsPopup(new ShopItemLayer(item));
			}
		}
	};
	
	/* Close */
	private OnDrawListener onDrawClose = new Layer.OnDrawListener() {
		@Override
		public void onDraw(Layer layer, Graphics g) {
			Point center = layer.center();
			// Image 15 is drawn normally and 17 while touched.
			g.drawImage(BaseData.sharedData.images[15 + (layer.touching() ? 2 : 0)], center, 5);
			g.setColor(Color.Black);
			g.drawString(BaseData.sharedData.messages[10], center, 5);
		}
	};
	
	private OnTouchesListener onTouchesEndedClose = new Layer.OnTouchesListener() {
		@Override
		public void onTouches(Layer layer) {
			Sound.sharedSound.playEffect(2, 1.0f);
			if (_delegate != null) {
				_delegate.consumeItemCancelled(InventoryLayer.this);
			}
			removeFromParent(true);
		}
	};
	
	/* Objects */
	Delegate _delegate;
	ListBox _listBox;
	/** Set by the first inventory reply, so the empty notice waits for it */
	boolean _received;
	/**
	 * _requestedPage starts at 0, so the first scroll to the end while on page 0 can ask for page
	 * 1.
	 */
	int _page, _totalPage, _requestedPage;
}
