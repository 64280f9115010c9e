/*
 * Pops up a product detail dialog showing the picture, scrolling description, price and Buy,
 * Present and Cancel buttons for one shop product. The picture may not be loaded yet. While
 * Content.picture returns null, the 0.05 timeout advances _seq and redraws a rotating spinner in
 * its place. _done is set only while the description is drawn, and Buy and Present draw grey and
 * ignore taps until the picture has been drawn once. Both forward the product to a ShopLayer, or
 * failing that a MiniShopLayer, found by name in the view.
 */
package com.zalrivio.android.client.Interface.Shop;

import com.zalrivio.android.client.Content.Content;
import com.zalrivio.android.client.Data.BaseData;
import com.zalrivio.android.client.Data.MenuData;
import com.zalrivio.android.client.Interface.Common.CommonInterface;
import com.zalrivio.android.client.Shop.ShopProduct;
import com.zalrivio.android.client.Sound.Sound;
import com.zalrivio.android.igame.graphics.Graphics;
import com.zalrivio.android.igame.image.Image;
import com.zalrivio.android.igame.layer.Button;
import com.zalrivio.android.igame.layer.Layer;
import com.zalrivio.android.igame.layer.TextBox;
import com.zalrivio.android.igame.types.Color;
import com.zalrivio.android.igame.types.Point;

public class ShopProductLayer extends Layer
{
	private Layer.OnDrawListener onDrawDesc = new Layer.OnDrawListener() {
		public void onDraw(Layer layer, Graphics g) {
			CommonInterface.drawOuterBox(g, layer.bounds());

			g.setColor(Color.f(0, 0, 0, 0.6f));
			// The dark rounded panel extends 5 around the text box and a further 16 below it to
			// hold the price line.
			g.drawRoundRect(_descTextBox.x() - 5, _descTextBox.y() - 5, _descTextBox.width() + 10, _descTextBox.height() + 10 + 11 + 5, 6, true);
			
			g.setColor(Color.White);
			final String point = String.format("%d", _shopProduct._cash);
			// Right-aligns the price 15 from the description layer's right edge and 15 above its
			// bottom.
			float numWidth = ShopInterface.getShopNumericWidth(point, "Point");
			ShopInterface.drawShopCurrency(g, point, "Point", Point.make(layer.width() - 10 - 5 - numWidth, layer.height() - 10 - 5));
			
			final Image picture = Content.picture(_shopProduct._contentId);
			if(picture != null)
			{
				_done = true;
				g.drawImage(picture, 10, 10, 128, 128);
			}
			else
			{
				_done = false;
				// The spinner is centred in the 128 by 128 picture slot and turns 20 degrees per
				// tick; for example, _seq 19 gives 380 % 360 = 20 degrees.
				g.translate(10 + 64, 10 + 64);
				g.rotate((_seq * 20) % 360);
				g.drawImage(BaseData.sharedData.images[0], 0, 0, 5);
			}
		}
	};
	
	private Layer.OnDrawListener onDrawButton = new Layer.OnDrawListener() {
		public void onDraw(Layer layer, Graphics g) {
			final Point center = layer.center();
			
			// Tags 0, 1 and 2 are Buy, Present and Cancel. Cancel never greys out.
			switch(layer.tagAsInt())
			{
				case 0:	// Buy
					g.drawImage(BaseData.sharedData.images[layer.touching() ? 17 : 16], center, 5);
					
					if(_done == false) g.setColor(Color.Grey);
					else g.setColor(Color.Black);
					g.drawString(MenuData.sharedData.messages[63], center, 5);
					break;
					
				case 1:	// Present
					g.drawImage(BaseData.sharedData.images[layer.touching() ? 17 : 16], center, 5);
					
					if(_done == false) g.setColor(Color.Grey);
					else g.setColor(Color.Black);
					g.drawString(MenuData.sharedData.messages[64], center, 5);
					break;
					
				case 2: // Cancel
					g.drawImage(BaseData.sharedData.images[layer.touching() ? 17 : 15], center, 5);

					g.setColor(Color.Black);
					g.drawString(BaseData.sharedData.messages[10], center, 5);
					break;
			}
		}
	};
	
