/*
 * Draws one map entry in a list box with a thumbnail, a title line built from player count, name
 * and version, and a one-line objectives summary. It offers deletion through a delete button and a
 * two-choice confirmation dialog. Confirming deletes the map's file and removes this cell only
 * when the map is editable; otherwise a notice is shown. Taps reach showPreview through
 * ContentCellLayer.
 */
package com.zalrivio.android.client.Interface.Content;

import com.zalrivio.android.client.Content.Content;
import com.zalrivio.android.client.Content.MapContent;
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
import com.zalrivio.android.igame.types.Point;
import com.zalrivio.android.igame.types.Rect;

public class MapCellLayer extends ContentCellLayer 
{
	boolean _deletable;
	
	public MapCellLayer(Rect frame, Content content)
	{
		super(frame, content);
	}
	
	public void setDeletable(boolean deletable)
	{
		_deletable = deletable;
		
		// The button is added whenever none exists, whatever the flag; the flag only sets how much
		// width onDraw leaves for the text.
		if(findLayer("DeleteButton") == null)
		{
			Button button = new Button();
			button.setName("DeleteButton");
			button.setTagAsInt(1);
			button.setFrame(width() - 36, 2, 33, 33);
			button.setDrawListener(onDrawMenu);
			button.setTouchesEndedListener(onTouchesEndedMenu);
			addLayer(button);
		}
		refresh();
	}
	
	public void onDraw(Graphics g)
	{
		// The parent must be a ListBox; selected means pressed or the list's current selection,
		// which also turns the text black.
		boolean selected = touching() || ((ListBox)parent()).selectedItem() == this;
		CommonInterface.drawItemBox(g, bounds(), selected);
		
		MapContent map = (MapContent)_content;
		Image image = Content.thumbnail(map._contentId);
		if (image == null)
			image = MenuData.sharedData.images[117];
		g.setColor(Color.White);
		g.drawImage(image, 3, 3, 32, 32);
		
		// The version digits are split as in the campaign cell, so version 205 shows as 3, 0 and
		// 5.
		String text = String.format(MenuData.sharedData.messages[172], map._playerCount, map._name, map._version / 100 + 1, map._version / 10 % 10, map._version % 10);
		float maxWidth = width() - 37;
		if(_deletable)
			maxWidth -= 36;
		g.setColor(selected ? Color.Black : Color.White);
		// Both text lines start at x 44, which is 9 to the right of the thumbnail's edge at 35.
		g.drawTruncateString(text, Point.make(37 + 7, 3), maxWidth);
		
		// short description
		String desc = map._objectives.replaceAll("\n", " ");
		g.setColor(selected ? Color.Black : Color.Yellow);
		g.drawTruncateString(desc, 37 + 7, 19, maxWidth);
	}
	
	public void showPreview()
	{
		if(_preview == false)
			return;
			
		// Here any content opens a preview once preview mode is on, with no check on its id.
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
				dialog.setSelectListener(onSelectDialogDeleteMap);
				break;
			}
			
			if(dialog != null)
				layer.view().addLayerAsPopup(dialog);
		}
	};
	
	
	private DialogLayer.OnSelectListener onSelectDialogDeleteMap = new  DialogLayer.OnSelectListener()
	{
		public void onSelect(DialogLayer layer)
		{
			// Only selection 0 confirms deletion, and maps that are not editable get a one-button
			// notice instead.
			if(layer.selection() != 0)
				return;
			
			MapContent mc = (MapContent)_content;
			
			if(mc.editable())
			{
				FileSupport.removeFile(_content.path());
				removeFromParent(true);
			}
			else
			{
				layer.view().addLayerAsPopup(new DialogLayer(MenuData.sharedData.messages[112], 1));
			}
		}
	};
}
