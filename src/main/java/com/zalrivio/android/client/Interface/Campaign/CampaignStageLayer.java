/*
 * Shows a campaign's stage picker over a dimmed full screen. Unlocked stages are listed on the
 * right, and the chosen stage's map, point icons and objectives are on the left. The draw and
 * touch listeners share _stage, the chosen row's tag, with _mapImage, the map loaded for it. A
 * second tap on the chosen row, or the start button, writes the stage into the campaign state and
 * swaps the screen for the intermission. The back and load buttons lead to the campaign screen or
 * to a saved game.
 */
package com.zalrivio.android.client.Interface.Campaign;

import com.zalrivio.android.client.Data.BaseData;
import com.zalrivio.android.client.Data.MenuData;
import com.zalrivio.android.client.Game.State.CampaignState;
import com.zalrivio.android.client.Interface.Common.CommonInterface;
import com.zalrivio.android.client.Interface.Common.DialogLayer;
import com.zalrivio.android.client.Interface.Game.GameBrowseLayer;
import com.zalrivio.android.client.Interface.Game.GameLayer;
import com.zalrivio.android.client.Sound.Sound;
import com.zalrivio.android.igame.graphics.Graphics;
import com.zalrivio.android.igame.image.Image;
import com.zalrivio.android.igame.layer.Button;
import com.zalrivio.android.igame.layer.Layer;
import com.zalrivio.android.igame.layer.ListBox;
import com.zalrivio.android.igame.types.Color;
import com.zalrivio.android.igame.types.Point;

public class CampaignStageLayer extends Layer
{
	/**
	 * Shared campaign progress; it supplies stage data and map images and receives the chosen
	 * stage on start.
	 */
	CampaignState  _campaignState;
	ListBox        _stageListBox;
	/**
	 * Map of the chosen stage; onMessage may set it to null and reload it later.
	 */
	Image          _mapImage;
	Layer          _stageDescriptionLayer;
	/**
	 * Tag of the highlighted row; it starts at 0, the same row the list box selects first.
	 */
	int            _stage;

	public CampaignStageLayer(CampaignState campaignState)
	{
		Button btn;
		Layer containerLayer, layer;

		setFrame(0, 0, 480, 320);

		_campaignState = campaignState;

		btn = new Button();
		btn.setFrame(1, 1, 47, 47);
		btn.setDrawListener(onDrawPrev);
		btn.setTouchesEndedListener(onTouchesEndedPrev);
		addLayer(btn);

		btn = new Button();
		// Mirrors the back button at the right edge: with width 480 the x is 480 - 1 - 47 = 432.
		btn.setFrame(width() - 1 - 47, 1, 47, 47);
		btn.setDrawListener(onDrawLoad);
		btn.setTouchesEndedListener(onTouchesEndedLoad);
		addLayer(btn);

		containerLayer = new Layer();
		containerLayer.setFrame(0, 50, width(), height() - 50);
		containerLayer.setDrawListener(onDrawBox);
		containerLayer.setTransition(32);

			_stageListBox = new ListBox();
			// The list fills the right half of the container; the description layer takes the left
			// half.
			_stageListBox.setFrame(containerLayer.width() / 2 + 5 + 5, 40, containerLayer.width() / 2 - 25, containerLayer.height() - 64);
			_stageListBox.setPadding(3);
			_stageListBox.setTransition(1);
			_stageListBox.setTransitionDuration(0.25f);

			// The bound is inclusive, so there are openedStage() + 1 rows, and each row's tag is
			// its stage index; an openedStage() of -1 gives an empty list.
			for (int i = 0; i <= _campaignState.openedStage(); i ++)
			{
				layer = new Layer();
				layer.setTagAsInt(i);
				layer.setFrame(0, 0, _stageListBox.width(), 44);
				layer.setDrawListener(onDrawStage);
				layer.setTouchesEndedListener(onTouchesEndedStage);
				_stageListBox.addLayer(layer);
			}
			containerLayer.addLayer(_stageListBox);

			// Only selects when a row exists; with an empty list no row is selected.
			if (_stageListBox.layers().size() > 0)
				_stageListBox.setSelectedIndex(0);

			_mapImage = _campaignState.mapImage(0);

			_stageDescriptionLayer = new Layer();
			_stageDescriptionLayer.setFrame(0, 30, containerLayer.width() / 2, containerLayer.height() - 64 + 20);
			_stageDescriptionLayer.setTransition(2);
			_stageDescriptionLayer.setTransitionDuration(0.25f);
			_stageDescriptionLayer.setDrawListener(onDrawStageDescription);

				btn = new Button();
				// The button's top sits 18 px above the layer's bottom and it is 29 px tall, so it
				// hangs 11 px below the description panel.
				btn.setFrame((_stageDescriptionLayer.width() - 126) / 2, _stageDescriptionLayer.height() - 18, 126, 29);
				btn.setDrawListener(onDrawStart);
				btn.setTouchesEndedListener(onTouchesEndedStart);
				_stageDescriptionLayer.addLayer(btn);

			containerLayer.addLayer(_stageDescriptionLayer);
		addLayer(containerLayer);
	}

