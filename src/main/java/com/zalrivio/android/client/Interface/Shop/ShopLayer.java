/*
 * Shows a shop page of category tabs whose content area shows one cached products layer for the
 * selected category. The constructor builds two fixed tabs and the inventory button, selects the
 * first fixed tab, registers a network delegate and requests shop data. When categories arrive,
 * the delegate rebuilds the server tabs to the right of the tab whose category type is 1 and
 * re-applies the selection. Product layers send purchases here. A shop product opens a purchase or
 * no-cash dialog depending on the user's cash. A cash product is kept in a field and confirmed
 * through a platform alert dialog shown by a short one-shot timer.
 */
package com.zalrivio.android.client.Interface.Shop;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.zalrivio.android.client.Data.BaseData;
import com.zalrivio.android.client.Data.MenuData;
import com.zalrivio.android.client.Interface.Battlenet.BattlenetMenuLayer;
import com.zalrivio.android.client.Interface.Battlenet.TabPageLayer;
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
import com.zalrivio.android.igame.types.Color;
import com.zalrivio.android.igame.types.Point;
import com.zalrivio.android.igame.utils.UITimer;
import com.zalrivio.android.igame.view.EAGLView;
import com.zalrivio.android.igame.view.IEngine;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShopLayer extends TabPageLayer implements ShopInterface.PurchaseDelegate, PurchaseLayer.Delegate
{
	private Layer.OnDrawListener onDrawContentParent = new Layer.OnDrawListener() {
		public void onDraw(Layer layer, Graphics g) {
			CommonInterface.drawOuterBox(g, layer.bounds());
		}
	};
	
	/**
	 * Each tab carries its ProductCategory as its tag. The tag is compared to _selection by
	 * reference, so only that same instance draws as selected (image strip 40, black text); every
	 * other tab uses strip 43 and light grey text.
	 */
	private Layer.OnDrawListener onDrawShopTabButton = new Layer.OnDrawListener() {
		public void onDraw(Layer layer, Graphics g) {
			if(layer.touching()) g.setColor(Color.l(0.5f));
			
			final Point center = layer.center();
			final ProductCategory productCategory = ((ProductCategory)layer.tag());
			
			if(productCategory == _selection)
			{
				CommonInterface.drawHorizontalImages(g, MenuData.sharedData.images, 40, layer.bounds());
				g.setColor(Color.Black);	
			}
			else
			{
				CommonInterface.drawHorizontalImages(g, MenuData.sharedData.images, 43, layer.bounds());
				g.setColor(Color.LightGrey);	
			}

			g.drawString(productCategory._name, center.x + 2, center.y, 5);
		}
	};
	
	/**
	 * Tapping the already selected tab refreshes its products rather than rebuilding them; see
	 * setSelection.
	 */
	private Layer.OnTouchesListener onTouchesEndedTopTabButton = new Layer.OnTouchesListener() {
		public void onTouches(Layer layer) {
			Sound.sharedSound.playEffect(2, 1.0f);
			setSelection((ProductCategory)layer.tag());
		}
	};
	
	/* 设置对象界面缓存区 */
	Map<ProductCategory, Layer> _contentLayers;
	/**
	 * Holds whichever products layer is currently shown; applySelection sizes new products layers
	 * to its bounds.
	 */
	Layer _contentParentLayer;

	/**
	 * 商城网络操作回调
	 */
	private NetworkDelegate networkDelegate = new NetworkDelegate() {
		// Rebuilds the server tabs on every response, detaches all cached products layers, then
		// re-attaches the selected one.
		public void receiveCashShop(ProductCategory[] categories)
		{
			EAGLView view = view();
			if(view == null) return;
			
			final List<Layer> layers = view.findLayers("CategoryButton");
			Button button = null;
			for (Layer layer : layers) {
				final ProductCategory category = (ProductCategory) layer.tag();
				if(category == null) continue;

				// Tabs with a nonzero category id came from an earlier response and are dropped so
				// a repeated response does not duplicate them; tabs with id 0 are kept.
				if(category._productCategoryId != 0) 
				{
					/* 删除之前由服务器下发的目录按钮 */
					layer.removeFromParent(false);
					continue;
				}
				
				// The kept tab with category type 1 is the anchor. If none is found, or categories
				// is null, no server tabs are added but the selection is still re-applied.
				if(category._categoryType == 1)
					button = (Button)layer;
			}

			/* 从父节点移除旧内容 */
			for (Layer l : _contentLayers.values()) {
				l.removeFromParent(false);
			}
			
			/* 添加目录 */
			if(button != null && categories != null)
			{
				float x = button.x() + button.width() + 1;
				for (ProductCategory category : categories) {
					// Tab width is the text width plus 8, at least 55. A 30-wide name gives 55 and
					// a 60-wide name gives 68; each next tab starts 1 past the previous one.
					float width = Math.max(Graphics.DEFAULT_FONT.stringSize(category._name).width + 8, 55);
					
					button = new Button();
					button.setName("CategoryButton");
					button.setTag(category);
					button.setFrame(x, 2, width, 24);
					button.setDrawListener(onDrawShopTabButton);
					button.setTouchesEndedListener(onTouchesEndedTopTabButton);
					addLayer(button);
					
					x += width + 1;
				}
			}
			
			applySelection();
		}
	};
	
	/** 当前选择 */
	ProductCategory _selection;
	
	/* Cash & Inventory */
	Button _inventoryButton;
	
	/** 当前流逝时间 */
	int _seq;

	/* DrawListener & TouchesEndedListener for Cash & Inventory */
	private Layer.OnDrawListener onDrawInventory = new Layer.OnDrawListener() {
		public void onDraw(Layer layer, Graphics g) {
			// _seq changes only on timer ticks while presentCount is above 0, so the icon
			// alternates between images 9 and 8 each tick and otherwise shows 8.
			if(layer.touching() || (Battlenet.presentCount() > 0 && (_seq % 2) == 0))
				g.drawImage(MenuData.sharedData.images[9], layer.center(), 5);
			else
				g.drawImage(MenuData.sharedData.images[8], layer.center(), 5);
		}
	};
	
	private Layer.OnTouchesListener onTouchesEndedInventory = new Layer.OnTouchesListener() {
		public void onTouches(Layer layer) {
			Sound.sharedSound.playEffect(2, 1.0f);
			layer.view().addLayerAsPopup(new InventoryLayer());
		}
	};
	
	public ShopLayer()
	{
		// Drives onTimeout, which steps the inventory icon's blink.
		setTimeoutDuration(1);
		
		_contentLayers = new HashMap<ProductCategory, Layer>(20);
		
		// content parent layer
		_contentParentLayer = new Layer();
		// The content area is inset 4 on each side and starts at y 26, just under the 24-high tabs
		// placed at y 2.
		_contentParentLayer.setFrame(4, 26, width() - 8, height() - 4 - 24);
		_contentParentLayer.setDrawListener(onDrawContentParent);
		addLayer(_contentParentLayer);
		

		// top button(Popular)
		float x = 9;
		ProductCategory popularCategory = new ProductCategory(MenuData.sharedData.messages[59], 0, 1);
		// Fixed tabs use the string width plus 5, while server tabs use plus 8; both have a
		// minimum of 55.
		float width = Math.max(Graphics.DEFAULT_FONT.stringWidth(popularCategory._name) + 5, 55);
		
		Button button = new Button();
		button.setName("CategoryButton");
		button.setTag(popularCategory);
		button.setFrame(x, 2, width, 24);
		button.setDrawListener(onDrawShopTabButton);
		button.setTouchesEndedListener(onTouchesEndedTopTabButton);
		addLayer(button);
		
		// top button(Point)
		ProductCategory pointCategory = new ProductCategory(MenuData.sharedData.messages[60], 0, 2);
		width = Math.max(Graphics.DEFAULT_FONT.stringWidth(pointCategory._name) + 5, 55);
		
		button = new Button();
		button.setName("CategoryButton");
		button.setTag(pointCategory);
		// Right-aligns the second fixed tab so its right edge sits at width() - 9.
		button.setFrame(width() - 8 - 1 - width, 2, width, 24);
		button.setDrawListener(onDrawShopTabButton);
		button.setTouchesEndedListener(onTouchesEndedTopTabButton);
		addLayer(button);
		
		
		// cash & inventory
		_inventoryButton = new Button();
		_inventoryButton.setName("InventoryButton");
		// The inventory button is not added to this layer; onStateChanged moves it onto the
		// battlenet menu layer.
		_inventoryButton.setFrame(432, 1, 47, 47);
		_inventoryButton.setTransition(32);
		_inventoryButton.setTransitionDuration(0.5f);
		_inventoryButton.setDrawListener(onDrawInventory);
		_inventoryButton.setTouchesEndedListener(onTouchesEndedInventory);
		
		// 默认为热销(Popular)
		_selection = popularCategory;
		
		// 加入商城网络回调，并请求商城数据
		Battlenet.addDelegate(networkDelegate, (short) 1300);
		// _selection must be set before the response arrives, because receiveCashShop calls
		// applySelection, which asserts it is non-null.
		Battlenet.requestCashShop();
	}
	
	
	/**
	 * The tick counter and redraw advance only while presentCount is above 0.
	 */
	public void onTimeout()
	{
		super.onTimeout();
		
		/* 到达一定时间 */
		if(Battlenet.presentCount() > 0) 
		{
			_seq++;
			refresh();
		}
	}
	
	
	/**
	 * States 1 and 3 detach the inventory button. State 4 attaches it to the layer named
	 * BattlenetMenuLayer, if found. Any other state does nothing.
	 */
	public void onStateChanged()
	{
		EAGLView view = view();
		if(view == null) return;

		switch(state())
		{
			case 1:
			case 3:
				// remove cash & inventory button
				_inventoryButton.removeFromParent(true);
				break;

			case 4:
				// put cash and inventory button on battlenet-menu page
				final BattlenetMenuLayer battlenetMenuLayer = (BattlenetMenuLayer) view.findLayer("BattlenetMenuLayer");
				if (battlenetMenuLayer != null) 
				{
					battlenetMenuLayer.addLayer(_inventoryButton);
				}
				
				break;
		}
	}
	
	/**
	 * A category's products layer is created on its first selection and cached by category; later
	 * selections call refreshProducts on the cached layer instead. Either way it is then attached
	 * to the content parent.
	 */
	private void applySelection()
	{
		assert _selection != null;

		ProductsLayer productsLayer = (ProductsLayer)_contentLayers.get(_selection);
		if(productsLayer == null)
		{
			productsLayer = new ProductsLayer(_contentParentLayer.bounds(), _selection);
			_contentLayers.put(_selection, productsLayer);
		}
		else
		{
			productsLayer.refreshProducts();
		}
		
		// 挂上节点
		_contentParentLayer.addLayer(productsLayer);
	}
	
	/**
	 * 设置目录
	 * @param productCategory 目录
	 */
	private void setSelection(ProductCategory productCategory)
	{
		// Switching detaches the old category's layer before applying the new one. Reselecting the
		// same category only refreshes it in place.
		if(_selection != productCategory)
		{
			final ProductsLayer productsLayer = (ProductsLayer)_contentLayers.get(_selection);
			if(productsLayer != null)
				productsLayer.removeFromParent(true);

			_selection = productCategory;
			
			applySelection();
		}
		else
		{
			final ProductsLayer productsLayer = (ProductsLayer)_contentLayers.get(_selection);
			if(productsLayer != null)
				productsLayer.refreshProducts();
		}
	}
	
	
	
	/**
	 * Removes every ShopProductLayer in the view whether or not the purchase went through.
	 */
	public void purchaseProductResult(PurchaseLayer layer, boolean purchased)
	{
		/* 购买完成后删除商品详情界面 */
		layer.view().removeLayers("ShopProductLayer", false);
	}
	
	public void purchaseProduct(Object object)
	{
		EAGLView view = view();
		if(view == null) return;

		if(object instanceof ShopProduct)
		{
			ShopProduct shopProduct = (ShopProduct) object;
			
			DialogLayer dialogLayer;
			// Price equal to the cash is enough. For example, a 100 price with 100 cash opens
			// PurchaseLayer, while 101 opens NoCashLayer. An object of neither type only triggers
			// the refresh.
			if (shopProduct._cash <= Battlenet.userCash())
				dialogLayer = new PurchaseLayer(shopProduct, this);
			else
				dialogLayer = new NoCashLayer();
			
			/* 显示对话框 */
			view.addLayerAsPopup(dialogLayer);
		}
		else if(object instanceof CashProduct)
		{
			CashProduct cashProduct = (CashProduct) object;
			// The product is kept in a field because the timer's Runnable reads it 0.1 later.
			_currentCashProduct = cashProduct;
			UITimer.sharedTimer().startOneShot("PurchaseCash", 0.1f, showPurchaseCash);
		}
		
		refresh();
	}
	
	/**
	 * Set by purchaseProduct and cleared only after a positive confirmation; the negative button
	 * leaves it set.
	 */
	CashProduct _currentCashProduct;
	
	/**
	 * The dialog is not cancelable, so only its two buttons dismiss it. The message is formatted
	 * with the product name and its price as currency.
	 */
	private Runnable showPurchaseCash = new Runnable() {
		public void run() {
			if (_currentCashProduct != null) 
			{
				final AlertDialog.Builder builder = new AlertDialog.Builder(IEngine.activity);
				builder.setMessage(String.format(MenuData.sharedData.messages[221], _currentCashProduct._productName, _currentCashProduct.priceAsCurrency()))
				.setIcon(R.drawable.icon)
				.setCancelable(false)
				.setPositiveButton(MenuData.sharedData.messages[65], purchaseConfirmListener)
				.setNegativeButton(BaseData.sharedData.messages[11], null);
				builder.show();
			}
		}
	};

	/** purchase confirm button listener */
	private DialogInterface.OnClickListener purchaseConfirmListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int btnID) {

			// Only the positive button acts; the negative button was given no listener.
			switch (btnID) {
			case DialogInterface.BUTTON_POSITIVE:
				if (_currentCashProduct != null) 
				{
					// The receipt text embeds the current local time in yyyy-MM-dd HH:mm:ss form.
					// Clearing the product afterwards keeps a second positive click from sending
					// another request.
					Calendar c = Calendar.getInstance();
					SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					String fullDate = simpleDateFormat.format(c.getTime());
					String receipt = String.format("Receipt(-_-){%s}", fullDate);
					Battlenet.requestPurchaseCash(_currentCashProduct._identifier, receipt);
					_currentCashProduct = null;
				}
				
				break;
			}
		}
	};


	/**
	 * Opens the gift dialog for the product as a popup on this layer's view.
	 */
	public void presentProduct(ShopProduct shopProduct)
	{
		final EAGLView view = view();
		
		/* 显示礼物对话框 */
		view.addLayerAsPopup(new PresentLayer(shopProduct));
	}
}
