/*
 * A popup that presents one content item with its name, picture and scrollable description, plus
 * buttons to download, view a replay or close. makeButtons rebuilds the button row from the
 * current state: a download button while the content isn't local, a view button for content type
 * 2, and always a close button. Downloads go through DownloadsLayer, which calls back
 * downloadsCompleted or downloadsCancelled. For type 2 the content is cast to ReplayContent, and
 * its map is fetched next before the buttons are rebuilt.
 */
package com.zalrivio.android.client.Interface.Content;

import com.zalrivio.android.client.Content.Content;
import com.zalrivio.android.client.Content.ReplayContent;
import com.zalrivio.android.client.Data.BaseData;
import com.zalrivio.android.client.Data.MenuData;
import com.zalrivio.android.client.Interface.Battlenet.BattlenetMenuLayer;
import com.zalrivio.android.client.Interface.Common.CommonInterface;
import com.zalrivio.android.client.Interface.Common.DialogLayer;
import com.zalrivio.android.client.Interface.Connect.DownloadsLayer;
import com.zalrivio.android.client.Interface.Popup.PlayReplayLayer;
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


public class ContentPreviewLayer extends Layer implements DownloadsLayer.Delegate 
{
	Content _content;
	TextBox _descTextBox;
	
	public ContentPreviewLayer(Content content)
	{
		_content = content;
		
		// The frame is a fixed 250x260, and the vertical offsets in onDraw and makeButtons are
		// measured from this height.
		setFrame(115, 30, 250, 260);
		setTransition(32);
		setTransitionDuration(0.25f);
		
		// desc box
		Layer descLayer = new Layer();
		descLayer.setFrame(25, 32, width() - 50, 160);
		descLayer.setDrawListener(onDrawDesc);
		
		_descTextBox = new TextBox();
		// The text box sits below the picture area: in the 160-high description layer it starts at
		// y 102 and is 53 high, leaving a margin of 5 at the bottom.
		_descTextBox.setFrame(10, 102, descLayer.width() - 20, descLayer.height() - 102 - 5);
		_descTextBox.setText(_content.description());
		_descTextBox.setScrollY(0);
		descLayer.addLayer(_descTextBox);
		addLayer(descLayer);
		
		makeButtons();
	}
	
	public void onDraw(Graphics g)
	{
		CommonInterface.drawDialog(g, bounds());
		
		// title
		g.setColor(Color.White);
		g.drawImage(BaseData.sharedData.images[9], width() / 2, 18, 5);
		g.setColor(Color.Black);
		g.drawString(_content.name(), width() / 2, 18, 5);
		
		// org box
		CommonInterface.drawOuterBox(g, 20, height() - 10 - 30 - 10 - 5, width() - 40, 38);
		
	}
	
	private void makeButtons()
	{
		// Existing buttons are removed first, so a rebuild after a download does not stack a
		// second row.
		for(Layer layer : layers())
			if(layer instanceof Button)
				layer.removeFromParent(false);
	
		List<Button> buttonList = new ArrayList<Button>(3);
		
		// download button
		if(_content.isLocal() == false)
		{
			Button button = new Button();
			button.setTagAsInt(0);
			buttonList.add(button);
		}
		
		// view button
		if(_content._contentType == 2)
		{
			Button button = new Button();
			button.setTagAsInt(1);
			buttonList.add(button);
		}
	
		Button descButton = new Button();
		descButton.setTagAsInt(2);
		buttonList.add(descButton);
	
		// make
		float stride = width() / (buttonList.size() + 1);
		for(int i = 0; i < buttonList.size(); i++)
		{
			Button button = buttonList.get(i);
			button.setFrame(i * stride + stride - 25, height() - 30 - 10 - 10, 50, 30);
			button.setDrawListener(onDrawButton);
			button.setTouchesEndedListener(onTouchesEndedButton);
			addLayer(button);
		}
	}
	
	private void downloadContent(int contentId, int contentType)
	{
		List<Content> contentList = new ArrayList<Content>();
		contentList.add(new Content(contentId, contentType));
		
		// An empty result means the content is already local, as after a finished download.
		contentList = Content.remoteContents(contentList);
		// Both null and empty are passed to downloadsCompleted with a null layer, so that method
		// must not rely on its layer argument.
		if(contentList == null || contentList.size() == 0)
		{
			downloadsCompleted(null, contentList);
		}
		else // download it all and recall
		{
			view().addLayer(new DownloadsLayer(contentList, this));
		}
	}
	
