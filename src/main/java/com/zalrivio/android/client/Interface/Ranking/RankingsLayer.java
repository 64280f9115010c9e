/*
 * Shows players in three tabbed lists (rankings, leagues, ratings), each with its own list box and
 * paging state held in _tabs. The constructor builds the tab buttons and list boxes, registers a
 * network delegate and requests each tab's first data. Each reply goes to receiveRankings, which
 * rebuilds that tab's rows and may pick a selected row. Touching a tab either swaps which list box
 * is attached or, if that tab is already shown, requests its data again. Scroll events flagged
 * with bit 1 or bit 2 request the previous or next page, and touching a row opens a user popup
 * menu.
 */
package com.zalrivio.android.client.Interface.Ranking;

import com.zalrivio.android.client.Content.Content;
import com.zalrivio.android.client.Data.MenuData;
import com.zalrivio.android.client.Interface.Battlenet.TabPageLayer;
import com.zalrivio.android.client.Interface.Common.CommonInterface;
import com.zalrivio.android.client.Interface.Popup.UserMenuLayer;
import com.zalrivio.android.client.Network.Battlenet;
import com.zalrivio.android.client.Network.NetworkDelegate;
import com.zalrivio.android.client.Sound.Sound;
import com.zalrivio.android.client.User.Account;
import com.zalrivio.android.igame.graphics.Graphics;
import com.zalrivio.android.igame.image.Image;
import com.zalrivio.android.igame.layer.Layer;
import com.zalrivio.android.igame.layer.ListBox;
import com.zalrivio.android.igame.layer.ScrollPane;
import com.zalrivio.android.igame.types.Color;
import com.zalrivio.android.igame.types.ColorPoint;
import com.zalrivio.android.igame.types.Point;
import com.zalrivio.android.igame.types.Rect;

import java.util.List;

public class RankingsLayer extends TabPageLayer
{
	// CONSTRUCTOR
	public RankingsLayer() {
		// Tabs sit 83 units apart, so tab 0 is at x=18, tab 1 at 101 and tab 2 at 184; each is 80
		// wide, leaving a 3-unit gap. The tag holds the index that the tab draw and touch
		// listeners read.
		for (int i = 0; i < 3; i += 1) {
			Layer tab;
			
			tab = new Layer();
			tab.setTagAsInt(i);
			tab.setFrame(18 + (i * 83), 2.0f, 80.0f, 24.0f);
			tab.setDrawListener(onDrawTab);
			tab.setTouchesBeganListener(onTouchesBeganTab);
			this.addLayer(tab);
			
			_tabs[i] = new RankingsTab();
			
			_tabs[i].listBox = new ListBox();
			_tabs[i].listBox.setFrame(25.0f, 71.0f, width() - 10.0f - 20.0f - 20.0f, height() - 61.0f - 20.0f - 20.0f);
			_tabs[i].listBox.setTransition(32);
			_tabs[i].listBox.setScrollColor(Color.a(0.5f));
			_tabs[i].listBox.setScrollListener(onScrollListBox);
			// The list box tag is the tab index; onDrawRanker reads it from a row's parent to
			// choose that row's columns.
			_tabs[i].listBox.setTagAsInt(i);
		}
		
		// Only the shown tab's list box is attached; _selection starts at 0, and the other two
		// boxes wait in _tabs until onTouchesBeganTab swaps them in.
		this.addLayer(_tabs[0].listBox);
		
		// NETWORK
		Battlenet.addDelegate(networkDelegate, (short) 1100);
		// The league page is set to -1 before page -1 is requested, so that receiveRankings treats
		// the reply as the case that selects the player's own row.
		_tabs[1].page = -1;
		Battlenet.requestRankings(kTabRankings, 0);
		Battlenet.requestRankings(kTabLeagues, -1);
		Battlenet.requestRankings(kTabRatings, 0);
	}
	
	
	// DRAW
	@Override
	public void onDraw(Graphics g) {
		super.onDraw(g);
		
		// OUTER BOX
		CommonInterface.drawOuterBox(g, Rect.make(5.0f, 26.0f, width() - 10.0f, height() - 26.0f - 5.0f));
		g.setColor(Color.White);
		
		// TOP BAR
		g.drawVerticalGradientRoundRect(Rect.make(15.0f, 30.0f, width() - 10.0f - 20.0f, 20.0f), 6.0f, Color.ui(0x2b2b2bff), Color.ui(0x414141ff), true);
		g.setColor(Color.ui(0xffe075ff));
		
		float y;
		y = 38.0f;
		// These two headers are drawn for every tab; the switch below adds the headers for the
		// columns that only some tabs show.
		g.drawString(MenuData.sharedData.messages[36], 45.0f, y, 5);
		g.drawString(MenuData.sharedData.messages[38], 165.0f, y, 4);
		
		// DRAW BY TAB
		switch (_selection) {
			case kTabRankings:
			case kTabLeagues:
				g.drawString(MenuData.sharedData.messages[37], 85.0f, y, 5);
				g.drawString(MenuData.sharedData.messages[39], 325.0f, y, 5);
				g.drawString(MenuData.sharedData.messages[40], 395.0f, y, 5);
				g.drawString(MenuData.sharedData.messages[279], 445.0f, y, 5);
				break;
				
			case kTabRatings:
				g.drawString(MenuData.sharedData.messages[41], 395.0f, y, 5);
				break;
		}
		
		// SCROLL BOX
		CommonInterface.drawScrollBoxV(g, 15.0f, 61.0f, width() - 10.0f - 20.0f, height() - 61.0f - 20.0f, _tabs[_selection].listBox.scrollDirection());
	}
	
	
	// TABS
	public final static int	kTabRankings	= 0;
	public final static int	kTabLeagues		= 1;
	public final static int	kTabRatings		= 2;