	private Layer.OnTouchesListener onTouchesEndedButton = new Layer.OnTouchesListener() {
		public void onTouches(Layer layer) {
			Sound.sharedSound.playEffect(2, 1.0f);
			
			switch(layer.tagAsInt())
			{
				case 0:	// Buy
					// Taps are ignored until the picture has been drawn.
					if(_done == false) break;

					ShopInterface.PurchaseDelegate shopLayer = (ShopLayer) layer.view().findLayer("ShopLayer");
					if(shopLayer == null)
					{
						shopLayer = (MiniShopLayer) layer.view().findLayer("MiniShopLayer");
					}
					if(shopLayer != null) shopLayer.purchaseProduct(_shopProduct);
					break;
					
				case 1:	// Present
				{
					if(_done == false) break;
					
					ShopInterface.PurchaseDelegate albumLayer = (ShopLayer) layer.view().findLayer("ShopLayer");
					if(albumLayer == null)
					{
						albumLayer = (MiniShopLayer) layer.view().findLayer("MiniShopLayer");
					}
					if(albumLayer != null) albumLayer.presentProduct(_shopProduct);
				}
					break;
					
				case 2: // Cancel
					// Closes this dialog itself; every branch then redraws.
					removeFromParent(true);
					break;
			}
			
			refresh();
		}
	};
	
	int _seq;
	boolean _done;
	
	ShopProduct _shopProduct;
	TextBox _descTextBox;
	
	public ShopProductLayer(ShopProduct shopProduct, boolean present)
	{
		setFrame(60, 40, 360, 240);
		setTransition(CommonInterface.randomPopupTransition());
		setTransitionDuration(0.25f);
		setTimeoutDuration(0.05f);

		_shopProduct = shopProduct;
		
		// Buttons are 50 wide and centred at one, two and three quarters of the width. With width
		// 360 the centres are 90, 180 and 270, at y 190. When present is false, button 1 is
		// skipped and its slot stays empty.
		float width = width() / 4;
		
		for(int i=0; i<3; i++)
		{
			/** 不能赠送的情况下，不显示 */
			if (present == false && i == 1)
				continue;
			
			Button button = new Button();
			button.setTagAsInt(i);
			button.setFrame(width + i * width - 25, height() - 30 - 10 - 10, 50, 30);
			button.setDrawListener(onDrawButton);
			button.setTouchesEndedListener(onTouchesEndedButton);
			addLayer(button);
		}
		
		Layer descLayer = new Layer();
		// With the 360 by 240 frame, the description panel spans x 20 to 340 and y 32 with height
		// 148. This gives a text box at x 148 that is 157 wide and 102 high, beside the picture.
		descLayer.setFrame(20, 32, width() - 40, height() - 32 - 30 - 10 - 10 - 10);
		descLayer.setDrawListener(onDrawDesc);
		
		_descTextBox = new TextBox();
		_descTextBox.setFrame(128 + 20, 15, descLayer.width() - 148 - 10 - 5, descLayer.height() - 20 - 10 - 11 - 5);
		_descTextBox.setText(_shopProduct.productDescription());
		_descTextBox.setScrollY(0);
		_descTextBox.setScrollColor(Color.a(0.5f));
		descLayer.addLayer(_descTextBox);
		addLayer(descLayer);
	}
	
	/**
	 * Keeps ticking the spinner only while the picture is missing.
	 */
	public void onTimeout()
	{
		final Image picture = Content.picture(_shopProduct._contentId);
		if(picture == null)
		{
			_seq++;
			refresh();
		}
	}

	public void onDraw(Graphics g)
	{
		CommonInterface.drawDialog(g, bounds());

		g.setColor(Color.White);
		g.drawImage(BaseData.sharedData.images[9], 20, 10, width() - 40, 17);
		
		g.setColor(Color.Black);
		g.drawString(_shopProduct._productName, width() / 2, 10 + 9, 5);

		// Frames the button row: 38 high from y 175 in the 240-high dialog.
		CommonInterface.drawOuterBox(g, 20, height() - 10 - 30 - 10 - 5, width() - 40, 38);
	}
}
