/*
 * Shows one page of ladder rankings in a scrolling list inside a popup, with a close button, and
 * the points gained shown in the header. The constructor registers a network delegate and requests
 * the first page. Each rankings response rebuilds the list rows and updates the page state.
 * Scrolling past either end of the list requests the neighbouring page. Row draw and touch
 * listeners read the Account stored as each row's tag.
 */
package com.zalrivio.android.client.Interface.Ladder;

import com.zalrivio.android.client.Data.BaseData;
import com.zalrivio.android.client.Data.MenuData;
import com.zalrivio.android.client.Interface.Common.CommonInterface;
import com.zalrivio.android.client.Interface.Popup.UserMenuLayer;
import com.zalrivio.android.client.Network.Battlenet;
import com.zalrivio.android.client.Network.NetworkDelegate;
import com.zalrivio.android.client.Sound.Sound;
import com.zalrivio.android.client.User.Account;
import com.zalrivio.android.igame.graphics.Graphics;
import com.zalrivio.android.igame.layer.Button;
import com.zalrivio.android.igame.layer.Layer;
import com.zalrivio.android.igame.layer.ListBox;
import com.zalrivio.android.igame.layer.ScrollPane;
import com.zalrivio.android.igame.types.Color;
import com.zalrivio.android.igame.types.ColorPoint;
import com.zalrivio.android.igame.types.Point;
import com.zalrivio.android.igame.types.Rect;

import java.util.List;

public class LadderResultLayer extends Layer
{
	/**
	 * List of ranking rows, one 36-pixel-high layer per Account from the latest response.
	 */
	ListBox _listBox;
	
	/**
	 * Zero-based index of the page now shown, set from each handled response; the scroll listener
	 * steps from it.
	 */
	int _page;
	/**
	 * Page count from the last response; next-page requests stop when _page + 1 reaches it.
	 */
	int _totalPage;
	/**
	 * Points value passed to the constructor, drawn in the header as "+point".
	 */
	int _point;
	
	/**
	 * False until the first handled response, which selects the local player's row instead of
	 * applying page-change selection.
	 */
	boolean _init;
	
	private NetworkDelegate networkDelegate = new NetworkDelegate() {
		@Override
		public void receiveRankings(int type, int page, int totalPage, Account[] rankers) {
			// Only responses of type 1 change the list; others are ignored.
			if(type == 1) {
				_totalPage = totalPage;
				// Rows of the previous page are removed before the new rows are added. Each row's tag holds
				// its Account, which the draw and touch listeners cast back.
				_listBox.clearLayers(false);
				if(rankers != null) {
					for(Account ranker : rankers) {
						Layer rankLayer = new Layer();
						rankLayer.setTag(ranker);
						rankLayer.setFrame(0, 0, _listBox.width(), 36);
						rankLayer.setDrawListener(onDrawRanker);
						rankLayer.setTouchesEndedListener(onTouchesEndedRanker);
						_listBox.addLayer(rankLayer);
					}
				}
				
				// On the first page shown, the row whose account id matches Battlenet.accountId()
				// is selected, if present.
				if(!_init) {
					_init = true;
					for(Layer rankLayer : _listBox.layers()) {
						Account ranker = (Account)rankLayer.tag();
						if(ranker._accountId == Battlenet.accountId()) {
							_listBox.setSelectedItem(rankLayer);
							break;
						}
					}
				} else if(page < _page) {
					List<Layer> layers = _listBox.layers();
					if(!layers.isEmpty()) {
						_listBox.setSelectedItem(layers.get(layers.size() - 1));
					}
				}
				_page = page;
			}			
		}
	};
	
	private OnDrawListener onDrawRanker = new OnDrawListener() {		
		@Override
		public void onDraw(Layer control, Graphics g) {
			Account ranker = (Account)control.tag();
			
			// A selected row gets a highlight that fades from transparent at both edges to full
			// colour at the centre, and its name is drawn in black.
			boolean selected = (_listBox.selectedItem() == control);
			if(selected) {
				// draw selected rect
				g.drawHorizontalGradientRect(0, 0, control.width() / 2, control.height(), Color.Transparent, Color.ui(0xffe075ff), true);
				g.drawHorizontalGradientRect(control.width() / 2, 0, control.width() / 2, control.height(), Color.ui(0xffe075ff), Color.Transparent, true);
			}
			
			// draw bottom line
			g.drawGradientLine(ColorPoint.make(0, control.height(), Color.Transparent), ColorPoint.make(control.width()/2, control.height(), Color.Black));
			g.drawGradientLine(ColorPoint.make(control.width(), control.height(), Color.Transparent), ColorPoint.make(control.width()/2, control.height(), Color.Black));
			
			float cy = control.height() / 2;
			
			// draw ranking
			g.setColor(Color.ui(0xffe075ff));
			g.drawString(String.format("%d", ranker._rank), 20, cy, 5);
			
			// draw level
			g.setColor(Color.White);
			// Level picks an image by offset, so level 1 maps to index 212 and level 5 to 216.
			g.drawImage(MenuData.sharedData.images[ranker._level + 212 - 1], 60, cy, 5);
			
			// draw name
			if(selected) g.setColor(Color.Black);
			g.drawTruncateString(ranker._name, 80, cy, 100, 4);
			
			// draw point
			g.drawString(String.format("%d", ranker._point), 190, cy, 5);
			
			// draw point variation
			if(ranker._pointVariation > 0) {
				g.drawImage(MenuData.sharedData.images[259], 220, cy, 5);
				g.setColor(Color.ui(0x7eed0eff));
				g.drawString(String.format("%d", ranker._pointVariation), 235, cy, 4);
			} else if(ranker._pointVariation < 0) {
				g.drawImage(MenuData.sharedData.images[260], 220, cy, 5);
				g.setColor(Color.ui(0xb42200ff));
				g.drawString(String.format("%d", ranker._pointVariation), 235, cy, 4);
			} else {
				g.drawImage(MenuData.sharedData.images[261], 220, cy, 5);
			}
		}		
	};	
	
