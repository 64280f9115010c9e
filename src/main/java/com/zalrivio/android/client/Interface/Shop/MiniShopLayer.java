/*
 * Shows products in a popup dialog, with two entry points that share the private constructor.
 * Passing an array of ShopProducts fills the list at once. Passing a category switches on cash
 * mode, registers for code 1302 and requests cash products, and each reply replaces the list. Both
 * the purchase button and a second tap on a cash product go through purchaseProduct. A shop
 * product opens PurchaseLayer when the user has enough cash, and NoCashLayer otherwise. A cash
 * product is kept in _currentCashProduct and confirmed in a delayed dialog, whose positive button
 * sends the purchase request.
 */
package com.zalrivio.android.client.Interface.Shop;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.zalrivio.android.client.Data.BaseData;
import com.zalrivio.android.client.Data.MenuData;
import com.zalrivio.android.client.Interface.Common.CommonInterface;
import com.zalrivio.android.client.Interface.Common.DialogLayer;
import com.zalrivio.android.client.Network.Battlenet;
import com.zalrivio.android.client.Network.NetworkDelegate;
import com.zalrivio.android.client.RTS.R;
import com.zalrivio.android.client.Shop.CashProduct;
import com.zalrivio.android.client.Shop.ProductCategory;
import com.zalrivio.android.client.Shop.ShopProduct;
import com.zalrivio.android.client.Sound.Sound;
import com.zalrivio.android.igame.graphics.Graphics;
import com.zalrivio.android.igame.layer.Button;
import com.zalrivio.android.igame.layer.Layer;
import com.zalrivio.android.igame.layer.ListBox;
import com.zalrivio.android.igame.types.Color;
import com.zalrivio.android.igame.types.Point;
import com.zalrivio.android.igame.utils.UITimer;
import com.zalrivio.android.igame.view.EAGLView;
import com.zalrivio.android.igame.view.IEngine;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * The shop as a popup over any screen: either the products the server asked for, or the cash
 * products (from NoCashLayer). ShopProductLayer finds it by its default name
 * "MiniShopLayer". It closes itself after a purchase, so the state listener its caller sets sees
 * state 1 and can ask the server again.
 */
public class MiniShopLayer extends Layer implements ShopInterface.PurchaseDelegate, PurchaseLayer.Delegate
{
	/* Constructors */
	public MiniShopLayer(ShopProduct[] products)
	{
		// The title is message 229, and the layer is not in cash mode.
		this(MenuData.sharedData.messages[229], false);
		
		// products must not be null, since iterating a null array throws NullPointerException.
		for (ShopProduct product : products) {
			addProduct(product, onDrawShopProduct, onTouchesEndedShopProduct);
		}
	}
	
	public MiniShopLayer(ProductCategory category)
	{
		this(category._name, true);
		
		Battlenet.addDelegate(networkDelegate, (short) 1302);
		Battlenet.requestCashProducts();
	}
	
	private MiniShopLayer(String title, boolean cash)
	{
		// 400 x 260 at (40, 30), centred in 480 x 320: 40 + 400 + 40 = 480 and 30 + 260 + 30 =
		// 320.
		setFrame(40.0f, 30.0f, 400.0f, 260.0f);
		setTransition(CommonInterface.randomPopupTransition());
		setTransitionDuration(0.25f);
		
		_title = title;
		_cash = cash;
		
		/* List Box */
		_listBox = new ListBox();
		_listBox.setLayout(1);
		_listBox.setPadding(5.0f);
		// The list is 400 − 80 = 320 wide.
		_listBox.setFrame(40.0f, 42.0f, width() - 80.0f, 135.0f);
		addLayer(_listBox);
		
		/* Buttons: Purchase, Close */
		float pieceWidth = width() / 3.0f;
		for (int i = 0; i < 2; i++) {
			Button button = new Button();
			// Tag 0 is purchase and tag 1 is close; both the draw and touch listeners switch on
			// it.
			button.setTagAsInt(i);
			button.setFrame(pieceWidth * i + pieceWidth - 45.0f, height() - 33.0f - 10.0f, 90.0f, 33.0f);
			button.setDrawListener(onDrawButton);
			button.setTouchesEndedListener(onTouchesEndedButton);
			addLayer(button);
		}
	}
	
