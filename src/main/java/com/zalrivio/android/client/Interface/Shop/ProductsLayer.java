/*
 * Panel that lists the products of one category in a scrolling list box and hands the selected one
 * to the ShopLayer found in the view for purchase or present. Category type 2 loads once through
 * requestCashProducts, with cash cells and a purchase button only. Other types load page by page
 * through requestProducts and also get a present button. receiveProducts records the page counts
 * and appends each page. The scroll listener asks for the next page, with _pageRequested blocking
 * repeats until the reply arrives.
 */
package com.zalrivio.android.client.Interface.Shop;

import com.zalrivio.android.client.Content.Content;
import com.zalrivio.android.client.Data.BaseData;
import com.zalrivio.android.client.Data.MenuData;
import com.zalrivio.android.client.Interface.Common.CommonInterface;
import com.zalrivio.android.client.Interface.Common.DialogLayer;
import com.zalrivio.android.client.Network.Battlenet;
import com.zalrivio.android.client.Network.NetworkDelegate;
import com.zalrivio.android.client.Shop.CashProduct;
import com.zalrivio.android.client.Shop.ProductCategory;
import com.zalrivio.android.client.Shop.ShopProduct;
import com.zalrivio.android.client.Sound.Sound;
import com.zalrivio.android.igame.graphics.Graphics;
import com.zalrivio.android.igame.image.Image;
import com.zalrivio.android.igame.layer.Button;
import com.zalrivio.android.igame.layer.Layer;
import com.zalrivio.android.igame.layer.ListBox;
import com.zalrivio.android.igame.layer.ScrollPane;
import com.zalrivio.android.igame.types.Color;
import com.zalrivio.android.igame.types.Point;
import com.zalrivio.android.igame.types.Rect;

import java.util.ArrayList;
import java.util.List;

/* Products of a Category */
public class ProductsLayer extends Layer {

	/* Constructors */
	public ProductsLayer(Rect frame, ProductCategory productCategory) {
		setFrame(frame);
		setCovered(true);
		setTransition(32);
		setTransitionDuration(0.1f);

		_productCategory = productCategory;

		/* List Box */
		_listBox = new ListBox();
		_listBox.setLayout(1);
		_listBox.setPadding(5.0f);
		_listBox.setFrame(40.0f, 20.0f, width() - 80.0f, 135.0f);
		_listBox.setScrollListener(onScrollListBox);
		addLayer(_listBox);
		
		/* Buttons */
		List<Button> buttons = new ArrayList<Button>(3);
		
		/* Purchase */
		Button button = new Button();
		// Tag 0, purchase, is added for every category.
		button.setTagAsInt(0);
		buttons.add(button);
		
		/* Present (not for cash products) */
		if (_productCategory._categoryType != 2) {
			// Present is added only for non-cash categories, so a cash layout has one button and
			// tag 1 never occurs there.
			button = new Button();
			button.setTagAsInt(1);
			buttons.add(button);
		}
		
		// The width is cut into count+1 pieces and each 90-wide button is centred on a boundary,
		// e.g. width 300 with two buttons gives centres at 100 and 200, and with one button at
		// 150.
		float pieceWidth = width() / (buttons.size() + 1);
		for (int i = 0; i < buttons.size(); i++) {
			button = buttons.get(i);
			// The top is height-43, leaving 10 below the 33-high button.
			button.setFrame(pieceWidth * i + pieceWidth - 45.0f, height() - 33.0f - 10.0f, 90.0f, 33.0f);
			button.setDrawListener(onDrawButton);
			button.setTouchesEndedListener(onTouchesEndedButton);
			addLayer(button);
		}
		
		/* Delegates */
		Battlenet.addDelegate(networkDelegate, (short) 1303, (short) 1302);
		
		/* Data Requests */
		if (_productCategory._categoryType == 2) {
			// Cash products take no page argument and arrive in one reply.
			Battlenet.requestCashProducts();
		} else {
			// _page is still 0 here as a fresh field, so this is the first page.
			Battlenet.requestProducts(_productCategory._productCategoryId, _productCategory._categoryType, _page);
		}
	}

	/**
	 * Paged categories restart at page 0, whose reply clears the list in receiveProducts before
	 * refilling it.
	 */
	public void refreshProducts(){
		if (_productCategory._categoryType == 2) {
			Battlenet.requestCashProducts();
		} else {
			Battlenet.requestProducts(_productCategory._productCategoryId, _productCategory._categoryType, 0);
		}
	}
	
	@Override
	public void onDraw(Graphics g) {
		// The frame extends 5 above and 5 below the list box.
		CommonInterface.drawScrollBoxH(g, 20.0f, _listBox.y() - 5.0f, width() - 40.0f, 10.0f + _listBox.height(), _listBox.scrollDirection());
	}
	
