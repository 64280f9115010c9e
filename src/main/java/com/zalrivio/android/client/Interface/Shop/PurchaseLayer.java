/*
 * A confirmation dialog for buying one shop product. The first button sends a purchase request,
 * and the server's reply arrives in networkDelegate. That handler stores the return code in
 * _result, shows a result popup and, on success, may open a DownloadsLayer for the returned
 * contents. Closing the result popup reports the outcome to the delegate and removes this dialog.
 * The other button reports false straight away.
 */
package com.zalrivio.android.client.Interface.Shop;

import com.zalrivio.android.client.Content.Content;
import com.zalrivio.android.client.Data.BaseData;
import com.zalrivio.android.client.Data.MenuData;
import com.zalrivio.android.client.Interface.Common.DialogLayer;
import com.zalrivio.android.client.Interface.Connect.DownloadsLayer;
import com.zalrivio.android.client.Network.Battlenet;
import com.zalrivio.android.client.Network.NetworkDelegate;
import com.zalrivio.android.client.Shop.ShopProduct;
import com.zalrivio.android.igame.view.EAGLView;

import java.util.Arrays;
import java.util.List;

public class PurchaseLayer extends DialogLayer implements DownloadsLayer.Delegate
{
	public interface Delegate
	{
		public void purchaseProductResult(PurchaseLayer purchase, boolean completed);
	};
	
	Delegate _delegate;
	/**
	 * Server return code from the purchase reply; it is -1 until a reply arrives and is read by
	 * onSelectDialog.
	 */
	int _result;
	
	private NetworkDelegate networkDelegate = new NetworkDelegate()
	{
		public void receivePurchaseProduct(int rtn, Content[] contents)
		{
			EAGLView view = view();
			if (view != null)
			{
				// Stored before the popup is shown, so that onSelectDialog sees this reply's code
				// when the popup is dismissed.
				_result = rtn;
				
				DialogLayer result = null;
				switch (rtn)
				{
				case 0:
					{
						result = new DialogLayer(MenuData.sharedData.messages[228], 1);
						if (contents != null && contents.length > 0)
						{
							// The DownloadsLayer opens only when the list from remoteContents is
							// non-null and non-empty. This dialog is its delegate.
							List<Content> list = Content.remoteContents(Arrays.asList(contents));
							if (list != null && list.size() > 0)
								view.addLayerAsPopup(new DownloadsLayer(list, PurchaseLayer.this));
						}
					}
					break;
				
				case 1:
					result = new NoCashLayer();
					break;
				
				case 4:
					result = new DialogLayer(String.format(MenuData.sharedData.messages[224], MenuData.sharedData.messages[140]), 1);
					break;
				
				// Any return code other than 0, 1 or 4 falls here and gets a generic message
				// formatted with 256.
				default:
					result = new DialogLayer(String.format(BaseData.sharedData.messages[35], 256), 1);
					break;
				}
				// The popup's tag carries the raw return code.
				result.setTag(new Integer(rtn));
				result.setSelectListener(onSelectDialog);
				view.addLayerAsPopup(result);
			}
		}
	};
	
	private DialogLayer.OnSelectListener onSelectDialog = new DialogLayer.OnSelectListener()
	{
		public void onSelect(DialogLayer dialog)
		{
			// Only return code 0 counts as completed. Every other code reports false.
			if (_result == 0)
				_delegate.purchaseProductResult(PurchaseLayer.this, true);
			else
				_delegate.purchaseProductResult(PurchaseLayer.this, false);
			removeFromParent(true);
		}
	};
	
	public PurchaseLayer(ShopProduct shopProduct, Delegate delegate)
	{
		super(String.format(MenuData.sharedData.messages[222], shopProduct._productName), 2);
		
		_shopProduct = shopProduct;
		_delegate = delegate;
		_result = -1;
		
		// Registers the reply handler under code 1305, so that receivePurchaseProduct is called
		// when the purchase reply arrives.
		Battlenet.addDelegate(networkDelegate, (short) 1305);
	}
	
	protected void onTouchesEndedButton(int which)
	{
		// The dialog stays open after sending the request. It is closed later, from the result
		// popup's listener.
		if (which == 0)
			Battlenet.requestPurchaseProduct(_shopProduct._productId);
		else
		{
			_delegate.purchaseProductResult(this, false);
			removeFromParent(true);
		}
	}
	
	public void downloadsCompleted(DownloadsLayer layer, List<Content> completed) { }
	
	/**
	 * A cancelled download only shows a notice. The purchase result has already been reported.
	 */
	public void downloadsCancelled(DownloadsLayer layer, List<Content> remaining)
	{
		layer.view().addLayerAsPopup(new DialogLayer(MenuData.sharedData.messages[196], 1));
	}
	
	ShopProduct _shopProduct;
}
