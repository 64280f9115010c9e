/*
 * Shows one product item as a popup. It has a title bar, a picture panel with a scrollable
 * description, and a row of buttons. A Download button appears only for content types 2, 3 and 4
 * that Content.isLocal reports as not stored locally, and a Close button always appears. Until
 * Content.picture returns an image, the panel draws a spinner. onTimeout advances _seq for that
 * spinner while _done is false, and the panel's draw listener sets _done. The download action runs
 * only once _done is true. When downloads complete, the buttons are rebuilt.
 */
package com.zalrivio.android.client.Interface.Shop;

import com.zalrivio.android.client.Content.Content;
import com.zalrivio.android.client.Data.BaseData;
import com.zalrivio.android.client.Data.MenuData;
import com.zalrivio.android.client.Interface.Common.CommonInterface;
import com.zalrivio.android.client.Interface.Connect.DownloadsLayer;
import com.zalrivio.android.client.Shop.ProductItem;
import com.zalrivio.android.client.Sound.Sound;
import com.zalrivio.android.igame.graphics.Graphics;
import com.zalrivio.android.igame.image.Image;
import com.zalrivio.android.igame.layer.Button;
import com.zalrivio.android.igame.layer.Layer;
import com.zalrivio.android.igame.layer.TextBox;
import com.zalrivio.android.igame.types.Color;
import com.zalrivio.android.igame.types.Point;

import java.util.ArrayList;
import java.util.List;

public class ShopItemLayer extends Layer implements DownloadsLayer.Delegate
{
	public ShopItemLayer(ProductItem shopItem)
	{
		setFrame(115, 10, 250, 300);
		setTransition(CommonInterface.randomPopupTransition());
		setTransitionDuration(0.25f);
		
		_shopItem = shopItem;
		
		Layer itemPhotoLayer = new Layer();
		// With the 250 by 300 frame, this panel is 200 by 208, leaving room below it for the
		// button strip.
		itemPhotoLayer.setFrame(25,32,width()-50, height()-32-30-10-10-10);
		itemPhotoLayer.setDrawListener(onDrawDesc);
		
		_descTextBox = new TextBox();
		// The text box sits below the 97-pixel picture area: 176 wide and 208 - 102 - 5 = 101
		// high.
		_descTextBox.setFrame(12,102,itemPhotoLayer.width()-24,itemPhotoLayer.height()-102-5);
		_descTextBox.setText(_shopItem.description());
		_descTextBox.setScrollY(0);
		_descTextBox.setScrollColor(Color.a(0.5f));
		itemPhotoLayer.addLayer(_descTextBox);
		
		addLayer(itemPhotoLayer);
		makeButtons();
	}
	
	public void onTimeout()
	{
		// Once the picture has been drawn, timeouts stop refreshing the layer.
		if (!_done)
		{
			_seq++;
			refresh();
		}
	}
	
	private void makeButtons()
	{
		// Removes the old buttons first, so that makeButtons can run again after downloads without
		// duplicating them.
		for (Layer layer : layers())
		{
			if (layer instanceof Button)
				layer.removeFromParent(false);
		}
		
		List<Button> buttons = new ArrayList<Button>(2);
		
		// Downloadable content types that are not stored locally get a download button
		if ((_shopItem._contentType == 3 ||
			_shopItem._contentType == 4 ||
			_shopItem._contentType == 2)
			&& !Content.isLocal(_shopItem._contentId, _shopItem._contentType))
		{
			Button downloadButton = new Button();
			downloadButton.setTagAsInt(0);
			buttons.add(downloadButton);
		}
		
		Button doneButton = new Button();
		doneButton.setTagAsInt(1);
		buttons.add(doneButton);
		
		// Spaces the buttons evenly across the width. With two buttons, xi is 250 / 3 ≈ 83.3,
		// giving centers at about 83 and 167. With one button, xi is 125, so it is centered. The
		// -25 offsets each 50-wide button so it sits on its center.
		float xi = width()/(buttons.size()+1);
		for (int i = 0; i < buttons.size(); i++)
		{
			Button button = buttons.get(i);
			button.setFrame(xi+i*xi-25, height()-30-10-10, 50, 30);
			button.setDrawListener(onDrawButton);
			button.setTouchesEndedListener(onTouchesEndedButton);
			addLayer(button);
		}
	}
	
