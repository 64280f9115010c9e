/*
 * Popup that lets the user pick a friend from a list and send them the given shop product. The
 * constructor lays out a list box and two buttons, registers the network delegate, then requests
 * friend list 0, which receiveFriends turns into one row per friend or a single message row when
 * there are none. The first button confirms through a two-choice dialog that carries the chosen
 * User as its tag. Confirming calls requestPresentProduct, and receivePresentProduct turns the
 * result code into a popup.
 */
package com.zalrivio.android.client.Interface.Shop;

import com.zalrivio.android.client.Data.BaseData;
import com.zalrivio.android.client.Data.MenuData;
import com.zalrivio.android.client.Interface.Common.CommonInterface;
import com.zalrivio.android.client.Interface.Common.DialogLayer;
import com.zalrivio.android.client.Network.Battlenet;
import com.zalrivio.android.client.Network.NetworkDelegate;
import com.zalrivio.android.client.Shop.ShopProduct;
import com.zalrivio.android.client.Sound.Sound;
import com.zalrivio.android.client.User.User;
import com.zalrivio.android.igame.graphics.Graphics;
import com.zalrivio.android.igame.layer.Button;
import com.zalrivio.android.igame.layer.Layer;
import com.zalrivio.android.igame.layer.ListBox;
import com.zalrivio.android.igame.types.Color;
import com.zalrivio.android.igame.types.Point;
import com.zalrivio.android.igame.view.EAGLView;

/* Present Product to a Friend */
public class PresentLayer extends Layer {

	/* Constructors */
	public PresentLayer(ShopProduct shopProduct) {
		setFrame(115.0f, 30.0f, 250.0f, 260.0f);
		setTransition(32);
		setTransitionDuration(0.25f);
		
		_shopProduct = shopProduct;

		_listBox = new ListBox();
		_listBox.setFrame(25.0f, 52.0f, width() - 50.0f, 130.0f);
		_listBox.setPadding(5.0f);
		addLayer(_listBox);
		
		// The width is split into thirds and button i is centred on boundary i+1, e.g. width 250
		// gives pieceWidth ≈ 83.3, so the 50-wide buttons centre at ≈ 83.3 and ≈ 166.7, with their
		// bottoms 20 above the frame's bottom.
		float pieceWidth = width() / 3.0f;
		for (int i = 0; i < 2; i++) {
			Button button = new Button();
			// The tag picks the draw and touch case: 0 is present, 1 is close.
			button.setTagAsInt(i);
			button.setFrame(pieceWidth * i + pieceWidth - 25.0f, height() - 30.0f - 10.0f - 10.0f, 50.0f, 30.0f);
			button.setDrawListener(onDrawButton);
			button.setTouchesEndedListener(onTouchesEndedButton);
			addLayer(button);
		}
		
		/* Delegates */
		Battlenet.addDelegate(networkDelegate, (short) 1306, (short) 1000);
		
		/* Data Requests */
		Battlenet.requestFriends(0);
	}
	
	/* Overriden Functions */
	/* Draw */
	@Override
	public void onDraw(Graphics g) {
		CommonInterface.drawOuterBox(g, bounds());
		
		/* Title */
		g.setColor(Color.White);
		g.drawImage(BaseData.sharedData.images[9], width() / 2.0f, 18.0f, 5);
		g.setColor(Color.Black);
		g.drawString(MenuData.sharedData.messages[62], width() / 2.0f, 18.0f, 5);

		/* Scroll Box */
		CommonInterface.drawScrollBoxV(g, 10.0f, _listBox.y() - 10.0f, _listBox.width() + 30.0f, _listBox.height() + 20.0f, _listBox.scrollDirection());
		
		/* Inner Box */
		CommonInterface.drawInnerBox(g, 20.0f, height() - 10.0f - 30.0f - 10.0f - 5.0f, width() - 40.0f, 38.0f);
	}
	
