/*
 * Shows a save/load dialog with MAX_GAME_SAVE slots and two buttons. Each slot is a plain layer
 * tagged with the GameSaveItem for its index, and a null tag marks an empty slot. The mode only
 * picks the title text. Confirming happens in two ways, and both call onSelect, which hands this
 * layer to the registered listener. One way is tapping a slot without changing the selection; the
 * other is the confirm button once a slot is selected. The listener can then read selectedIndex()
 * and exists(). Cancelled touches and the close button remove the dialog.
 */
package com.zalrivio.android.client.Interface.Game;

import com.zalrivio.android.client.Data.BaseData;
import com.zalrivio.android.client.Interface.Common.CommonInterface;
import com.zalrivio.android.client.Interface.Common.DialogLayer;
import com.zalrivio.android.client.Sound.Sound;
import com.zalrivio.android.igame.graphics.Graphics;
import com.zalrivio.android.igame.layer.Button;
import com.zalrivio.android.igame.layer.Layer;
import com.zalrivio.android.igame.layer.ListBox;
import com.zalrivio.android.igame.types.Color;
import com.zalrivio.android.igame.types.Point;

import java.util.List;

// ---------------------------------------------------------
public class GameBrowseLayer extends Layer
// ---------------------------------------------------------
{
	/**
	 * Mode values for the constructor. The same values are reused as button tags, where 0 is the
	 * confirm button and 1 is the close button.
	 */
	public final static int
		SAVE = 0,
		LOAD = 1;

	/**
	 * Number of slot rows refreshItems builds, indexed 0 to 3.
	 */
	public final static int MAX_GAME_SAVE = 4;
	
	int _mode;
    ListBox _listBox;
	
	// ---------------------------------------------------------
	public GameBrowseLayer(int mode)
	// ---------------------------------------------------------
	{
		super();
		
		setTransition(800);
		setTransitionDuration(0.25f);
		setFrame(120, 46, 240, 237);
		
		_mode = mode;
		
		_listBox = new ListBox();
		// List height is 237-35-15-30-5 = 152. This leaves 35 px above for the title and room
		// below for the 30 px button row and its margins.
		_listBox.setFrame(10, 35, width()-20, height()-35-15-30-5);
		_listBox.setPadding(2);
		_listBox.setScrollColor(Color.a(0.5f));
		addLayer(_listBox);
        
		// The buttons are centred at one third and two thirds of the width. With width 240 the
		// offset is 80, so their x positions are 55 and 135, 50 px wide each.
		float buttonOffset = width()/3;
		
		for (int i = 0; i < 2; ++i)
		{
			Button menuButton = new Button();
			menuButton.setTagAsInt(i);
			menuButton.setFrame(buttonOffset*i+buttonOffset-25, height()-5-30, 50, 30);
			menuButton.setDrawListener(onDrawButton);
			menuButton.setTouchesEndedListener(onTouchesEndedButton);
			addLayer(menuButton);
		}

        // Slots are built at construction, so exists and selectedIndex work before any refresh.
        refreshItems();
	}

	// ---------------------------------------------------------
	public void onDraw(Graphics g)
	// ---------------------------------------------------------
	{
		// Title message 34 is used in LOAD mode and 33 otherwise.
		CommonInterface.drawTitleDialog(g, bounds(), BaseData.sharedData.messages[_mode == LOAD ? 34 : 33]);
		// The scroll frame is drawn 5 px outside the list box on every side.
		CommonInterface.drawScrollBoxV(g, _listBox.x()-5, _listBox.y()-5, _listBox.width()+10, _listBox.height()+10, _listBox.scrollDirection());
	}

	// ---------------------------------------------------------
	public void onTouchesCancelled()
	// ---------------------------------------------------------
	{
		removeFromParent(true);		
	}
	
	public void refreshItems()
	{
		// Existing rows are cleared first, so calling this again rebuilds all slots instead of
		// appending.
		_listBox.clearLayers(false);

		// add list items
		for (int i = 0; i < MAX_GAME_SAVE; ++i)
		{
			// The result becomes the row's tag. A null result is drawn as an empty-slot
			// placeholder, and exists() reports it as absent.
			GameSaveItem saveItem = GameSaveItem.create(i);

			Layer item = new Layer();
			item.setTag(saveItem);
			// 36 px fits the two text lines drawn at y 2 and y 18.
			item.setFrame(0, 0, _listBox.width(), 36);
			item.setDrawListener(onDrawSaveItem);
			item.setTouchesEndedListener(onTouchesEndedSaveItem);
			_listBox.addLayer(item);	
		}
	}
	
	public boolean exists(int index)
	{
		List<Layer> gameItems = _listBox.layers();
		// Indexes at or past the row count return false rather than reading the list.
		if (index < gameItems.size())
		{
			Layer layer = gameItems.get(index);
			return layer.tag() != null;
		}
		return false;
	}
	
	// ---------------------------------------------------------
	private Layer.OnDrawListener onDrawSaveItem = new Layer.OnDrawListener()
	// ---------------------------------------------------------
	{
		public void onDraw(Layer layer, Graphics g)
		{
			CommonInterface.drawItemBox(g, layer.bounds(), _listBox.selectedItem() == layer);
			
			GameSaveItem save = (GameSaveItem)layer.tag();
			if (save != null)
			{
				// Name in yellow and date in white; both turn black on the selected row to
				// contrast with its highlight.
				g.setColor(_listBox.selectedItem() == layer ? Color.Black : Color.Yellow);
				g.drawString(save.name, 2, 2);
				
				g.setColor(_listBox.selectedItem() == layer ? Color.Black : Color.White);
				g.drawString(save.date, 2, 18);
			}
			else
			{
				// Empty slots show message 6 centred in the large font.
				g.setFont(BaseData.sharedData.largeFont);
				g.setColor(_listBox.selectedItem() == layer ? Color.Black : Color.Grey);
				g.drawString(BaseData.sharedData.messages[6], layer.center(), 5);
			}
		}
	};
	
	// ---------------------------------------------------------
	private Layer.OnTouchesListener onTouchesEndedSaveItem = new Layer.OnTouchesListener()
	// ---------------------------------------------------------
	{
		public void onTouches(Layer layer)
		{
			// Only a touch that leaves the selection unchanged, such as a second tap on the
			// selected slot, plays sound 0 and fires onSelect. A touch that moves the selection
			// only selects.
			if (!_listBox.selectionChanged())
			{
				Sound.sharedSound.playEffect(0, 1f);
				onSelect();
			}
		}
	};

	// ---------------------------------------------------------
	private OnDrawListener onDrawButton = new OnDrawListener()
	// ---------------------------------------------------------
	{
		public void onDraw(Layer layer, Graphics g)
		{
			Point center = layer.center();
			
			switch (layer.tagAsInt())
			{
			case SAVE:
				// The confirm button swaps image 16 for 17 while pressed. The close button below
				// swaps 15 for 17.
				g.drawImage(BaseData.sharedData.images[16+(layer.touching() ? 1 : 0)], center, 5);
				g.setColor(Color.Black);
				g.drawString(BaseData.sharedData.messages[12], center, 5);
				break;
			case LOAD:
				g.drawImage(BaseData.sharedData.images[15+(layer.touching() ? 2 : 0)], center, 5);
				g.setColor(Color.Black);
				g.drawString(BaseData.sharedData.messages[10], center, 5);
				break;
			}
		}
	};

	// ---------------------------------------------------------
	private OnTouchesListener onTouchesEndedButton = new OnTouchesListener()
	// ---------------------------------------------------------
	{
		// ---------------------------------------------------------
		public void onTouches(Layer layer)
		// ---------------------------------------------------------
		{
			switch (layer.tagAsInt())
			{
			//Confirm button
			case SAVE:
				// With no slot selected, a one-button message is shown and the listener is not
				// called.
				if (_listBox.selectedItem() == null)
				{
					layer.view().addLayerAsPopup(new DialogLayer(BaseData.sharedData.messages[23], 1));
				}
				else
				{
					onSelect();
				}
				break;
				
				//Close button
			case LOAD:
				removeFromParent(true);
				break;
			}
		}
	};
	
	// ---------------------------------------------------------
	public interface OnSelectListener
	// ---------------------------------------------------------
	{
		public void onSelect(GameBrowseLayer browseLayer);
	}
	
    /**
     * Holds a single listener, so setting a new one replaces the old one. With none set, onSelect
     * does nothing.
     */
    OnSelectListener _selectListener;
    public void setSelectListener(OnSelectListener selectListener)
    {
    	_selectListener = selectListener;
    }
    
    protected void onSelect()
    {
    	if (_selectListener != null) _selectListener.onSelect(this);
    }
	
	public int selectedIndex()
	{
		return _listBox.selectedIndex();
	}
}