	/**
	 * The product is kept as the row's tag, which the purchase button and the touch listeners pass
	 * to purchaseProduct; every row is 127 x 125.
	 */
	private void addProduct(Object product, Layer.OnDrawListener drawListener, Layer.OnTouchesListener touchesListener)
	{
		Layer layer = new Layer();
		layer.setTag(product);
		layer.setFrame(0.0f, 0.0f, 127.0f, 125.0f);
		layer.setDrawListener(drawListener);
		layer.setTouchesEndedListener(touchesListener);
		_listBox.addLayer(layer);
	}
	
	@Override
	public void onDraw(Graphics g)
	{
		CommonInterface.drawDialog(g, bounds());
		
		/* Title */
		g.setColor(Color.White);
		g.drawImage(BaseData.sharedData.images[9], width() / 2.0f, 20.0f, 5);
		g.setColor(Color.Black);
		g.drawString(_title, width() / 2.0f, 20.0f, 5);
		
		CommonInterface.drawScrollBoxH(g, 20.0f, _listBox.y() - 5.0f, width() - 40.0f, 10.0f + _listBox.height(), _listBox.scrollDirection());
	}
	
	/* Delegates */
	private NetworkDelegate networkDelegate = new NetworkDelegate() {
		
		@Override
		public void receiveCashProducts(CashProduct[] cashProducts) {
			// The list is cleared before adding, so a null array leaves it empty.
			_listBox.clearLayers(false);
			if (cashProducts != null) {
				for (CashProduct product : cashProducts) {
					addProduct(product, onDrawCashProduct, onTouchesEndedCashProduct);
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
			g.setFont(BaseData.sharedData.largeFont);
			switch (layer.tagAsInt()) {
				case 0:
					g.drawImage(BaseData.sharedData.images[16 + (layer.touching() ? 1 : 0)], center, 5);
					g.setColor(Color.Black);
					// In cash mode the label is message 65, the same text as the confirm dialog's
					// positive button; otherwise it is message 50.
					g.drawString(MenuData.sharedData.messages[_cash ? 65 : 50], center, 5);
					break;
				case 1:
					g.drawImage(BaseData.sharedData.images[15 + (layer.touching() ? 2 : 0)], center, 5);
					g.setColor(Color.Black);
					g.drawString(BaseData.sharedData.messages[10], center, 5);
					break;
			}
		}
	};
	
	private OnTouchesListener onTouchesEndedButton = new Layer.OnTouchesListener() {
		@Override
		public void onTouches(Layer layer) {
			Sound.sharedSound.playEffect(2, 1.0f);
			
			switch (layer.tagAsInt()) {
				/* Purchase */
				case 0:
					Layer selectedLayer = _listBox.selectedItem();
					if (selectedLayer == null) {
						// With nothing selected, message 66 is shown in a dialog instead of
						// buying.
						layer.view().addLayerAsPopup(new DialogLayer(MenuData.sharedData.messages[66], 1));
					} else {
						purchaseProduct(selectedLayer.tag());
					}
					break;
					
				/* Close */
				case 1:
					removeFromParent(true);
					break;
			}
			
			refresh();
		}
	};
	
	/* Shop Products */
	private OnDrawListener onDrawShopProduct = new Layer.OnDrawListener() {
		@Override
		public void onDraw(Layer layer, Graphics g) {
			// Drawing is shared with ProductsLayer through its static helpers, with the selected
			// flag passed in.
			ProductsLayer.drawShopProduct(layer, g, _listBox.selectedItem() == layer);
		}
	};
	
	private OnTouchesListener onTouchesEndedShopProduct = new Layer.OnTouchesListener() {
		@Override
		public void onTouches(Layer layer) {
			// Tapping the selected product opens its details, without the present button.
			if (!_listBox.selectionChanged()) {
				// false leaves out the present button, and a first tap, which only changes the
				// selection, opens nothing.
				layer.view().addLayerAsPopup(new ShopProductLayer((ShopProduct) layer.tag(), false));
			}
		}
	};
	
	/* Cash Products */
	private OnDrawListener onDrawCashProduct = new Layer.OnDrawListener() {
		@Override
		public void onDraw(Layer layer, Graphics g) {
			ProductsLayer.drawCashProduct(layer, g, _listBox.selectedItem() == layer);
		}
	};
	
	private OnTouchesListener onTouchesEndedCashProduct = new Layer.OnTouchesListener() {
		@Override
		public void onTouches(Layer layer) {
			// A first tap only selects the row and makes no sound; a second tap on the selected
			// row buys it.
			if (!_listBox.selectionChanged()) {
				Sound.sharedSound.playEffect(2, 1.0f);
				purchaseProduct(layer.tag());
			}
		}
	};
	
	/* Purchase */
	public void purchaseProductResult(PurchaseLayer layer, boolean purchased)
	{
		// Any ShopProductLayer is removed whether or not the purchase went through.
		layer.view().removeLayers("ShopProductLayer", false);
		
		// The caller hears state 1 and asks the server again.
		if (purchased) {
			removeFromParent(true);
		}
	}
	
	public void purchaseProduct(Object object)
	{
		EAGLView view = view();
		// Nothing happens while the layer has no view.
		if (view == null) return;
		
		if (object instanceof ShopProduct) {
			ShopProduct shopProduct = (ShopProduct) object;
			// Equal cash is enough: a price of 100 with 100 cash opens PurchaseLayer.
			if (shopProduct._cash <= Battlenet.userCash()) {
				view.addLayerAsPopup(new PurchaseLayer(shopProduct, this));
			} else {
				view.addLayerAsPopup(new NoCashLayer());
			}
		} else if (object instanceof CashProduct) {
			// The field carries the product across the 0.1 s delay; a second call within the delay
			// replaces it, and the dialog shows the later product.
			_currentCashProduct = (CashProduct) object;
			UITimer.sharedTimer().startOneShot("PurchaseCash", 0.1f, showPurchaseCash);
		}
		
		refresh();
	}
	
	public void presentProduct(ShopProduct shopProduct)
	{
		view().addLayerAsPopup(new PresentLayer(shopProduct));
	}
	
	/* The cash purchase is confirmed in an Android dialog on the UI thread */
	private Runnable showPurchaseCash = new Runnable() {
		public void run() {
			// The field is null once a purchase was confirmed, so a late timer shows nothing.
			if (_currentCashProduct != null) {
				final AlertDialog.Builder builder = new AlertDialog.Builder(IEngine.activity);
				// The text is message 221 formatted with name and price. The dialog cannot be
				// cancelled, so only its two buttons close it; the negative one has no listener
				// and leaves _currentCashProduct set.
				builder.setMessage(String.format(MenuData.sharedData.messages[221], _currentCashProduct._productName, _currentCashProduct.priceAsCurrency()))
				.setIcon(R.drawable.icon)
				.setCancelable(false)
				.setPositiveButton(MenuData.sharedData.messages[65], purchaseConfirmListener)
				.setNegativeButton(BaseData.sharedData.messages[11], null);
				builder.show();
			}
		}
	};
	
	private DialogInterface.OnClickListener purchaseConfirmListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int btnID) {
			// Only the positive button with a product set sends the request, and the field is
			// cleared afterwards, so a purchase is sent once per confirmation.
			if (btnID == DialogInterface.BUTTON_POSITIVE && _currentCashProduct != null) {
				String fullDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Calendar.getInstance().getTime());
				// The receipt string embeds the local time formatted just above.
				Battlenet.requestPurchaseCash(_currentCashProduct._identifier, String.format("Receipt(-_-){%s}", fullDate));
				_currentCashProduct = null;
			}
		}
	};
	
	/* Objects */
	String _title;
	/** Lists cash products */
	boolean _cash;
	CashProduct _currentCashProduct;
	ListBox _listBox;
}
