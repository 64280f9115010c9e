/*
 * A full-screen 480x320 browser for the replays stored on the device: an exit button at top left,
 * a description panel on the left holding a picture panel, and a content panel on the right
 * holding a list box with one ReplayCellLayer per entry from Content.localReplays(). The
 * description and picture listeners read the list box's selected item each time they draw, so
 * changing the selection changes what they show without any other update. The exit button plays a
 * sound, removes every layer except BackgroundLayer, swaps its background and adds a new
 * MenuLayer(false).
 */
package com.zalrivio.android.client.Interface.Menu;

import java.util.List;

import com.zalrivio.android.client.Content.Content;
import com.zalrivio.android.client.Content.ReplayContent;
import com.zalrivio.android.client.Content.ReplayContentPlayer;
import com.zalrivio.android.client.Data.BaseData;
import com.zalrivio.android.client.Data.MenuData;
import com.zalrivio.android.client.Interface.Common.CommonInterface;
import com.zalrivio.android.client.Interface.Content.ReplayCellLayer;
import com.zalrivio.android.client.Sound.Sound;
import com.zalrivio.android.igame.graphics.Graphics;
import com.zalrivio.android.igame.image.Image;
import com.zalrivio.android.igame.layer.Button;
import com.zalrivio.android.igame.layer.Layer;
import com.zalrivio.android.igame.layer.ListBox;
import com.zalrivio.android.igame.types.Color;
import com.zalrivio.android.igame.types.Point;
import com.zalrivio.android.igame.types.Rect;
import com.zalrivio.android.igame.utils.IMath;

public class ReplaysLayer extends Layer
{
	
	/**
	 * Draws images[2] normally and images[3] while the button is being touched.
	 */
	private OnDrawListener onDrawExit = new OnDrawListener() {
		@Override
		public void onDraw(Layer layer, Graphics g)
		{						
			Image[] images = MenuData.sharedData.images;
			g.drawImage(images[2 + (layer.touching() ? 1 : 0)], layer.center(), 5);
		}
	};
	
	private OnTouchesListener onTouchesEndedExit = new OnTouchesListener() {
		@Override
		public void onTouches(Layer layer)
		{
			Sound.sharedSound.playEffect(2, 1.0f);
			
			// Layers must be pruned before the lookup below: the cast relies on BackgroundLayer
			// being the one layer kept, and the new MenuLayer is added only after the old layers
			// are gone.
			layer.view().remainLayers("BackgroundLayer", true);
			
			BackgroundLayer backgroundLayer = (BackgroundLayer) layer.view().findLayer("BackgroundLayer");
			// The background index comes from IMath.randomWithRange(0, 2).
			backgroundLayer.swap(IMath.randomWithRange(0, 2));
			
			layer.view().addLayer(new MenuLayer(false));
		}
	};
	
	private OnDrawListener onDrawDesc = new OnDrawListener() {
		@Override
		public void onDraw(Layer layer, Graphics g)
		{
			// The box starts 6 px left of the panel and is 6 px wider, so it reaches past the
			// panel's left edge. It is drawn even when nothing is selected.
			CommonInterface.drawOuterBox(g, -6, 0, layer.width() + 6, layer.height());
			
			if (_listBox.selectedItem() == null)
			{
				return;
			}
			
			ReplayCellLayer cellLayer = (ReplayCellLayer) _listBox.selectedItem();
			ReplayContent replayContent = (ReplayContent) cellLayer.content();
			if (replayContent == null)
			{
				return;	
			}
			
			g.setColor(Color.White);
			g.setFont(BaseData.sharedData.largeFont);
			CommonInterface.drawHorizontalImages(g, BaseData.sharedData.images, 6,
					(layer.width() - 120) / 2, 0, 120, 20);
			
			if (replayContent._mapContent != null) {
				g.drawTruncateString(replayContent._mapContent._name, layer.width() / 2, 10, 120, 5);
			}
			
			// Player names start at y 114, just below the picture panel (top 26 plus height 82 =
			// 108). Each name is 16 px below the last, and null slots are skipped without using a
			// row.
			int y = 114;
			
			g.setFont(Graphics.DEFAULT_FONT);
			for (ReplayContentPlayer player : replayContent._players)
			{
				if (player == null)
				{
					continue;
				}
				
				g.setColor(player._color);
				g.drawString(player._name, layer.width() / 2, y, 1);
				y += 16;
			}
			
			// Replay length: frames run at 20 per second
			int totalSec = replayContent._frame / 20;
			// Example: _frame 2570 gives 128 seconds, so min 2 and sec 8 are formatted into
			// message 192.
			int min = totalSec / 60;
			int sec = totalSec % 60;
			
			g.setColor(Color.White);
			g.drawString(String.format(MenuData.sharedData.messages[192], min, sec),
					layer.width() / 2, y, 1);
		}};
	
