/*
 * Measures and draws a price as a row of glyph images from MenuData. A matching currency symbol
 * comes first (images 92 to 96, in the order of currSymbols), then digits (81 to 90) and '.' (80).
 * The image at index 91 follows when the type is "Point". A value that parses to zero draws only
 * image 97. getShopNumericWidth follows the same steps as drawShopCurrency so that callers can
 * size the price before drawing it.
 */
package com.zalrivio.android.client.Interface.Shop;

import com.zalrivio.android.client.Data.MenuData;
import com.zalrivio.android.client.Shop.ShopProduct;
import com.zalrivio.android.igame.graphics.Graphics;
import com.zalrivio.android.igame.image.Image;
import com.zalrivio.android.igame.types.Point;

public class ShopInterface {

	public interface PurchaseDelegate
	{
		public void presentProduct(ShopProduct shopProduct);
		public void purchaseProduct(Object shopProduct);
	};
	
	public static float getShopNumericWidth(String shopNumeric, String typeString)
	{
		float width = 0;
		
		// Float.parseFloat throws NumberFormatException for text that is not a number.
		float value = Float.parseFloat(shopNumeric);
		if (value != 0.0f)
		{
			String[] currSymbols = { "\u20AC","$", "\u00A2" ,"\u00A3" ,"\u00A5" };
			
			for (int i=0; i<5; i++)
			{
				if (typeString.equals(currSymbols[i]))
				{
					// For example, "$" matches at i = 1 and uses image 93, and the width adds one
					// pixel of gap after the symbol.
					Image image = MenuData.sharedData.images[i+92];
					width += image.width()+1;
					break;
				}
			}
			
			// For example, "1.5" adds the widths of images 82, 80 and 86. Characters other than
			// digits and '.' add nothing.
			for (int i=0; i<shopNumeric.length(); i++)
			{
				char ch = shopNumeric.charAt(i);
				Image image = null;							
				if (ch == '.')
					image = MenuData.sharedData.images[80];
				else if (ch >= '0' && ch <= '9')
					image = MenuData.sharedData.images[ch-'0'+81];
				else
					continue;
					
				width += image.width();
			}
			
			// The one-pixel gap is added here only for the "Point" suffix.
			if (typeString.equals("Point"))
			{
				Image image = MenuData.sharedData.images[91]; 
				width += image.width();
				width++;
			}
		}
		else
		{
			Image image = MenuData.sharedData.images[97];
			width += image.width()+1;
		}
		return width;
	}
	
	/**
	 * Moves point.x along as it draws, so the caller's Point is changed.
	 */
	public static void drawShopCurrency(Graphics graphics, String shopNumeric, String typeString, Point point)
	{
		Image image;
		float value = Float.parseFloat(shopNumeric);
		if (value != 0.0f)
		{
			String[] currSymbols = { "\u20AC","$", "\u00A2" ,"\u00A3" ,"\u00A5" };
			
			for (int i=0; i<5; i++)
			{
				if (typeString.equals(currSymbols[i]))
				{
					image = MenuData.sharedData.images[i+92];
					graphics.drawImage(image, point, 8);
					point.x += image.width()+1;
					break;
				}
			}
			
			for (int i=0; i<shopNumeric.length(); i++)
			{
				char ch = shopNumeric.charAt(i);
				image = null;							
				if (ch == '.')
					image = MenuData.sharedData.images[80];
				else if (ch >= '0' && ch <= '9')
					image = MenuData.sharedData.images[ch-'0'+81];
				else
					continue;
					
				graphics.drawImage(image, point, 8);
				point.x += image.width();
			}
			// This one-pixel gap is added after the digits for every type. The "Point" image is
			// drawn there without moving point.x again.
			point.x++;
			if (typeString.equals("Point"))
			{
				image = MenuData.sharedData.images[91];
				graphics.drawImage(image, point, 8);
			}
		}
		else
		{
			image = MenuData.sharedData.images[97];
			graphics.drawImage(image, point, 8);
		}
	}
}