	private Layer.OnDrawListener onDrawBox = new Layer.OnDrawListener()
	{
		public void onDraw(Layer layer, Graphics g)
		{
			CommonInterface.drawTitleDialog(g, layer.bounds(), _campaignState._name);
			// The scroll frame is drawn 5 px wider on each side and 10 px taller at top and bottom
			// than the list itself.
			CommonInterface.drawScrollBoxV(g, _stageListBox.x() - 5, _stageListBox.y() - 10, _stageListBox.width() + 10, _stageListBox.height() + 20, _stageListBox.scrollDirection());
		}
	};

	private Layer.OnDrawListener onDrawStage = new Layer.OnDrawListener()
	{
		public void onDraw(Layer layer, Graphics g)
		{
			CampaignState.Stage  stageData;
			int    stage;
			float  width;

			stage = layer.tagAsInt();

			CommonInterface.drawItemBox(g, layer.bounds(), (stage == _stage));

			stageData = _campaignState.stageData(stage);

			g.setColor((stage == _stage) ? Color.DarkGrey : Color.LightGrey);
			g.setFont(BaseData.sharedData.largeFont);
			g.drawString(String.format(MenuData.sharedData.messages[120], stage + 1), 10, 0);

			g.setColor((stage == _stage) ? Color.Black : Color.White);
			g.drawString(stageData._name, 10, 31, 4);

			g.setColor(Color.White);
			// The division is done on ints before widening to float, so 3 points give 84 / 4 = 21
			// and icons fall at offsets 21, 42 and 63 inside the 90 px strip at the row's right
			// edge.
			width = 84 / (stageData._point + 1);
			for (int i = 0; i < stageData._point; i ++)
			{
				// With more than two points, the first and third icons are drawn at 0.8 scale
				// around their anchor; push and pop keep that scale off the rest of the row.
				if ((stageData._point > 2) && ((i == 0) || (i == 2)))
				{
					g.push();
					g.translate(layer.width() - 90 + width + i * width, 30);
					g.scale(0.8f, 0.8f);
					g.drawImage(MenuData.sharedData.images[118], 0, 0, 5);
					g.pop();
				}
				else
				{
					g.drawImage(MenuData.sharedData.images[118], layer.width() - 90 + width + i * width, 30, 5);
				}
			}
		}
	};

	private Layer.OnTouchesListener onTouchesEndedStage = new Layer.OnTouchesListener()
	{
		public void onTouches(Layer layer)
		{
			int  stage;

			stage = layer.tagAsInt();

			// A first tap only moves the highlight and loads that stage's map; a tap on the
			// already chosen row starts it.
			if (_stage != stage)
			{
				_stage = stage;
				Sound.sharedSound.playEffect(2, 1);
				_mapImage = _campaignState.mapImage(stage);
				refresh();
			}
			else
			{
				startCampaign();
			}
		}
	};

	private Layer.OnDrawListener onDrawStageDescription = new Layer.OnDrawListener()
	{
		public void onDraw(Layer layer, Graphics g)
		{
			CampaignState.Stage  stageData;
			Point  center;
			float  width;

			center = layer.center();

			g.setColor(Color.Black);
			g.drawRect(layer.bounds(), true);
			g.setColor(Color.White);

			stageData = _campaignState.stageData(_stage);

			g.drawImage(_mapImage, 0, 0, layer.width(), 160);

			// The marker appears for every stage up to and including the cleared one.
			if (_campaignState._clearedStage >= _stage)
				g.drawImage(MenuData.sharedData.images[148], center.x, 0, 5);

			// Same spacing as in the row icons, but the 84 px strip is centred on the panel: it
			// starts at center.x - 42.
			width = 84 / (stageData._point + 1);
			for (int i = 0; i < stageData._point; i ++)
			{
				if ((stageData._point > 2) && ((i == 0) || (i == 2)))
				{
					g.push();
					g.translate(center.x - 42 + width + i * width, 145);
					g.scale(0.8f, 0.8f);
					g.drawImage(MenuData.sharedData.images[118], 0, 0, 5);
					g.pop();
				}
				else
				{
					g.drawImage(MenuData.sharedData.images[118], center.x - 42 + width + i * width, 145, 5);
				}
			}

			// Objectives wrap inside a box that starts under the icon line and stops 17 px above
			// the bottom, leaving room for the start button.
			g.drawFormatString(stageData._objectives, 10, 151, layer.width() - 20, layer.height() - 151 - 17);
		}
	};