	/* Delegates */
	private NetworkDelegate networkDelegate = new NetworkDelegate() {
		
		/* Products */
		@Override
		public void receiveProducts(int productCategoryId, int categoryType, int page, int totalPage, ShopProduct[] shopProducts, int productCount) {
			// Replies for any other category id or type are ignored.
			if (productCategoryId == _productCategory._productCategoryId && categoryType == _productCategory._categoryType) {
				_page = page;
				_totalPage = totalPage;
				// Clearing the flag lets the scroll listener ask for the following page.
				_pageRequested = false;

				// Page 0 replaces the cells; later pages are appended after them, so scrolling
				// extends the list.
				if (_page == 0) {
                	_listBox.clearLayers(false);
                }
                
	        	if (shopProducts != null) {
	        		for (ShopProduct product : shopProducts) {
	    				Layer layer = new Layer();
	    				layer.setTag((Object) product);
	    				// Each cell is a fixed 127×125, and the product tag is read by drawing, by
	    				// touch and by both buttons.
	    				layer.setFrame(0.0f, 0.0f, 127.0f, 125.0f);
	    				layer.setDrawListener(onDrawShopProduct);
	    				layer.setTouchesEndedListener(onTouchesEndedShopProduct);
	    				_listBox.addLayer(layer);
	        		}
	        	}
				
				refresh();
			}
		}
		
		/* Cash Products */
		@Override
		public void receiveCashProducts(CashProduct[] cashProducts) {
			// Cash products have no paging, so every reply replaces the whole list.
			_listBox.clearLayers(false);
			
        	if (cashProducts != null) {
        		for (CashProduct product : cashProducts) { 
    				Layer layer = new Layer();
    				layer.setTag((Object) product);
    				layer.setFrame(0.0f, 0.0f, 127.0f, 125.0f);
    				layer.setDrawListener(onDrawCashProduct);
    				layer.setTouchesEndedListener(onTouchesEndedCashProduct);
    				_listBox.addLayer(layer);
        		}
        	}
			
			refresh();
		}
	};

	/* Buttons */
	private OnDrawListener onDrawButton = new Layer.OnDrawListener() {
		@Override
		public void onDraw(Layer layer, Graphics g) {
			Point center = layer.center();
			
			switch (layer.tagAsInt()) {
				case 0:
					g.drawImage(MenuData.sharedData.images[28 + (layer.touching() ? 1 : 0)], center, 5);
					g.setColor(Color.Black);
					g.setFont(BaseData.sharedData.largeFont);
					// Button 0's label depends on the category, message 65 for cash type 2 and 61
					// otherwise, while both buttons share images 28 and 29.
					if (_productCategory._categoryType == 2) {
						g.drawString(MenuData.sharedData.messages[65], center, 5);
					} else {
						g.drawString(MenuData.sharedData.messages[61], center, 5);
					}
					break;
				case 1:
					g.drawImage(MenuData.sharedData.images[28 + (layer.touching() ? 1 : 0)], center, 5);
					g.setColor(Color.Black);
					g.setFont(BaseData.sharedData.largeFont);
					g.drawString(MenuData.sharedData.messages[62], center, 5);
					break;
			}
		}
	};

	private OnTouchesListener onTouchesEndedButton = new Layer.OnTouchesListener() {
		@Override
		public void onTouches(Layer layer) {
        	/* Sounds */
        	Sound.sharedSound.playEffect(2, 1.0f);
        	
        	Layer selectedLayer = _listBox.selectedItem();
        	// Without a selection either button only shows a one-choice message, and refresh is
        	// not called.
        	if (selectedLayer == null) {
        		layer.view().addLayerAsPopup(new DialogLayer(BaseData.sharedData.messages[23], 1));
        	} else {
    			switch (layer.tagAsInt()) {
    				/* Purchase */
    				case 0:
    					ShopLayer shopLayer = (ShopLayer) layer.view().findLayer("ShopLayer");
    					// The tag goes as is, a ShopProduct or a CashProduct depending on the
    					// category.
    					shopLayer.purchaseProduct(selectedLayer.tag());
    					break;
    					
    				/* Present */
    				case 1:
    					shopLayer = (ShopLayer) layer.view().findLayer("ShopLayer");
    					// Present exists only for non-cash categories, so the tag here is always a
    					// ShopProduct.
    					shopLayer.presentProduct((ShopProduct) selectedLayer.tag());
    					break;
    			}
    	    	
    	    	refresh();
        	}
		}
	};
	
	/* Load next page when scrolled to the end */
	private ScrollPane.OnScrollListener onScrollListBox = new ScrollPane.OnScrollListener() {
		@Override
		public void onScroll(ScrollPane scrollPane, int which) {
			// A request needs bit 8 in the scroll report, another page left and none outstanding,
			// e.g. _page 0 and _totalPage 3 request page 1. Further scroll events do nothing until
			// its reply clears the flag.
			if((which & 8) != 0 && _page + 1 < _totalPage && !_pageRequested) {
                /* Data Request */
				_pageRequested = true;
				Battlenet.requestProducts(_productCategory._productCategoryId, _productCategory._categoryType, _page + 1);
            }
		}
	};
	
	/* Shop Products */
	private OnDrawListener onDrawShopProduct = new Layer.OnDrawListener() {
		@Override
		public void onDraw(Layer layer, Graphics g) {
			// The selected state is found by identity with the list box's selected cell.
			drawShopProduct(layer, g, _listBox.selectedItem() == layer);
		}
	};

