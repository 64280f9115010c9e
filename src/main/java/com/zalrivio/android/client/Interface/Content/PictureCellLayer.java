/*
 * Shows a content picture or thumbnail filling the cell, with a spinning indicator over a
 * placeholder while the image is not yet available. A 0.05 timeout keeps bumping a frame counter
 * and redrawing until _done is set. _done is set when an image loads, or when a network listener
 * under key 301 sees a zero-size download report for this id with content type 1. It is also set
 * at once when not connected. Tapping in preview mode opens a 480x320 online picture layer.
 */
package com.zalrivio.android.client.Interface.Content;

import com.zalrivio.android.client.Content.Content;
import com.zalrivio.android.client.Data.BaseData;
import com.zalrivio.android.client.Data.MenuData;
import com.zalrivio.android.client.Interface.Common.CommonInterface;
import com.zalrivio.android.client.Interface.Common.OnlinePictureLayer;
import com.zalrivio.android.client.Network.Battlenet;
import com.zalrivio.android.client.Network.NetworkDelegate;
import com.zalrivio.android.igame.graphics.Graphics;
import com.zalrivio.android.igame.image.Image;
import com.zalrivio.android.igame.types.Point;
import com.zalrivio.android.igame.types.Rect;

public class PictureCellLayer extends ContentCellLayer
{
	int _seq;
	boolean _thumbnailing;
	boolean _done;
	
	public PictureCellLayer(Rect frame, Content content, boolean thumbnailing)
	{
		super(frame, content);
		setFrame(frame);
		setTimeoutDuration(0.05f);
		
		_thumbnailing = thumbnailing;
		
		// battlenet check
		if(Battlenet.isConnected())
			Battlenet.addDelegate(networkDelegate, (short) 301);
		else
			_done = true;
	}
    
	public void onTimeout()
	{
		if(!_done)
		{
			_seq++;
			refresh();
		}
	}
	
	
	public void onDraw(Graphics g)
	{
	    // A cell without content draws only its border, reflecting the pressed state.
	    if (_content == null) 
	    {
	        CommonInterface.drawItemBorder(g, bounds(), touching());
	    }
	    else
	    {
	    	Image image;
	    	// Thumbnail mode loads the small image and otherwise the full picture, both looked up
	    	// by content id.
	    	if(_thumbnailing)
	    		image = Content.thumbnail(_content._contentId);
	    	else
	    		image = Content.picture(_content._contentId);
	    	if(image == null)
	    		image = MenuData.sharedData.images[117];
	    	else
	    		_done = true;
	    	g.drawImage(image, bounds());
	    	
	    	if(!_done)
	    	{
		    	Point center = center();
		    	g.translate(center.x, center.y);
		    	// Each tick turns the spinner by 20 degrees, so it completes a full turn every 18
		    	// ticks.
		    	g.rotate((_seq * 20) % 360);
		    	g.drawImage(BaseData.sharedData.images[0], 0, 0, 5);
	    	}
	    }
	}

	public void showPreview()
	{
		if(_preview == false)
			return;
		if(_content == null)
			return;
		    
		OnlinePictureLayer previewLayer = new OnlinePictureLayer(_content._contentId);
		previewLayer.setFrame(0, 0, 480, 320);
		previewLayer.setTransition(32);
		view().addLayer(previewLayer);
	}
	
	private NetworkDelegate networkDelegate = new NetworkDelegate()
	{
		public void receiveDownloadContent(Content content, int size)
		{
			if(size == 0 && _content != null && content._contentType == 1 && content._contentId == _content._contentId)
				_done = true;
		}
	};
}