	public void downloadsCompleted(DownloadsLayer layer, List<Content> contents)
	{
		// A replay also needs its map: if the map isn't local it is downloaded with type 3, and
		// this method runs again when that finishes; the buttons are rebuilt only once nothing is
		// missing.
		if(_content._contentType == 2)
		{
			ReplayContent repc = (ReplayContent)_content;
			if(repc._mapContent.isLocal() == false)
			{
				downloadContent(repc._mapContent._contentId, 3);
				return;
			}
		}
		
		makeButtons();
	}
	public void downloadsCancelled(DownloadsLayer layer, List<Content> contents)
	{
		// After a cancel the preview closes, and a one-button notice is shown on the downloads
		// layer's view.
		layer.view().addLayerAsPopup(new DialogLayer(MenuData.sharedData.messages[196], 1));
		removeFromParent(true);
	}
	
	
	private OnDrawListener onDrawDesc = new OnDrawListener()
	{
		public void onDraw(Layer layer, Graphics g)
		{
			CommonInterface.drawOuterBox(g, layer.bounds());
			
			// draw thumbnail
			g.setColor(Color.f(0.0f, 0.0f, 0.0f, 0.6f));
			// The dark rounded panel lies behind the text box, from y 97 down to 5 above the
			// bottom of the layer.
			g.drawRoundRect(5, 97, layer.width() - 10, layer.height() - 94 - 5, 6, true);
			
			Image image = Content.picture(_content.thumbnailId());
			float imageX, imageY, imageWidth, imageHeight;
			// Pictures wider than the layer are first scaled to its width, and anything still
			// taller than 90 is then scaled to 90 high, keeping the aspect ratio. In the 200-wide
			// layer a 400x300 picture becomes 200x150 and then 120x90, drawn at x 40 and y 2
			// because it is centred on y 47. A missing picture uses a 64x64 fallback.
			if(image == null)
			{
				image = MenuData.sharedData.images[117];
				imageWidth = 64;
				imageHeight = 64;
			}
			else
			{
				imageWidth = image.width();
				imageHeight = image.height();
				if(imageWidth > layer.width())
				{
					imageHeight = layer.width() * imageHeight / imageWidth;
					imageWidth = layer.width();
				}
				if(imageHeight > 90)
				{
					imageWidth = imageWidth * 90 / imageHeight;
					imageHeight = 90;
				}
			}
			
			imageX = (layer.width() - imageWidth) / 2;
			imageY = 47 - imageHeight / 2;
			
			g.setColor(Color.White);
			g.drawImage(image, imageX, imageY, imageWidth, imageHeight);
		}
	};
	
	private OnDrawListener onDrawButton = new OnDrawListener()
	{
		public void onDraw(Layer layer, Graphics g)
		{
			Point center = layer.center();
			switch (layer.tagAsInt()) 
			{
			case 0:	
				// Tags 0 and 1 switch to the next image index while pressed, and tag 2 switches
				// two indices ahead.
				g.drawImage(BaseData.sharedData.images[16 + (layer.touching() ? 1 : 0)], center, 5); 
				g.setColor(Color.Black);
				g.drawString(MenuData.sharedData.messages[51], center, 5);
				break;
			case 1:	
				g.drawImage(BaseData.sharedData.images[16 + (layer.touching() ? 1 : 0)], center, 5); 
				g.setColor(Color.Black);
				g.drawString(MenuData.sharedData.messages[52], center, 5);
				break;
			case 2:	
				g.drawImage(BaseData.sharedData.images[15 + (layer.touching() ? 2 : 0)], center, 5); 
				g.setColor(Color.Black);
				g.drawString(BaseData.sharedData.messages[10], center, 5);
				break;
			}
		}
	};
	
	private OnTouchesListener onTouchesEndedButton = new OnTouchesListener()
	{
		public void onTouches(Layer layer)
		{
			Sound.sharedSound.playEffect(2, 1);
			switch (layer.tagAsInt())
			{
			case 0:	downloadContent(_content._contentId, _content._contentType); break;
			case 1:	
				// Viewing a replay is refused with a notice while a BattlenetMenuLayer in the view
				// reports ladder processing.
				BattlenetMenuLayer menu = (BattlenetMenuLayer)layer.view().findLayer("BattlenetMenuLayer");
				if(menu != null && menu.ladderProcessing())
				{
					layer.view().addLayerAsPopup(new DialogLayer(MenuData.sharedData.messages[210], 1));
				}
				else
				{
					layer.view().addLayerAsPopup(new PlayReplayLayer((ReplayContent)_content));
				}
				break;
			case 2: removeFromParent(true); break; 
			}
			refresh();
		}
	};
}