	/** A shop product's cell, here and in MiniShopLayer. */
	static void drawShopProduct(Layer layer, Graphics g, boolean selected) {
	        
			/* Picture */
	        g.drawImage(MenuData.sharedData.images[75 + (selected ? 1 : 0)], layer.center(), 5);
			
	        /* Product */
	        ShopProduct shopProduct = (ShopProduct) layer.tag();
	        // The content thumbnail is used when available; otherwise image 117 stands in.
	        Image image = Content.thumbnail(shopProduct._contentId);
	        if (image == null) {
	        	image = MenuData.sharedData.images[117];
	        }
	        // The 64×64 picture is horizontally centred 10 from the top. The name fills from y 76
	        // down to 15 above the bottom, leaving room for the price.
	        g.drawImage(image, (layer.width() - 64.0f) / 2.0f, 10.0f, 64.0f, 64.0f);

	        /* Description */
	        g.setColor(selected ? Color.Black : Color.White);
	        g.drawFormatString(shopProduct._productName, 5.0f, 76.0f, layer.width() - 10.0f, layer.height() - 76.0f - 15.0f, 5);

	        /* Cash/Points */
	        g.setColor(Color.White);
	        // The price is measured first so it can be centred, e.g. a 127-wide cell with a
	        // 47-wide price starts it at x 40, drawn 3 above the bottom.
	        float width = ShopInterface.getShopNumericWidth(String.format("%d", shopProduct._cash), "Point");
			ShopInterface.drawShopCurrency(g, String.format("%d", shopProduct._cash), "Point", Point.make((layer.width() - width) / 2.0f, layer.height() - 3.0f));
			
			/* Purchase Icon */
	        g.drawImage(MenuData.sharedData.images[126], layer.width() - 10.0f, layer.height() - 10.0f);
	}
	private OnTouchesListener onTouchesEndedShopProduct = new Layer.OnTouchesListener() {
		@Override
		public void onTouches(Layer layer) {
			// A touch that changed the list box selection only selects; one that left it unchanged
			// opens the details popup.
			if (!_listBox.selectionChanged()) {
				/* Product Details */
				layer.view().addLayerAsPopup(new ShopProductLayer((ShopProduct) layer.tag(), true));
			}
		}
	};

	/* Cash Products */
	private OnDrawListener onDrawCashProduct = new Layer.OnDrawListener() {
		@Override
		public void onDraw(Layer layer, Graphics g) {
			drawCashProduct(layer, g, _listBox.selectedItem() == layer);
		}
	};

	/** A cash product's cell, here and in MiniShopLayer. */
	static void drawCashProduct(Layer layer, Graphics g, boolean selected) {
	        
			/* Picture */
	        g.drawImage(MenuData.sharedData.images[75 + (selected ? 1 : 0)], layer.center(), 5);
			
	        /* Product */
	        CashProduct cashProduct = (CashProduct) layer.tag();
	        // Cash cells always use image 253 at 80×80 rather than a content thumbnail.
	        Image image = MenuData.sharedData.images[253];
	        g.drawImage(image, (layer.width() - 80.0f) / 2.0f, 8.0f, 80.0f, 80.0f);
	        
	        /* Description */
	        g.setColor(selected ? Color.Black : Color.White);
	        g.drawFormatString(cashProduct._productName, 5.0f, 78.0f, layer.width() - 10.0f, layer.height() - 78.0f - 15.0f, 5);

	        /* Cash/Points */
	        g.setColor(Color.White);
	        // The price text and unit come from the product and are centred the same way as on
	        // shop cells.
	        float width = ShopInterface.getShopNumericWidth(cashProduct._price, cashProduct.currencyUnit());
			ShopInterface.drawShopCurrency(g, cashProduct._price, cashProduct.currencyUnit(), Point.make((layer.width() - width) / 2.0f, layer.height() - 3.0f));
	}
	private OnTouchesListener onTouchesEndedCashProduct = new Layer.OnTouchesListener() {
		@Override
		public void onTouches(Layer layer) {
			// The same selection rule applies, so only a touch that leaves the selection unchanged
			// plays the sound and starts the purchase.
			if (!_listBox.selectionChanged()) {
				/* Sounds */
		    	Sound.sharedSound.playEffect(2, 1.0f);
 
				ShopLayer shopLayer = (ShopLayer) layer.view().findLayer("ShopLayer");
				shopLayer.purchaseProduct(layer.tag());
			}
		}
	};

	/* Objects */
	ProductCategory _productCategory;
	/**
	 * Holds one cell per product received; its selection drives both buttons.
	 */
	ListBox _listBox;
	/**
	 * _page is the last page received and _totalPage the count the server reported with it; a next
	 * page is asked for only while _page+1 < _totalPage.
	 */
	int _page, _totalPage;
	/**
	 * This is true from sending a next-page request until a matching receiveProducts reply.
	 */
	boolean _pageRequested;
}
