/*
 * Shows a small editor for a reply to one article, with a text view limited to 256 characters and
 * submit and close buttons. Submit sends the trimmed text when it is not empty. The layer stays
 * open until the write-reply reply arrives; that reply requests the article again, unregisters the
 * network delegate and closes the layer. The close button also unregisters before removing the
 * layer, so both ways out drop the delegate.
 */
package com.zalrivio.android.client.Interface.Board;

import com.zalrivio.android.client.Data.BaseData;
import com.zalrivio.android.client.Data.MenuData;
import com.zalrivio.android.client.Interface.Common.CommonInterface;
import com.zalrivio.android.client.Network.Battlenet;
import com.zalrivio.android.client.Network.NetworkDelegate;
import com.zalrivio.android.client.Sound.Sound;
import com.zalrivio.android.igame.graphics.Graphics;
import com.zalrivio.android.igame.layer.Button;
import com.zalrivio.android.igame.layer.Layer;
import com.zalrivio.android.igame.layer.TextView;
import com.zalrivio.android.igame.types.Color;
import com.zalrivio.android.igame.types.Point;

public class WriteReplyLayer extends Layer {
	private static final int MAX_LENGTH = 256;
	
	int _articleId;

	TextView _textView;
	public WriteReplyLayer(int articleId) {
		setFrame(80.0f, 0.0f, 320.0f, 140.0f);
		setTransition(40);
		setTransitionDuration(0.25f);

		_articleId = articleId;
		
		// TextInput
		_textView = new TextView();
		// The text area is 320-20-10 = 290 wide and 60 high, at 15,15.
		_textView.setFrame(15.0f, 15.0f, width()-2*10.0f-10.0f, 60.0f);
		_textView.setAutoClose(true);
		_textView.setAutoFocus(true);
		_textView.setReturnKeyType(6);
		_textView.setDrawListener(onDrawTextInput);
		_textView.becomeFirstResponder();
		_textView.setMaxCharacters(MAX_LENGTH);
		_textView.setPlaceholder(MenuData.sharedData.messages[138]);
		
		addLayer(_textView);

		// Button
		// - Submit
		Button button = new Button();
		// y = 140-30-10-5 = 95, so the 30-high buttons end 15 above the bottom; the close button
		// mirrors this at x 320-15-50 = 255.
		button.setFrame(15.0f, height()-30.0f-10.0f-5.0f, 50.0f, 30.0f);
		button.setTagAsInt(0);
		button.setDrawListener(onDrawMenu);
		button.setTouchesEndedListener(onTouchesEndedMenu);
		addLayer(button);
		
		// - Close
		button = new Button();
		button.setFrame(width()-15.0f-50.0f, height()-30.0f-10.0f-5.0f, 50.0f, 30.0f);
		button.setTagAsInt(1);
		button.setDrawListener(onDrawMenu);
		button.setTouchesEndedListener(onTouchesEndedMenu);
		addLayer(button);

        // Only code 906 is registered, which is the write-reply reply handled below.
        Battlenet.addDelegate(networkDelegate, (short) 906);
	}
	
	@Override
	public void onDraw(Graphics g) {
		CommonInterface.drawOuterBox(g, bounds());
	}
	
	/******************************************************************************************************************
	 * NetworkDelegate
	 ******************************************************************************************************************/
	
	private NetworkDelegate networkDelegate = new NetworkDelegate() {
		@Override
		public void receiveWriteReply(int rtn, int articleId) {
			// Any reply, whatever its rtn, requests the article named in the reply again and
			// closes the editor.
			Battlenet.requestArticle(articleId);
			Battlenet.removeDelegate(networkDelegate);
			removeFromParent(true);
		}
	};

	/******************************************************************************************************************
	 * Layer
	 ******************************************************************************************************************/
	
	private Layer.OnDrawListener onDrawTextInput = new Layer.OnDrawListener() {
		@Override
		public void onDraw(Layer layer, Graphics g) {
			CommonInterface.drawHorizontalImages(g, MenuData.sharedData.images, 145, -5.0f, -5.0f, layer.width()+2*5.0f, layer.height()+2*5.0f);
		}
	};
	
	private Layer.OnDrawListener onDrawMenu = new Layer.OnDrawListener() {
		@Override
		public void onDraw(Layer layer, Graphics g) {
			Point pt = layer.center();
			int index;
			
			switch (layer.tagAsInt()) {
			case 0:
				index = 16;
				// The submit button uses image 16 when idle and 17 while touched; the close button
				// uses 15 and 15+2 = 17.
				if (layer.touching()) index++;
				g.drawImage(BaseData.sharedData.images[index], pt, 5);
				
				g.setColor(Color.Black);
				g.drawString(MenuData.sharedData.messages[2], pt, 5);
				break;
				
			case 1:
				index = 15;
				if (layer.touching()) index += 2;
				g.drawImage(BaseData.sharedData.images[index], pt, 5);
				
				g.setColor(Color.Black);
				g.drawString(BaseData.sharedData.messages[10], pt, 5);
				break;
			}
		}
	};

	private Layer.OnTouchesListener onTouchesEndedMenu = new Layer.OnTouchesListener() {
		@Override
		public void onTouches(Layer layer) {
			Sound.sharedSound.playEffect(2, 1.0f);
			
			switch (layer.tagAsInt()) {
			case 0:
			{
				// Trimming means text made only of whitespace sends nothing, and leading or
				// trailing spaces are dropped from the reply.
				String msg = _textView.text().trim();
				if (msg.length() > 0) {
					// The editor stays open after sending; receiveWriteReply closes it.
					Battlenet.requestWriteReply(_articleId, msg);
				}
				break;
			}
				
			case 1:
				// Unregistering before removal keeps a later reply from reaching a closed editor.
				Battlenet.removeDelegate(networkDelegate);
				removeFromParent(true);
				break;
			}
		}
	};
}
