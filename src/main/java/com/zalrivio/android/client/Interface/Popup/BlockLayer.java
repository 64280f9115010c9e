/*
 * A popup for blocking one account: a text field, a Flicker of day counts from blockDays, and two
 * buttons. The button tagged 0 sends Battlenet.requestBlock with the field's text and the day
 * count of the selected item, while the button tagged 1 closes the popup. A NetworkDelegate
 * registered with code 203 in the constructor handles the reply. For the same account, result 0
 * closes the popup and shows message 269, and any other result leaves it open and shows message
 * 270.
 */
package com.zalrivio.android.client.Interface.Popup;

import com.zalrivio.android.client.Data.BaseData;
import com.zalrivio.android.client.Data.MenuData;
import com.zalrivio.android.client.Interface.Common.CommonInterface;
import com.zalrivio.android.client.Interface.Common.DialogLayer;
import com.zalrivio.android.client.Network.Battlenet;
import com.zalrivio.android.client.Network.NetworkDelegate;
import com.zalrivio.android.client.Sound.Sound;
import com.zalrivio.android.igame.graphics.Graphics;
import com.zalrivio.android.igame.layer.Button;
import com.zalrivio.android.igame.layer.Flicker;
import com.zalrivio.android.igame.layer.Layer;
import com.zalrivio.android.igame.layer.TextView;
import com.zalrivio.android.igame.types.Color;
import com.zalrivio.android.igame.view.EAGLView;

public class BlockLayer extends Layer
{
	/**
	 * These values become the flicker items' tags, and the selected tag is sent as the day count
	 * of the block request.
	 */
	public static final int[] blockDays = {
			1, 3, 7, 15, 30
		};
	
	private NetworkDelegate networkDelegate = new NetworkDelegate() { 
		@Override
		public void receiveBlock(int accountId, int rtn) {
			// Replies about other accounts are ignored.
			if (BlockLayer.this.accountId == accountId) {
				// The view is read before removeFromParent, and the result popup is added to that
				// reference.
				EAGLView view = BlockLayer.this.view();
				if (view != null) {
					String msg;
					if (rtn == 0) {
						BlockLayer.this.removeFromParent(true);
						msg = MenuData.sharedData.messages[269];
					} else {
						msg = MenuData.sharedData.messages[270];
					}
					view.addLayerAsPopup(new DialogLayer(msg, 1));
				}
			}
		}
	};
	
	private OnDrawListener onDrawButton = new OnDrawListener() {
		@Override
		public void onDraw(Layer layer, Graphics g)
		{			
			if (layer.touching())
			{
				// Dims the image while touched. The image index is the tag plus one, so tag 0 uses
				// images[1] and tag 1 uses images[2].
				g.setColor(Color.l(0.5f));
			}
			
			g.drawImage(BaseData.sharedData.images[layer.tagAsInt() + 1], layer.center(), 5);
		}
	};
	
	private OnTouchesListener onTouchesEndedButton = new OnTouchesListener() {
		@Override
		public void onTouches(Layer layer)
		{
			Sound.sharedSound.playEffect(0, 1.0f);
			
			// The button tagged 0, held in the field named cancel, submits the block. An empty
			// text field sends nothing and leaves the popup open.
			if (layer.tagAsInt() == 0) {
				if (textView.text().length() != 0) {
					Battlenet.requestBlock(accountId, textView.text(), flicker.selectedItem().tagAsInt());
				}
			} else {
				removeFromParent(true);
			}
			// Runs after either branch, including after this layer has removed itself.
			refresh();
		}
	};
	
	private OnDrawListener onDrawFlickerItem = new OnDrawListener() {
		@Override
		public void onDraw(Layer layer, Graphics g)
		{
			// Each item shows message 268 formatted with its own day count.
			g.drawString(String.format(MenuData.sharedData.messages[268], layer.tagAsInt()), 
					layer.center(),
					5);
		}
	};
	
	int accountId;
	TextView textView;
	Flicker flicker;
	
	
	public BlockLayer(int accountId)
	{
		this.accountId = accountId;
		
		setFrame(100, 10, 280, 170);
		setTransition(40);
		setTransitionDuration(0.2f);
		
		textView = new TextView();
		textView.setFrame(15, 15, width() - 30, 45);
		textView.setReturnKeyType(6);
		textView.setAutoFocus(true);
		textView.setAutoClose(true);
		// The reason text is capped at 256 characters.
		textView.setMaxCharacters(256);
		addLayer(textView);
		
		flicker = new Flicker();
		flicker.setFrame(15, 65, width() - 30, 50);
		for (int i=0; i<blockDays.length; i++) {
			Layer layer = new Layer();
			layer.setFrame(0, 0, 40, 15);
			layer.setTagAsInt(blockDays[i]);
			layer.setDrawListener(onDrawFlickerItem);
			flicker.addItem(layer);
		}
		addLayer(flicker);
		
		Button cancel = new Button();
		cancel.setTagAsInt(0);
		// The buttons are centred 30 px either side of the middle: with width 280 they sit at x 89
		// and x 149, at y 110.
		cancel.setFrame(width() / 2 - 30 - 21, height() - 60, 50, 50);
		cancel.setDrawListener(onDrawButton);
		cancel.setTouchesEndedListener(onTouchesEndedButton);
		addLayer(cancel);
		
		Button ok = new Button();
		ok.setTagAsInt(1);
		ok.setFrame(width() / 2 + 30 - 21, height() - 60, 50, 50);
		ok.setDrawListener(onDrawButton);
		ok.setTouchesEndedListener(onTouchesEndedButton);
		addLayer(ok);
		
		// Registered once per instance, so replies can arrive while the popup is shown.
		Battlenet.addDelegate(networkDelegate, (short) 203);
	}
	
	@Override
	public void onDraw(Graphics g)
	{
		CommonInterface.drawDialog(g, bounds());
		
		CommonInterface.drawTextField(g, textView.frame());
	}
}