	/* Delegates */
	private NetworkDelegate networkDelegate = new NetworkDelegate() {
		
		/* Friends */
		@Override
		public void receiveFriends(int which, User[] friends) {
			// Only friend list 0, the one requested in the constructor, is handled; replies for
			// other lists are ignored.
			if (which == 0) {
				// Clearing first makes a repeated reply replace the rows rather than append to
				// them.
				_listBox.clearLayers(false);
				
				// Null and empty both produce one full-size message row with no tag, which the
				// present button's instanceof User check then refuses.
				if (friends != null && friends.length > 0) {
					for (User friend : friends) {
						Layer layer = new Layer();
						layer.setTag((Object) friend);
						// Each row spans the list width and is 30 high, and keeps its User as the
						// tag for drawing and for the present button.
						layer.setFrame(0.0f, 0.0f, _listBox.width(), 30.0f);
						layer.setDrawListener(onDrawFriend);
						_listBox.addLayer(layer);
					}
				} else {
					Layer layer = new Layer();
					layer.setFrame(_listBox.bounds());
					layer.setDrawListener(onDrawMessage);
					_listBox.addLayer(layer);
				}
				
				refresh();
			}
		}
		
		/* Present Product */
		@Override
		public void receivePresentProduct(int rtn) {
			// When the layer is no longer in a view, the result is dropped without a dialog.
			EAGLView view = PresentLayer.this.view();
			if (view != null) {
				DialogLayer dialog;
				
				// Results 0, 3 and 4 show one-choice messages and 1 opens NoCashLayer. Every other
				// code, 2 included, shows a generic message formatted with the number 257.
				switch (rtn) {
					case 0:
						dialog = new DialogLayer(MenuData.sharedData.messages[194], 1);
						break;
					case 1:
						dialog = new NoCashLayer();					
						break;
					case 3:
						dialog = new DialogLayer(MenuData.sharedData.messages[122], 1);					
						break;
					case 4:
						dialog = new DialogLayer(String.format(MenuData.sharedData.messages[224], MenuData.sharedData.messages[140]), 1);
						break;	
					default:
						dialog = new DialogLayer(String.format(BaseData.sharedData.messages[35], 257), 1);
						break;
				}

				view.addLayerAsPopup(dialog);
			}
		}
	};
	
	/* Buttons */
	private OnDrawListener onDrawButton = new Layer.OnDrawListener() {
		@Override
		public void onDraw(Layer layer, Graphics g) {
			Point center = layer.center();
			
			// Both buttons swap images while touched: present uses 16 and then 17, close uses 15
			// and then 17.
			switch (layer.tagAsInt()) {
				case 0:
					g.drawImage(BaseData.sharedData.images[16 + (layer.touching() ? 1 : 0)], center, 5);
					g.setColor(Color.Black);
					g.drawString(MenuData.sharedData.messages[64], center, 5);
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
        	/* Sounds */
        	Sound.sharedSound.playEffect(2, 1.0f);
		    
			switch (layer.tagAsInt()) {
				/* Present */
				case 0:
					// This guards both against no selection and against the no-friends message
					// row, whose tag is not a User.
					if (_listBox.selectedItem() != null && _listBox.selectedItem().tag() instanceof User) {
						User user = (User) _listBox.selectedItem().tag();
						
						DialogLayer dialogLayer = new DialogLayer(String.format(MenuData.sharedData.messages[223], user._name, _shopProduct._productName), 2);
						// The recipient travels as the dialog's tag, so confirming does not reread
						// the list box selection.
						dialogLayer.setTag((Object) user);
						dialogLayer.setSelectListener(onSelectDialogPresent);
						layer.view().addLayerAsPopup(dialogLayer);
					} else {
						layer.view().addLayerAsPopup(new DialogLayer(BaseData.sharedData.messages[23], 1));
					}
					break;
					
				/* Close */
				case 1:
					// Removing the layer does not skip the refresh call after the switch.
					removeFromParent(true);
					break;
			}
			
			refresh();
		}
	};
	
	/* Dialog */
	private DialogLayer.OnSelectListener onSelectDialogPresent = new DialogLayer.OnSelectListener() {
		@Override
		public void onSelect(DialogLayer dialog) {
			// Only the first choice sends the request; the server's answer comes back through
			// receivePresentProduct.
			if (dialog.selection() == 0) {
				User friend = (User) dialog.tag();
                
                /* Data Request */
				Battlenet.requestPresentProduct(_shopProduct._productId, friend._accountId);
			}

	    	// The confirmation dialog is removed on either choice.
	    	dialog.removeFromParent(true);
		}
	};
	
	/* Draw Text Message */
	private OnDrawListener onDrawMessage = new Layer.OnDrawListener() {
		@Override
		public void onDraw(Layer layer, Graphics g) {
			g.drawFormatString(MenuData.sharedData.messages[181], layer.bounds());
		}
	};

	/* Friends */
	private OnDrawListener onDrawFriend = new Layer.OnDrawListener() {
		@Override
		public void onDraw(Layer layer, Graphics g) {
			// Selection is tested by identity against the list box's selected row.
			boolean selected = (_listBox.selectedItem() == layer);
 
			CommonInterface.drawItemBox(g, layer.bounds(), selected);
			
			User friend = (User) layer.tag();
			
			/* Offline friends are drawn in grey */
			g.setColor(selected ? Color.Black : friend.location() == 0 ? Color.Grey : Color.White);
			// The name is vertically centred and truncated to the row width minus 5 on each side.
			g.drawTruncateString(friend._name, 5.0f, layer.height() / 2.0f, layer.width() - 10.0f, 4);
		}
	};
	
	/* Objects */
	ShopProduct _shopProduct;
	/**
	 * Holds the friend rows or the single message row; its selection drives the present button.
	 */
	ListBox _listBox;
}