	private OnDrawListener onDrawPicture = new OnDrawListener() {
		@Override
		public void onDraw(Layer layer, Graphics g)
		{
			Point center = layer.center();
			
			// The frame and images[58] are drawn on every pass, so the panel shows them even with
			// no selection or no replay content.
			CommonInterface.drawInnerBox(g, layer.bounds());
			g.setColor(Color.White);
			g.drawImage(MenuData.sharedData.images[58], center.x, center.y, 5);
			
			if (_listBox.selectedItem() == null)
			{
				return;	
			}
			
			ReplayCellLayer cellLayer = (ReplayCellLayer) _listBox.selectedItem();
			ReplayContent replayContent = (ReplayContent) cellLayer.content();
			if (replayContent == null)
			{
				return;
			}
			
			Image thumbnail = null;
			// Falls back to images[117] when the replay has no map or Content.thumbnail returns
			// null for it.
			if (replayContent._mapContent != null) {
				thumbnail = Content.thumbnail(replayContent._mapContent._contentId);	
			}
			if (thumbnail == null) {
				thumbnail = MenuData.sharedData.images[117];
			}
			
			float width = 64;
			float height = 64;
			// A 64x64 image is centred horizontally, with its top at center.y - 30. With the
			// panel's height of 82, center.y is 41 and the top is at 11.
			g.drawImage(thumbnail, (layer.width() - width) / 2, center.y + 2 - 32, width, height);
		}};
		
		private OnDrawListener onDrawContent = new OnDrawListener() {
			@Override
			public void onDraw(Layer layer, Graphics g)
			{
				CommonInterface.drawOuterBox(g, layer.bounds());
				// The scroll box is inset 10 px horizontally and 15 px vertically, and its arrows
				// follow the list box's scroll direction.
				CommonInterface.drawScrollBoxV(g, 10, 15, layer.width() - 20, layer.height() - 30, 
						_listBox.scrollDirection());
			}};
			
			Layer _contentLayer;
			/**
			 * Shared with the draw listeners, which read its selection to decide what to show.
			 */
			ListBox _listBox;
			
			public ReplaysLayer()
			{
				// Resulting frames: description 0,50,140x270; content 144,50,336x270; list box at
				// 20,25 inside content, 296x220.
				setFrame(0, 0, 480, 320);
				setTransition(32);
				setTransitionDuration(0.25f);
				
				Button exitLayer = new Button();
				exitLayer.setFrame(1, 1, 47, 47);
				exitLayer.setDrawListener(onDrawExit);
				exitLayer.setTouchesEndedListener(onTouchesEndedExit);
				addLayer(exitLayer);
				
				Layer descLayer = new Layer();
				descLayer.setFrame(0, 50, 140, height() - 50);
				descLayer.setTransition(2);
				descLayer.setDrawListener(onDrawDesc);
				{
					Layer pictureLayer = new Layer();
					pictureLayer.setFrame((descLayer.width() - 104) / 2, 26, 104, 82);
					pictureLayer.setDrawListener(onDrawPicture);
					descLayer.addLayer(pictureLayer);	
				}
				
				_contentLayer = new Layer();
				_contentLayer.setFrame(144, 50, width() - 144, height() - 50);
				_contentLayer.setTransition(1);
				_contentLayer.setDrawListener(onDrawContent);
				{
					_listBox = new ListBox();
					_listBox.setFrame(20, 25, _contentLayer.width() - 40, _contentLayer.height() - 50);
					_listBox.setPadding(2);
					
					List<ReplayContent> replays = Content.localReplays();
					for (Content replay : replays)
					{				
						// Each row is 38 px high and as wide as the list box, can be deleted, and
						// has preview turned off.
						ReplayCellLayer item = new ReplayCellLayer(Rect.make(0, 0, _listBox.width(), 38), replay);
						item.setDeletable(true);
						item.setPreview(false);
						_listBox.addLayer(item);
					}
					
					// Selecting the first row lets both panels show a replay right away. With no
					// replays, selectedItem stays null and the panels draw only their frames.
					if (_listBox.layers().size() > 0) 
					{
						_listBox.setSelectedIndex(0);
					}
					
					_contentLayer.addLayer(_listBox);	
				}
				
				// The description panel is added after the content panel is built but before it is
				// added, so it comes earlier in this layer's children.
				addLayer(descLayer);
				addLayer(_contentLayer);
			}
}
