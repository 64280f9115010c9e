/*
 * Renders one list row for a saved replay and turns taps on its buttons into popups. The row draws
 * the replay's map thumbnail (or a shared fallback image), its description and its name. A play
 * button always sits at the right edge, and setDeletable can add a delete button beside it. Both
 * buttons share one draw listener and one touch listener, which act on the button's integer tag: 0
 * is play and 1 is delete. Deleting first asks for confirmation. It then removes the replay file
 * and this row.
 */
package com.zalrivio.android.client.Interface.Content;

import com.zalrivio.android.client.Content.Content;
import com.zalrivio.android.client.Content.ReplayContent;
import com.zalrivio.android.client.Data.MenuData;
import com.zalrivio.android.client.Interface.Battlenet.BattlenetMenuLayer;
import com.zalrivio.android.client.Interface.Common.CommonInterface;
import com.zalrivio.android.client.Interface.Common.DialogLayer;
import com.zalrivio.android.client.Interface.Popup.PlayReplayLayer;
import com.zalrivio.android.igame.IO.FileSupport;
import com.zalrivio.android.igame.graphics.Graphics;
import com.zalrivio.android.igame.image.Image;
import com.zalrivio.android.igame.layer.Button;
import com.zalrivio.android.igame.layer.Layer;
import com.zalrivio.android.igame.layer.ListBox;
import com.zalrivio.android.igame.types.Color;
import com.zalrivio.android.igame.types.Rect;

// ---------------------------------------------------------
public class ReplayCellLayer extends ContentCellLayer
// ---------------------------------------------------------
{
	/**
	 * Set by setDeletable. When true, onDraw reserves another 36 px of text width so the text
	 * stays clear of the delete button.
	 */
	boolean _deletable;
		
	// ---------------------------------------------------------
	public ReplayCellLayer(Rect frame, Content content)
	// ---------------------------------------------------------
	{
		super(frame, content);

		// Tag 0 routes this button to the play branch of the shared listeners. It is 33 px square,
		// 3 px in from the right edge.
		Button menuButton = new Button();
		menuButton.setTagAsInt(0);
		menuButton.setFrame(width()-33-3, 2, 33, 33);
		menuButton.setDrawListener(onDrawMenu);
		menuButton.setTouchesEndedListener(onTouchesEndedMenu);
		addLayer(menuButton);
	}
	
	// ---------------------------------------------------------
	public void setDeletable(boolean deletable)
	// ---------------------------------------------------------
	{
		_deletable = deletable;

		// add delete button once
		if (findLayer("DeleteButton") == null)
		{
			// The name lets findLayer detect an existing button, so repeated calls add only one.
			// It sits 36 px left of the play button (33 px wide plus a 3 px gap), and tag 1
			// selects the delete branch.
			Button deleteButton = new Button();
			deleteButton.setName("DeleteButton");
			deleteButton.setTagAsInt(1);
			deleteButton.setFrame(width()-33-3-36, 2, 33, 33);
			deleteButton.setDrawListener(onDrawMenu);
			deleteButton.setTouchesEndedListener(onTouchesEndedMenu);
			addLayer(deleteButton);
		}

		// Runs on every call, even when the button already existed, so changing only _deletable
		// still updates the row.
		refresh();
	}
	
	// ---------------------------------------------------------
	public void onDraw(Graphics g)
	// ---------------------------------------------------------
	{
		// Assumes the parent is a ListBox. The row is highlighted while touched or while it is the
		// selected item.
		boolean highlight = touching() || ((ListBox)parent()).selectedItem() == this;
		CommonInterface.drawItemBox(g, bounds(), highlight);

		ReplayContent content = (ReplayContent)_content;
		
		// draw content thumbnail
		drawThumbnail:
		{
			Image thumbnail = null;
			if (content._mapContent != null)
			{
				// Only replays that reference a map content look up a thumbnail. The fallback
				// image covers both a missing map and a missing thumbnail.
				thumbnail = Content.thumbnail(content._mapContent._contentId);
			}
			if (thumbnail == null)
			{
				thumbnail = MenuData.sharedData.images[117];
			}
			g.setColor(Color.White);
			g.drawImage(thumbnail, 3, 3, 32, 32);
		}

		// draw content description and subtitle
		float maxWidth = width()-37-33-3;
		if (_deletable)
		{
			maxWidth -= 36;
		}
		
		g.setColor(highlight ? Color.Black : Color.White);
		g.drawTruncateString(content.description(), 3+32+2, 3, maxWidth);
		g.setColor(highlight ? Color.Black : Color.Yellow);
		g.drawTruncateString(content._name, 3+32+2, 3+16, maxWidth);
	}
	
	// ---------------------------------------------------------
	private OnDrawListener onDrawMenu = new OnDrawListener()
	{
		// ---------------------------------------------------------
		public void onDraw(Layer layer, Graphics g)
		{
			// The color changes only while the button is pressed. Otherwise the icon draws with
			// whatever color is current.
			if (layer.touching())
			{
				g.setColor(Color.l(0.5f));
			}

			switch (layer.tagAsInt())
			{
			case 0:
				g.drawImage(MenuData.sharedData.images[141], layer.center(), 5);
				break;
				
			case 1:
				g.drawImage(MenuData.sharedData.images[140], layer.center(), 5);
				break;
			}
		}
	};

	// ---------------------------------------------------------
	private OnTouchesListener onTouchesEndedMenu = new OnTouchesListener()
	// ---------------------------------------------------------
	{
		public void onTouches(Layer layer)
		{
			ReplayContent content = (ReplayContent)_content;
			DialogLayer popup = null;

			switch (layer.tagAsInt())
			{
			case 0: {
				// The Battlenet menu is found by name in the view. If it exists and reports ladder
				// processing, a one-button message dialog is shown instead of the replay player.
				BattlenetMenuLayer bnetMenu = (BattlenetMenuLayer)layer.view().findLayer("BattlenetMenuLayer");
				if (bnetMenu != null && bnetMenu.ladderProcessing())
				{
					popup = new DialogLayer(MenuData.sharedData.messages[210], 1);
					break;
				}
				
				popup = new PlayReplayLayer(content);
				break; }

			case 1:
				// A two-choice confirmation dialog; the delete itself happens only in
				// onSelectDialogDeleteReplay.
				popup = new DialogLayer(MenuData.sharedData.messages[71], 2);
				popup.setSelectListener(onSelectDialogDeleteReplay);
				break;
			}
			
			// popup stays null only for a tag other than 0 or 1.
			if (popup != null)
			{
				layer.view().addLayerAsPopup(popup);
			}
		}
	};
	
	// ---------------------------------------------------------
	private DialogLayer.OnSelectListener onSelectDialogDeleteReplay = new DialogLayer.OnSelectListener()
	// ---------------------------------------------------------
	{
		public void onSelect(DialogLayer popup)
		{
			// Selection 0 confirms. The file is removed from storage before the row leaves its
			// list. The dialog closes whichever choice was made.
			if (popup.selection() == 0)
			{
				FileSupport.removeFile(_content.path());
				removeFromParent(true);
			}
			popup.removeFromParent(true);
		}
	};

	// ---------------------------------------------------------
	public void showPreview()
	// ---------------------------------------------------------
	{
		// _preview is inherited from ContentCellLayer; without it no preview popup is shown.
		if (_preview)
		{
			view().addLayerAsPopup(new ContentPreviewLayer(_content));
		}
	}
}
