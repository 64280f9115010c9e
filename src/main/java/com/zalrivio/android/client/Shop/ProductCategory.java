/*
 * Names a shop category by id and type. It is decoded from a Buffer or built locally, and equality
 * and hashing use the type and id pair, so categories can serve as keys.
 */
package com.zalrivio.android.client.Shop;

import com.zalrivio.android.igame.IO.Buffer;

public class ProductCategory {
	
	// ---------------------------------------------
	// Constants
	// ---------------------------------------------
	public static final int TYPE_RECENT = 0;
	public static final int TYPE_POPULAR = 1;
	public static final int TYPE_POINT = 2;
	
	// ---------------------------------------------
	// Members
	// ---------------------------------------------
	
	public int _productCategoryId;
	public String _name;
	public int _categoryType;
	
	static public Buffer.ReadArrayEntry<ProductCategory> readProductCategory = 
		new Buffer.ReadArrayEntry<ProductCategory>() {
			public ProductCategory read(Buffer buffer, Object host, int[] param) {
				return new ProductCategory(buffer);
			}
	};
	
	// ---------------------------------------------
	// Construction
	// ---------------------------------------------
	
	public ProductCategory(Buffer buffer)
	{
		_productCategoryId = buffer.readInt();
		// The type is not in the stream, so decoded categories have type 0, TYPE_RECENT.
		_name = buffer.readString();
	}
	
	public ProductCategory(String name, int productCategoryId, int category)
	{
		 _productCategoryId = productCategoryId;
		 _name = name;
		 _categoryType = category;
	}
	
	// ---------------------------------------------
	// Overrides
	// ---------------------------------------------
	
	/** Hash code */
	public int hashCode()
	{
		// For example, type 2 and id 5 give 2*31+5 = 67. Equal categories share both fields and so
		// share this hash.
		return _categoryType * 0x1F + _productCategoryId;
	}
	
	/** Compare if they're the same */
	public boolean equals(Object object)
	{
		// The name is ignored when comparing.
		if(object instanceof ProductCategory){
			ProductCategory category = (ProductCategory)object;
			
			return (_categoryType==category._categoryType &&
					_productCategoryId==category._productCategoryId);
		}
		
		return false;
 	}
}