	private OnTouchesListener onTouchesEndedRanker = new OnTouchesListener() {		
		@Override
		public void onTouches(Layer control) {
			Sound.sharedSound.playEffect(2, 1);
			Account ranker = (Account)control.tag();
			// Anchors the user menu at the row's horizontal centre, 10 pixels from its top,
			// converted to view space because the menu is added to the view rather than to the
			// row.
			Point pos = Point.make(control.width()/2, 10);
			control.convertToViewSpace(pos);
			UserMenuLayer menuLayer = new UserMenuLayer(pos, ranker._accountId, ranker._name);
			control.view().addLayer(menuLayer);
		}
	};
	
	private OnDrawListener onDrawButton = new OnDrawListener() {		
		@Override
		public void onDraw(Layer control, Graphics g) {
			Point pos = control.center();			
			g.drawImage(BaseData.sharedData.images[(control.touching() ? 1 : 0) + 16], pos, 5);
			g.setColor(Color.Black);
			g.drawString(MenuData.sharedData.messages[0], pos, 5);
		}		
	};	
	
	private OnTouchesListener onTouchesEndedButton = new OnTouchesListener() {		
		@Override
		public void onTouches(Layer control) {
			removeFromParent(true);
		}
	};
	
	private ScrollPane.OnScrollListener onScrollListBox = new ScrollPane.OnScrollListener() {		
		@Override
		public void onScroll(ScrollPane control, int direction) {
			// Bit 1 of direction means the list was scrolled past its top and asks for the
			// previous page; bit 2 asks for the next one, within 0 and _totalPage - 1.
			if((direction & 1) != 0) {
				if(_page > 0) {
					// Touches on the list are expired before the request.
					_listBox.expireTouches();
					Battlenet.requestRankings(-1, _page - 1);
				}
			} else if((direction & 2) != 0) {
				if(_page + 1 < _totalPage) {
					_listBox.expireTouches();
					Battlenet.requestRankings(-1, _page + 1);
				}
			}
		}
	};
	
	public LadderResultLayer(int point)
	{
		_point = point;
		
		setFrame(80, 10, 320, 300);
		setTransition(8);
		setTransitionDuration(0.25f);
		
		_listBox = new ListBox();
		// With the 320x300 frame this gives a 280x160 list at (20, 65), leaving room for the
		// header and the bottom button area.
		_listBox.setFrame(20, 65, width() - 20 - 20, height() - 10 - 30 - 15 - 10 - 10 - 50 - 15);
		_listBox.setScrollListener(onScrollListBox);
		addLayer(_listBox);
		
		Button closeButton = new Button();
		// Centres the 50x30 button horizontally at x 135, with its top at y 255.
		closeButton.setFrame((width() - 50)/2, height() - 10 - 5 - 30, 50, 30);
		closeButton.setDrawListener(onDrawButton);
		closeButton.setTouchesEndedListener(onTouchesEndedButton);
		addLayer(closeButton);
		
		Battlenet.addDelegate(networkDelegate, (short) 1100);
		
		Battlenet.requestRankings(1, -1);
	}
	
	@Override
	public void onDraw(Graphics g)
	{
		CommonInterface.drawOuterBox(g, bounds());
		
		Rect listRect = _listBox.frame();
		// The scroll box frame extends 10 pixels beyond the list on each side, e.g. (10, 55, 300,
		// 180) for the default list frame.
		CommonInterface.drawScrollBoxV(g, listRect.x - 10, listRect.y - 10, listRect.width + 20, listRect.height + 20, _listBox.scrollDirection());
		
		// Bottom strip behind the close button, 40 high, starting at y 250.
		CommonInterface.drawInnerBox(g, 10, height() - 10 - 40, width() - 20, 40);
		
		g.setColor(Color.White);
		g.drawImage(MenuData.sharedData.images[258], width()/2, 25, 5);
		
		CommonInterface.drawItemBox(g, width() - 10 - 50, 15, 50, 20, false);
		g.setColor(Color.White);
		// Header badge in the top-right corner showing the constructor's point value with a plus
		// sign.
		g.drawString(String.format("+%d", _point), width() - 10 - 25, 25, 5);
	}
}
