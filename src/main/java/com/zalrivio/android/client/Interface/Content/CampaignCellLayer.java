/*
 * Draws one campaign entry in a list box and lets the user delete it. onDraw paints a thumbnail, a
 * title line built from stage, name and version, and a one-line objectives summary. setDeletable
 * adds or removes a small delete button, and tapping that button opens a two-choice confirmation
 * dialog. Confirming removes the campaign's file and this cell only when the content is editable.
 * Taps reach the showPreview override here through ContentCellLayer.
 */
package com.zalrivio.android.client.Interface.Content;

import com.zalrivio.android.client.Content.CampaignContent;
import com.zalrivio.android.client.Content.Content;
import com.zalrivio.android.client.Data.MenuData;
import com.zalrivio.android.client.Interface.Common.CommonInterface;
import com.zalrivio.android.client.Interface.Common.DialogLayer;
import com.zalrivio.android.igame.IO.FileSupport;
import com.zalrivio.android.igame.graphics.Graphics;
import com.zalrivio.android.igame.image.Image;
import com.zalrivio.android.igame.layer.Button;
import com.zalrivio.android.igame.layer.Layer;
import com.zalrivio.android.igame.layer.ListBox;
import com.zalrivio.android.igame.types.Color;
import com.zalrivio.android.igame.types.Rect;

public class CampaignCellLayer extends ContentCellLayer 
{
	boolean _deletable;
	
	public CampaignCellLayer(Rect frame, Content content)
	{
		super(frame, content);
	}
	public void setDeletable(boolean deletable)
	{
		_deletable = deletable;
		
		// Looking the button up by name makes repeated calls harmless: true twice adds only one
		// button, and false removes the existing one.
		if(!deletable && findLayer("DeleteButton") != null)
			findLayer("DeleteButton").removeFromParent(true);
		if(deletable && findLayer("DeleteButton") == null)
		{
			Button button = new Button();
			button.setName("DeleteButton");
			button.setTagAsInt(1);
			// The 33x33 button sits in the top-right corner, and onDraw shortens the text width by
			// 36 while deletable to leave room for it.
			button.setFrame(width() - 36, 2, 33, 33);
			button.setDrawListener(onDrawMenu);
			button.setTouchesEndedListener(onTouchesEndedMenu);
			addLayer(button);
		}
		refresh();
	}

	public void onDraw(Graphics g)
	{
		// The parent must be a ListBox or this cast throws; the cell counts as selected while
		// pressed or while it is the list's selected item.
		boolean selected = touching() || ((ListBox)parent()).selectedItem() == this;
		CommonInterface.drawItemBox(g, bounds(), selected);
		
		CampaignContent campaign = (CampaignContent)_content;
		Image image = Content.thumbnail(campaign._contentId);
		if (image == null)
			image = MenuData.sharedData.images[117];
		g.setColor(Color.White);
		g.drawImage(image, 3, 3, 32, 32);
		
		// The version is split into three digits with the first raised by one, so version 123
		// formats as 2, 2 and 3.
		String text = String.format(MenuData.sharedData.messages[99], campaign._stage, campaign._name, campaign._version / 100 + 1, campaign._version / 10 % 10, campaign._version % 10);
		float maxWidth = width() - 37;
		if(_deletable)
			maxWidth -= 36;
		g.setColor(selected ? Color.Black : Color.White);
		g.drawTruncateString(text, 37, 3, maxWidth);
		
		// short description
		String desc = campaign._objectives.replaceAll("\n", " ");
		// The newlines were flattened so the objectives fit on one truncated line at y 19; yellow
		// sets it apart from the title unless the cell is selected.
		g.setColor(selected ? Color.Black : Color.Yellow);
		g.drawTruncateString(desc, 37, 19, maxWidth);
	}
	
	public void showPreview()
	{
		if(_preview == false)
			return;
			
		// Content with an id of zero or below gets no preview popup.
		if(_content._contentId <= 0)
		{
			return;
		}
	
		view().addLayerAsPopup(new ContentPreviewLayer(_content));
	}
		
	private OnDrawListener onDrawMenu = new OnDrawListener() 
	{
		public void onDraw(Layer layer, Graphics g)
		{
			if(layer.touching())
				g.setColor(Color.l(0.5f));
			
			switch (layer.tagAsInt())
			{
			case 1:	g.drawImage(MenuData.sharedData.images[140], layer.center(), 5); break;
			}
		}
	};
	
	private OnTouchesListener onTouchesEndedMenu = new OnTouchesListener() 
	{
		public void onTouches(Layer layer)
		{
			DialogLayer dialog = null;
			switch (layer.tagAsInt())
			{
			case 1:
				dialog = new DialogLayer(MenuData.sharedData.messages[109], 2);
				dialog.setSelectListener(onSelectDialogDeleteCampaign);
				break;
			}
			
			if(dialog != null)
				layer.view().addLayerAsPopup(dialog);
		}
	};	
	
	private DialogLayer.OnSelectListener onSelectDialogDeleteCampaign = new  DialogLayer.OnSelectListener()
	{
		public void onSelect(DialogLayer layer)
		{
			// Selection 0 is the confirming choice; any other choice leaves the campaign
			// untouched.
			if(layer.selection() != 0)
				return;
			
			CampaignContent cc = (CampaignContent)_content;
			
			// Only editable campaigns are deleted, file first and then this cell; any other
			// campaign gets a one-button notice instead.
			if(cc.editable())
			{
				FileSupport.removeFile(_content.path());
				removeFromParent(true);
			}
			else
			{
				layer.view().addLayerAsPopup(new DialogLayer(MenuData.sharedData.messages[111], 1));
			}
		}
	};
}