	private Layer.OnDrawListener onDrawDesc = new Layer.OnDrawListener()
	{
		public void onDraw(Layer layer, Graphics graphics)
		{
			CommonInterface.drawOuterBox(graphics, layer.bounds());


			graphics.setColor(Color.f(0, 0, 0, 0.6f));
			graphics.drawRoundRect(5, 97, layer.width()-10, layer.height()-94-5, 6, true);

			// This lookup runs on every draw and sets _done, which gates the spinner, the Download
			// label color and the download action.
			Image photo = Content.picture(_shopItem._contentId);
			if (photo == null)
			{
				_done = false;
				graphics.translate(layer.width()/2, layer.height()/2-50);
				// The spinner turns 20 degrees per _seq step and wraps at 360, giving 18
				// positions.
				graphics.rotate((_seq*20) % 360);
				graphics.drawImage(BaseData.sharedData.images[0], 0, 0, 5);
			}
			else
			{
				_done = true;
				
				float w = photo.width(), h = photo.height();
				// Scales the picture to fit the width, then caps the height at 90, keeping the
				// aspect ratio. For example, 400 by 200 in a 200-wide panel becomes 200 by 100,
				// then 180 by 90.
				if (w > layer.width())
					{ h = layer.width()* h/w; w = layer.width(); }
				if (h > 90)
					{ w = 90*w/h; h = 90; }
				
				graphics.setColor(Color.White);
				// Centered horizontally, and vertically about y = 48. A 90-high picture starts at
				// y = 3.
				graphics.drawImage(photo, (layer.width()-w)/2,1+(47-h/2), w, h);
			}
			
		}
	};
	
	private Layer.OnDrawListener onDrawButton = new Layer.OnDrawListener()
	{
		public void onDraw(Layer layer, Graphics graphics)
		{
			Point point = layer.center();
			switch (layer.tagAsInt())
			{
			case 0: // Download
				graphics.drawImage(BaseData.sharedData.images[16+(layer.touching() ? 1:0)], point, 5);

				// The Download button is drawn while the picture is missing, but with a grey
				// label.
				if (!_done)
				{
					graphics.setColor(Color.Grey);
				}
				else
				{
					graphics.setColor(Color.Black);
				}

				graphics.drawString(MenuData.sharedData.messages[(51)], point, 5);
				break;

			case 1: // Close
				graphics.drawImage(BaseData.sharedData.images[15+(layer.touching() ? 2:0)], point, 5);
				graphics.setColor(Color.Black);
				graphics.drawString(BaseData.sharedData.messages[10], point, 5);
				break;
			}
		}
	};
	
	private Layer.OnTouchesListener onTouchesEndedButton = new OnTouchesListener()
	{
		public void onTouches(Layer layer)
		{
			Sound.sharedSound.playEffect(2, 1.0f);
			
			switch (layer.tagAsInt())
			{
			case 0: // Download
				// Touches on Download are ignored until the picture is available.
				if (_done)
				{
					List<Content> contents = new ArrayList<Content>();
					contents.add(new Content(_shopItem._contentId, _shopItem._contentType));

					List<Content> remote = Content.remoteContents(contents);
					if (remote != null && remote.size() > 0)
						layer.view().addLayerAsPopup(new DownloadsLayer(remote, ShopItemLayer.this));
				}
				break;
				
			case 1: // Close
				removeFromParent(true);
				break;
			}
		}
	};
	
	public void onDraw(Graphics graphics)
	{
		CommonInterface.drawDialog(graphics, bounds());
		graphics.setColor(Color.White);
		graphics.drawImage(BaseData.sharedData.images[9], 20, 10,width()-40,17);
		graphics.setColor(Color.Black);
		graphics.drawString(_shopItem._itemName, width()/2, 19, 5);

		CommonInterface.drawOuterBox(graphics, 20, height()-10-30-10-5, width()-40, 38);
		
		point = center();
	}
	
	public void downloadsCompleted(DownloadsLayer layer, List<Content> completed)
	{
		// Rebuilding lets makeButtons check Content.isLocal again, so the Download button is left
		// out once the content is stored.
		makeButtons();
	}
	
	public void downloadsCancelled(DownloadsLayer layer, List<Content> remaining)
	{
	}
	
	Point point;
	ProductItem _shopItem;
	TextBox _descTextBox;
	
	/**
	 * Spinner step counter, advanced by onTimeout.
	 */
	int _seq;
	/**
	 * True once the picture has been found during drawing.
	 */
	boolean _done;
}