	// HIGHLIGHT COLOR
	public static final int	kRankingBase			= 0xffe075ff;
	
	/**
	 * Registered with Battlenet under code 1100 in the constructor; its replies drive all list
	 * contents.
	 */
	private NetworkDelegate networkDelegate = new NetworkDelegate() {
		
		@Override
		public void receiveRankings(int type, int page, int totalPage, Account [] rankers) {
			// type indexes _tabs directly, so it must be one of the three tab constants.
			RankingsTab tab = _tabs[type];
			tab.totalPage = totalPage;

			// Each reply replaces the whole list rather than appending, so only one page is held
			// at a time.
			tab.listBox.clearLayers(false);
			
			if (rankers != null) {
				for (Account ranker : rankers) {
					Layer row;
					
					row = new Layer();
					row.setTag(ranker);
					row.setFrame(0.0f, 0.0f, tab.listBox.width(), 36.0f);
					row.setDrawListener(onDrawRanker);
					row.setTouchesEndedListener(onTouchesEndedRanker);
					tab.listBox.addLayer(row);
				}
			}

			// IN LEAGUE: select the player's own row
			if (type == kTabLeagues && tab.page == -1) {
				int accountId = Battlenet.accountId();
				Layer myRanker = null;
				
				// Only rows in state 2 whose account id matches the logged-in account are
				// selected; if none match, nothing is selected.
				for (Layer row : tab.listBox.layers()) {
					Account ranker = (Account)row.tag();
					if (row.state() == 2 && ranker._accountId == accountId) {
						myRanker = row;
						break;
					}
				}
				
				if (myRanker != null) {
					tab.listBox.setSelectedItem(myRanker);
				}
			} else if (page < tab.page) {
				// Reached when the reply page is lower than the one shown, such as page 2 after
				// page 3. The last row is then selected so the list continues from its bottom. A
				// first reply of page 0 with page still 0 selects nothing.
				List<Layer> rankerRows = tab.listBox.layers();
				if (rankerRows.isEmpty() == false) {
					tab.listBox.setSelectedItem(rankerRows.get(rankerRows.size() - 1));
				}
			}
			
			// Stored after the comparisons above, so the next reply is compared with this page;
			// for leagues the -1 marker is replaced by the page the server returned.
			tab.page = page;
		}
	};
	
	
	// DRAW
	private Layer.OnDrawListener onDrawTab = new Layer.OnDrawListener() {
		
		@Override
		public void onDraw(Layer layer, Graphics g) {
			if (layer.touching()) {
				g.setColor(Color.l(0.5f));
			}
			
			final int tag = layer.tagAsInt();
			final Point center = layer.center();
			
			// The selected tab uses image set 40 with black text; the others use 43 with light
			// grey text.
			if (tag == _selection) {
				CommonInterface.drawHorizontalImages(g, MenuData.sharedData.images, 40, layer.bounds());
				g.setColor(Color.Black);
			} else {
				CommonInterface.drawHorizontalImages(g, MenuData.sharedData.images, 43, layer.bounds());
				g.setColor(Color.LightGrey);
			}
			
			// Labels come from messages 33, 34 and 35 for tags 0 to 2.
			g.drawString(MenuData.sharedData.messages[33 + tag], center, 5);
		}
	};
	
	
	// TOUCHES
	private Layer.OnTouchesListener onTouchesBeganTab = new Layer.OnTouchesListener() {
		
		@Override
		public void onTouches(Layer layer) {
			// A different tab detaches the current list box and attaches the chosen one; touching
			// the shown tab instead refreshes it.
			if (_selection != layer.tagAsInt()) {
				_tabs[_selection].listBox.removeFromParent(true);
				_selection = layer.tagAsInt();
				addLayer(_tabs[_selection].listBox);
			} else {
				switch (_selection) {
					case kTabRankings:
						Battlenet.requestRankings(kTabRankings, 0);
						break;
						
					case kTabLeagues:
						// Resetting to -1 makes the league reply select the player's own row
						// again.
						_tabs[kTabLeagues].page = -1;
						Battlenet.requestRankings(kTabLeagues, -1);
						break;
						
					case kTabRatings:
						Battlenet.requestRankings(kTabRatings, 0);
						break;
				}
			}
		}
	};
	
	
	// DRAW
	private Layer.OnDrawListener onDrawRanker = new Layer.OnDrawListener() {
		
		@Override
		public void onDraw(Layer layer, Graphics g) {
			Account ranker = (Account)layer.tag();
			boolean selected = _tabs[_selection].listBox.selectedItem() == layer;
			// The ratings list hides the level icon, points and win/loss columns, and shows
			// _achievement instead.
			boolean showWL = ((Layer)layer.parent()).tagAsInt() != kTabRatings;
			
			// DRAW SELECTED
			if (selected) {
				// The highlight is two half-width gradients that meet at the centre at full colour
				// and fade out toward both edges.
				g.drawHorizontalGradientRect(Rect.make(0.0f, 0.0f, layer.width() / 2.0f, layer.height()),
									Color.Transparent, Color.ui(kRankingBase), true);
				g.drawHorizontalGradientRect(Rect.make(layer.width() / 2.0f, 0.0f, layer.width() / 2.0f, layer.height()),
									Color.ui(kRankingBase), Color.Transparent, true);
			}
			
			// DRAW BOTTOM LINE
			g.drawGradientLine(ColorPoint.make(0.0f, layer.height(), Color.Transparent),
									ColorPoint.make(layer.width() / 2.0f, layer.height(), Color.Black));
			// Like the highlight, the bottom line is two halves that fade from the ends toward
			// black at the centre.
			g.drawGradientLine(ColorPoint.make(layer.width(), layer.height(), Color.Transparent),
									ColorPoint.make(layer.width() / 2.0f, layer.height(), Color.Black));
										
			// DATA
			final float cy = layer.height() / 2.0f;
			
			// RANK
			g.setColor(Color.ui(kRankingBase));
			g.drawString(String.format("%d", ranker._rank), 20.0f, cy, 5);
			
			// PICTURE
			g.setColor(Color.White);
			
			if (showWL) {
				// Level 1 maps to image 212 and level 3 to image 214, so _level is expected to be
				// at least 1.
				g.drawImage(MenuData.sharedData.images[212 + ranker._level - 1], 60.0f, cy, 5);
			}
			
			Image picture = Content.thumbnail(ranker._pictureId);
			
			if (picture == null) {
				// Used when no thumbnail is returned for the picture id.
				picture = MenuData.sharedData.images[117];
			}
			
			g.drawImage(picture, 90.0f, cy - 16.0f, 32.0f, 32.0f);
			
			// NAME
			if (selected) {
				// On the highlight the name and point value turn black; otherwise they keep the
				// white set above.
				g.setColor(Color.Black);
			}
			
			g.drawTruncateString(ranker._name, 140.0f, cy, 160.0f, 4);
			
			// W / L
			if (showWL) {
				// POINT
				g.drawString(String.format("%d", ranker._point), 280.0f, cy, 5);
				// Resets the colour after the point value, which may have been drawn in black.
				g.setColor(Color.White);
	
				// POINT VARIATION
				if (ranker._pointVariation > 0) {
					// Rising and falling variations get an arrow and a coloured number; a negative
					// value is printed with its own minus sign. A zero variation shows only the
					// neutral image.
					g.drawImage(MenuData.sharedData.images[259], 310.0f, cy, 5);
					g.setColor(Color.ui(0x7eed0eff));
					g.drawString(String.format("%d", ranker._pointVariation), 325.0f, cy, 4);					
				} else if (ranker._pointVariation < 0) {
					g.drawImage(MenuData.sharedData.images[260], 310.0f, cy, 5);
					g.setColor(Color.ui(0xb42200ff));
					g.drawString(String.format("%d", ranker._pointVariation), 325.0f, cy, 4);
				} else {
					g.drawImage(MenuData.sharedData.images[261], 310.0f, cy, 5);
				}
				
				g.setColor(Color.White);
				
				// WIN / LOSE
				g.drawString(String.format("%d", ranker._win), 370.0f, cy, 5);
				g.drawString(String.format("%d", ranker._lose), 420.0f, cy, 5);
			} else {
				g.drawString(String.format("%d", ranker._achievement), 370.0f, cy, 5);
			}
		}
	};
	
	
	// TOUCHES
	private Layer.OnTouchesListener onTouchesEndedRanker = new Layer.OnTouchesListener() {
		
		@Override
		public void onTouches(Layer layer) {
			Sound.sharedSound.playEffect(2, 1.0f);
			
			Account ranker = (Account)layer.tag();
			// The popup is anchored at the row's horizontal centre, 10 units below its top,
			// converted into view coordinates.
			Point point = Point.make(layer.width() / 2.0f, 10.0f);
			layer.convertToViewSpace(point);
			UserMenuLayer menu = new UserMenuLayer(point, ranker._accountId, ranker._name);
			layer.view().addLayerAsPopup(menu);
		}
	};
	
	
	// SCROLL
	private ScrollPane.OnScrollListener onScrollListBox = new ScrollPane.OnScrollListener() {
		
		@Override
		public void onScroll(ScrollPane scrollPane, int scroll) {
			// Bit 1 is tested first, so if both bits are set only the previous page is requested.
			if ((scroll & 1) != 0) {
				// NETWORK
				if (_tabs[_selection].page > 0) {
					// Guarded by page > 0, so on page 0 no earlier page is requested.
					_tabs[_selection].listBox.expireTouches();
					Battlenet.requestRankings(_selection, _tabs[_selection].page - 1);
				}
			} else if ((scroll & 2) != 0) {
				// NETWORK
				if (_tabs[_selection].page + 1 < _tabs[_selection].totalPage) {
					// For example, page 4 with totalPage 5 gives 5 < 5, false, so no request goes
					// past the last page.
					_tabs[_selection].listBox.expireTouches();
					Battlenet.requestRankings(_selection, _tabs[_selection].page + 1);
				}
			}
		}
	};
	
	
	/**
	 * Holds one tab's paging state and list; page -1 marks a pending own-row league request.
	 */
	class RankingsTab
	{
		int			totalPage;
		int			page;
		
		ListBox		listBox;
	}
	
	
	// VARIABLES
	int			_selection;
	/**
	 * One entry per tab constant, filled in the constructor.
	 */
	RankingsTab	_tabs[] = new RankingsTab[3];	
}
