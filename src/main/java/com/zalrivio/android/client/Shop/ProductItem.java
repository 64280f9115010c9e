/*
 * Decodes one item of a shop product or inventory from a Buffer and tags it with an item type
 * supplied by the caller rather than the stream. It also measures how tall its description will be
 * when laid out at a given width. Items compare and hash by item id alone.
 */
package com.zalrivio.android.client.Shop;

import com.zalrivio.android.igame.IO.Buffer;
import com.zalrivio.android.igame.graphics.Graphics;
import com.zalrivio.android.igame.types.Size;

public class ProductItem {
	
	// ----------------------------------------------------
	// Constants
	// ----------------------------------------------------
	public static final int ITEM_IN_SHOP = 0;
	public static final int ITEM_IN_INVENTORY = 1;
	public static final int ITEM_IN_PRESENT_INVENTORY = 2;
	public static final int ITEM_IN_CONSUME_INVENTORY = 3;
	
	// ----------------------------------------------------
	// Members
	// ----------------------------------------------------
	
	int _itemType;
	public int _itemId;
	public String _itemName;
	String _desc;
	public int _contentId;
	public int _contentType;
	public int _code;
	public int _count;
	public int _present;
	
	static public Buffer.ReadArrayEntry<ProductItem> readProductItem = 
		new Buffer.ReadArrayEntry<ProductItem>() {
			public ProductItem read(Buffer buffer, Object host, int[] param) {
				// The host argument must be an Integer item type. It is unboxed, so a null host
				// throws NullPointerException.
				return new ProductItem(buffer, (Integer)host);
			}
	};
	
	// ----------------------------------------------------
	// Constructor
	// ----------------------------------------------------
	
	public ProductItem(Buffer buffer, int itemType)
	{
		_itemType = itemType;
		_itemId = buffer.readInt();
		_itemName = buffer.readString();
		_desc = buffer.readString();
		_contentId = buffer.readInt();
		_contentType = buffer.readByte();
		_code = buffer.readByte();
		_count = buffer.readInt();
		_present = buffer.readByte();
	}
	
	// ----------------------------------------------------
	// Functions
	// ----------------------------------------------------
	
	/** Returns string description */
	public String description()
	{
		return _desc;
	}
	
	/** Returns content height in pixels for the description */
	public float contentHeight(float width)
	{
		float height = 24.0f;
		// Text wraps at the width minus 145 (46+79+20), so a width of 320 wraps at 175.
		Size descSize = Graphics.formatStringSize(description(), Graphics.DEFAULT_FONT,
				width - 46.0f - 79.0f - 20.0f);
		
		// The total is 24 plus the description height plus 2, so a 30-pixel description gives 56.
		return height + descSize.height + 2.0f;
	}
	
	// ----------------------------------------------------
	// Override
	// ----------------------------------------------------
	
	public int hashCode()
	{
		// Consistent with equals, which also compares only _itemId.
		return _itemId;
	}
	
	public boolean equals(Object obj)
	{
		if(obj instanceof ProductItem){
			ProductItem item = (ProductItem)obj;
			return (_itemId==item._itemId);
		}
		
		return false;
	}
}
