/*
 * Base list cell for content: it holds the content, redraws on every touch phase, and on a tap
 * either shows a preview or first asks the server for permission. The permission path adds a
 * ContentPermissionLayer with this cell as its delegate. A granted permission comes back through
 * contentPermissionChecked to showPreview, which does nothing here and is overridden by the
 * subclasses.
 */
package com.zalrivio.android.client.Interface.Content;

import com.zalrivio.android.client.Content.Content;
import com.zalrivio.android.client.Network.Battlenet;
import com.zalrivio.android.client.Sound.Sound;
import com.zalrivio.android.igame.layer.Layer;
import com.zalrivio.android.igame.types.Rect;

public class ContentCellLayer extends Layer implements ContentPermissionLayer.Delegate
{
	Content _content;
	boolean _preview;
	
	public ContentCellLayer(Rect frame, Content content)
	{
		super();
		setFrame(frame);
		_content = content;
		
	}
	
	public void onTouchesBegan()
	{
		super.onTouchesBegan();
		refresh();
	}
	
	public void onTouchesMoved()
	{
		super.onTouchesMoved();
		refresh();
	}
	
	public Content content(){ return _content; }
	
	public void onTouchesEnded()
	{
		super.onTouchesEnded();
		
		// A touch that moved counts as scrolling rather than a tap, and content with id 0 is
		// ignored.
		if(touch().moved())
			return;
		if(_content == null || _content._contentId == 0)
			return;
		Sound.sharedSound.playEffect(2, 1);
		
		// Preview mode opens the preview directly; otherwise only content types 2, 3 and 4 are
		// checked, and only while connected.
		if(_preview)
		{
			showPreview();
		}
		else if(Battlenet.isConnected())
		{
			switch (_content._contentType) 
			{
			case 2:
			case 3:
			case 4:	view().addLayer(new ContentPermissionLayer(_content._contentId, _content._contentType, this)); break;
			}
		}
		refresh();
	}
	
	public void setPreview(boolean preview)
	{
		_preview = preview;
	}
	
	public void showPreview()
	{
		
	}
	
	// ContentPermissionLayer.Delegate
	public void contentPermissionChecked(int contentId, int contentType, boolean permission)
	{
		if(permission)
			showPreview();
	}
}
