/*
 * Decodes a shop product with its price, purchase count and contained items, and builds a display
 * description from those items. Items are decoded with item type 0, ITEM_IN_SHOP. The description
 * formats each count with a format string taken from the shared menu messages.
 */
package com.zalrivio.android.client.Shop;

import com.zalrivio.android.client.Data.MenuData;
import com.zalrivio.android.igame.IO.Buffer;

public class ShopProduct {
	
	// ---------------------------------------------------
	// Constants
	// ---------------------------------------------------
	public static final short ITEM_CODE_CREATE_ACCOUNT = 0;
	public static final short ITEM_CODE_CHANGE_ACCOUNT = 1;
	public static final short ITEM_CODE_MEGAPHONE = 10;
	public static final short ITEM_CODE_CREATE_BOARD = 12;
	public static final short ITEM_CODE_CREATE_CHANNEL = 13;
	public static final short ITEM_CODE_EMBLEM = 20;
	public static final short ITEM_CODE_GAME_CONTENTS = 30;
	
	// ---------------------------------------------------
	// Members
	// ---------------------------------------------------
	
	public int _productId;
	public String _productName;
	public int _contentId;
	public int _cash;
	public int _purchaseCount;
	public ProductItem [] _productItems;
	
	static public Buffer.ReadArrayEntry<ShopProduct> readShopProduct = 
		new Buffer.ReadArrayEntry<ShopProduct>() {
			public ShopProduct read(Buffer buffer, Object host, int[] param) {
				return new ShopProduct(buffer);
			}
	};
	
	// ---------------------------------------------------
	// Construction
	// ---------------------------------------------------
	
	public ShopProduct(Buffer buffer)
	{
		_productId = buffer.readInt();
		_productName = buffer.readString();
		_contentId = buffer.readInt();
		_cash = buffer.readInt();
		_purchaseCount = buffer.readInt();
		// The host value 0 is boxed to an Integer and becomes each item's type, ITEM_IN_SHOP.
		_productItems = buffer.readObject1D(ProductItem.readProductItem, 0);
	}
	
	// ---------------------------------------------------
	// Properties
	// ---------------------------------------------------
	
	/** Lists the items of the product, or describes its single item */
	public String productDescription()
	{
		StringBuffer buffer = new StringBuffer(50);
		
		// Several items give one line each as name(amount). For example, two items produce two
		// lines joined by one newline, with none after the last.
		if(_productItems.length>1){
			for(ProductItem itm : _productItems){
				String amount = String.format(MenuData.sharedData.messages[225], itm._count);
				buffer.append(String.format("%s(%s)", itm._itemName, amount));
				// A reference comparison with the last array element decides whether a newline
				// follows.
				if(itm != _productItems[_productItems.length-1]) buffer.append("\n");
			}
		} else{
			// With exactly one item, the description text is used instead of the name. An empty
			// item array throws here.
			ProductItem itm = _productItems[0];
			
			if(itm._count>1){
				String amount = String.format(MenuData.sharedData.messages[225], itm._count);
				buffer.append(String.format("%s(%s)", itm._desc, amount));
			} else {
				buffer.append(String.format("%s", itm._desc));
			}
		}
		
		return buffer.toString();
	}
	
}