	private Layer.OnDrawListener onDrawStart = new Layer.OnDrawListener()
	{
		public void onDraw(Layer layer, Graphics g)
		{
			Point  center;

			center = layer.center();
			g.drawImage(MenuData.sharedData.images[26 + (layer.touching() ? 1 : 0)], center, 5);

			g.drawImage(MenuData.sharedData.images[152], center, 5);
		}
	};

	private Layer.OnTouchesListener onTouchesEndedStart = new Layer.OnTouchesListener()
	{
		public void onTouches(Layer layer)
		{
			// _stage starts at 0 and is only set from row tags, so this dialog path needs a
			// negative tag.
			if (_stage < 0)
			{
				DialogLayer  dialogLayer;

				dialogLayer = new DialogLayer(BaseData.sharedData.messages[23], 1);
				layer.view().addLayerAsPopup(dialogLayer);
			}
			else
			{
				startCampaign();
			}
		}
	};

	private Layer.OnDrawListener onDrawPrev = new Layer.OnDrawListener()
	{
		public void onDraw(Layer layer, Graphics g)
		{
			g.drawImage(MenuData.sharedData.images[0 + (layer.touching() ? 1 : 0)], layer.center(), 5);
		}
	};

	private Layer.OnTouchesListener onTouchesEndedPrev = new Layer.OnTouchesListener()
	{
		public void onTouches(Layer layer)
		{
			Sound.sharedSound.playEffect(2, 1);

			// The description layer is removed first, then this whole layer, before the campaign
			// screen for the same content is shown.
			_stageDescriptionLayer.removeFromParent(true);
			removeFromParent(true);

			layer.view().addLayer(new CampaignLayer(_campaignState._contentId));
		}
	};

	private Layer.OnDrawListener onDrawLoad = new Layer.OnDrawListener()
	{
		public void onDraw(Layer layer, Graphics g)
		{
			g.drawImage(MenuData.sharedData.images[18 + (layer.touching() ? 1 : 0)], layer.center(), 5);
		}
	};

	private Layer.OnTouchesListener onTouchesEndedLoad = new Layer.OnTouchesListener()
	{
		public void onTouches(Layer layer)
		{
			GameBrowseLayer  gameBrowseLayer;

			Sound.sharedSound.playEffect(2, 1);

			gameBrowseLayer = new GameBrowseLayer(1);
			gameBrowseLayer.setSelectListener(onSelectGameLoad);
			layer.view().addLayerAsPopup(gameBrowseLayer);
		}
	};

	private GameBrowseLayer.OnSelectListener onSelectGameLoad = new GameBrowseLayer.OnSelectListener()
	{
		public void onSelect(GameBrowseLayer layer)
		{
			// Nothing happens unless the chosen save slot exists; a valid pick clears every layer
			// and opens the game at that slot.
			if (layer.exists(layer.selectedIndex()))
			{
				Sound.sharedSound.playEffect(0, 1);

				layer.view().clearLayers(false);
				layer.view().addLayer(new GameLayer(layer.selectedIndex()));
			}
		}
	};

	/**
	 * Tears down the picker and hands the chosen stage to the intermission screen through the
	 * shared campaign state.
	 */
	private void startCampaign()
	{
		_stageListBox.removeFromParent(true);
		_stageDescriptionLayer.removeFromParent(true);
		view().clearLayers(true);

		// The stage is stored before the intermission layer is built, so that layer sees it when
		// it reads the state.
		_campaignState._stage = _stage;
		view().addLayer(new CampaignIntermissionLayer(_campaignState));
	}

	/**
	 * Message 0 reloads a released map for the list box's selected row, and message 1 drops the
	 * reference.
	 */
	public void onMessage(int message, Object param)
	{
		switch (message)
		{
			// reload the map image of the selected stage if it was released
			case 0:
				Layer  stageLayer;

				// The map is looked up from the list box's selected item, not from _stage.
				if (((stageLayer = _stageListBox.selectedItem()) != null) && (_mapImage == null))
					_mapImage = _campaignState.mapImage(stageLayer.tagAsInt());
				break;
			// release the map image
			case 1:
				_mapImage = null;
				break;
		}
	}

	public void onDraw(Graphics g)
	{
		// Half-transparent black over the full 480x320 frame dims whatever lies beneath before the
		// children draw.
		g.setColor(Color.f(0, 0, 0, 0.5f));
		g.drawRect(bounds(), true);
	}
}
