/*
 * Decodes a purchasable cash product from a Buffer and formats its price for display by prefixing
 * a symbol chosen by the currency type byte.
 */
package com.zalrivio.android.client.Shop;

import com.zalrivio.android.igame.IO.Buffer;

public class CashProduct {
	
	// --------------------------------------------
	// Constants
	// --------------------------------------------
	public static final int CURRENCY_TYPE_WON = 0;
	public static final int CURRENCY_TYPE_DOLLAR = 1;
	
	// --------------------------------------------
	// Members
	// --------------------------------------------
	
	public int _productId;
	public String _identifier; // product id
	public String _productName;
	public String _price;
	public int _currencyType;
	
	static public Buffer.ReadArrayEntry<CashProduct> readCashProduct = 
		new Buffer.ReadArrayEntry<CashProduct>() {
			public CashProduct read(Buffer buffer, Object host, int[] param) {
				return new CashProduct(buffer);
			}
	};
	
	// --------------------------------------------
	// Construction
	// --------------------------------------------
	
	public CashProduct(Buffer buffer)
	{
		_productId = buffer.readInt();
		_identifier = buffer.readString();
		_productName = buffer.readString();
		_price = buffer.readString();
		// Read as a single byte, then used directly as the table index in currencyUnit.
		_currencyType = buffer.readByte();
	}
	
	// --------------------------------------------
	// Properties
	// --------------------------------------------
	
	/** Returns string representation based on it's type */
	public String currencyUnit()
	{
		final String [] currency = new String [] { "\u20ac", "$", "\u00A2", "\u00A3", "\u00A5" };
		// _currencyType indexes this five-entry table directly, so a value outside 0 to 4 throws
		// ArrayIndexOutOfBoundsException.
		return currency[_currencyType];
	}
	
	/** Formats with currency symbol */
	public String priceAsCurrency()
	{
		// The price string is used as received, with no numeric formatting, and the symbol goes
		// before it with no space.
		return String.format("%s%s", currencyUnit(), _price);
	}
}
