/*
 * Asks the server whether the user may use one content item and reports the answer to a Delegate.
 * The constructor registers a network listener under key 300 and sends the request at once. The
 * listener ignores replies for other ids and treats a null product list as permission granted.
 * Otherwise it opens a shop popup with the products and reports a denial. After handling a reply
 * for its id, it unregisters and removes itself.
 */
package com.zalrivio.android.client.Interface.Content;

import com.zalrivio.android.client.Interface.Shop.MiniShopLayer;
import com.zalrivio.android.client.Network.Battlenet;
import com.zalrivio.android.client.Network.NetworkDelegate;
import com.zalrivio.android.client.Shop.ShopProduct;
import com.zalrivio.android.igame.layer.Layer;
import com.zalrivio.android.igame.view.EAGLView;

public class ContentPermissionLayer extends Layer
{
	int _contentId;
	int _contentType;
	Delegate _delegate;
	
	public ContentPermissionLayer(int contentId, int contentType, Delegate delegate)
	{
		_delegate = delegate;
		_contentId = contentId;
		_contentType = contentType;
		
		Battlenet.addDelegate(networkDelegate, (short) 300);
		Battlenet.requestContentPermission(_contentId, _contentType);
	}
	
	private NetworkDelegate networkDelegate = new NetworkDelegate()
	{
		public void receiveContentPermission(int contentId, ShopProduct[] products)
		{
			if(contentId != _contentId)
				return;
			
			if(products == null) // permission ok
			{
				_delegate.contentPermissionChecked(_contentId, _contentType, true);
			}
			else
			{
				EAGLView view = view();
				// With no view the reply handling stops here, so the delegate is not told and the
				// listener stays registered.
				if(view == null)
					return;
				assert(products.length > 0);
			    view.addLayerAsPopup(new MiniShopLayer(products));
				_delegate.contentPermissionChecked(_contentId, _contentType, false);
			}
			Battlenet.removeDelegate(networkDelegate, (short) 300);
			removeFromParent(true);
		}
	};
	
	public interface Delegate
	{
		public void contentPermissionChecked(int contentId, int contentType, boolean permission);
	}
	
}
