/*
 * Shows a paged, scrollable list of article summaries for one board and opens an article popup
 * when a row is tapped. The constructor registers a network delegate for codes 901 to 904. Each
 * requestArticles reply fills the list box: page 0 replaces the rows and later pages append, and
 * each row layer carries its ArticleSummary as its tag. Scrolling asks for the next page while
 * pages remain. State changes reload the list, add or remove the shared write button on the parent
 * menu layer, and re-show an article popup the user did not close.
 */
package com.zalrivio.android.client.Interface.Board;

import com.zalrivio.android.client.Board.ArticleSummary;
import com.zalrivio.android.client.Board.Board;
import com.zalrivio.android.client.Content.Content;
import com.zalrivio.android.client.Data.BaseData;
import com.zalrivio.android.client.Data.MenuData;
import com.zalrivio.android.client.Interface.Common.CommonInterface;
import com.zalrivio.android.client.Network.Battlenet;
import com.zalrivio.android.client.Network.NetworkDelegate;
import com.zalrivio.android.client.Sound.Sound;
import com.zalrivio.android.igame.graphics.Graphics;
import com.zalrivio.android.igame.image.Image;
import com.zalrivio.android.igame.layer.Button;
import com.zalrivio.android.igame.layer.Layer;
import com.zalrivio.android.igame.layer.ListBox;
import com.zalrivio.android.igame.layer.ScrollPane;
import com.zalrivio.android.igame.types.Color;
import com.zalrivio.android.igame.types.ColorPoint;
import com.zalrivio.android.igame.types.Rect;
import com.zalrivio.android.igame.view.EAGLView;

public class ArticlesLayer extends Layer {
	Board _board;
	ListBox _listBox;
	/**
	 * Kept so the popup can be shown again when this layer re-enters state 4, unless the user
	 * closed it.
	 */
	ArticleLayer _articleLayer;
	/**
	 * _page is the last page received and _totalPage the count the server reported; together they
	 * gate the next-page request in onScrollListBox.
	 */
	int _page, _totalPage;
	/**
	 * Set by each articles reply; when true, the write button is added either at once (if state()
	 * is at least 4) or later, on entering state 4.
	 */
	boolean _permission;
	
	private NetworkDelegate networkDelegate = new NetworkDelegate() {
		public void receiveArticles(int board, int accountId, int page, int totalPage, boolean permission, ArticleSummary[] articles) {
			// Replies for another board or account are ignored, because BoardsLayer keeps one
			// ArticlesLayer per board and each one registers this delegate; refresh() still runs
			// either way.
			if (board == _board._boardId && accountId == _board._accountId) {
				_page = page;
				_totalPage = totalPage;
				_permission = permission;
				
				if (_permission && state() >= 4)
					addWriteButton();
				// A page-0 reply replaces the whole list, so reloading after a write or modify
				// does not duplicate rows.
				if (_page == 0)
					_listBox.clearLayers(false);
				if (articles != null) {
					for (ArticleSummary article : articles) {
						Layer layer = new Layer();
						layer.setTag(article);
						layer.setFrame(0, 0, _listBox.width(), 38);
						layer.setDrawListener(onDrawArticle);
						layer.setTouchesEndedListener(onTouchesEndedArticle);
						_listBox.addLayer(layer);
					}
				}
				else if (page == 0) {
					// When the first page has no articles, a single full-size message row is shown
					// instead; it has no tag, which the null checks in the delete and modify
					// handlers allow for.
					Layer msgLayer = new Layer();
					msgLayer.setFrame(_listBox.bounds());
					msgLayer.setDrawListener(onDrawMessage);
					_listBox.addLayer(msgLayer);
				}
			}
			refresh();
		}
		
		public void receiveDeleteArticle(int rtn, int articleId) {
			if (rtn == 0) {
				// Removes every row whose article id matches; an rtn other than 0 leaves the list
				// untouched.
				for (Layer item : _listBox.layers()) {
					ArticleSummary article = (ArticleSummary)item.tag();
					if (article != null && article._articleId == articleId)
						item.removeFromParent(true);
				}
			}
		}
		
		public void receiveWriteArticle(int rtn, int board, int accountId) {
			// A successful write to exactly this board and account reloads from page 0.
			if (rtn == 0 && board == _board._boardId && accountId == _board._accountId)
				Battlenet.requestArticles(_board._boardId, _board._accountId, 0);
			else {
				// Otherwise any layer whose board id is 0 reloads once state() is at least 3,
				// whatever rtn or board the reply names.
				if (_board._boardId == 0 && state() >= 3)
					Battlenet.requestArticles(_board._boardId, _board._accountId, 0);
			}
		}
		
		public void receiveModifyArticle(int rtn, int articleId) {
			// Reloads only if the modified article is currently listed, and rtn is not checked;
			// break keeps it to one request.
			for (Layer item : _listBox.layers()) {
				ArticleSummary article = (ArticleSummary)item.tag();
				if (article != null && article._articleId == articleId) {
					Battlenet.requestArticles(_board._boardId, _board._accountId, 0);
					break;
				}
			}
		}
	};

	// 게시물을 읽어야하는 시점을 알기위한 ScrollListener
	private ScrollPane.OnScrollListener onScrollListBox = new ScrollPane.OnScrollListener() {
		public void onScroll(ScrollPane scrollPane, int scrollEvent) {
			// Flag value 2 in the scroll event triggers loading; e.g. with _page 0 and _totalPage
			// 3, page 1 is requested, and once _page is 2 nothing more is asked for.
			if ((scrollEvent & 2) != 0 && _page+1 < _totalPage)
				Battlenet.requestArticles(_board._boardId, _board._accountId, _page+1);
		}
	};

	// 게시물이 없을 때
	private Layer.OnDrawListener onDrawMessage = new Layer.OnDrawListener() {
		public void onDraw(Layer layer, Graphics g) {
			g.setFont(BaseData.sharedData.largeFont);
			g.drawString(MenuData.sharedData.messages[180], layer.center(), 5);
		}
	};

	// draw row
	private Layer.OnDrawListener onDrawArticle = new Layer.OnDrawListener() {
		public void onDraw(Layer layer, Graphics g) {
			ArticleSummary article = (ArticleSummary)layer.tag();
			boolean selected = _listBox.selectedItem() == layer;
			
			// The selected row gets two gradients that meet in the highlight colour at the middle
			// and fade to transparent at both edges.
			if (selected) {
				g.drawHorizontalGradientRect(0, 0, layer.width()/2, layer.height(), Color.Transparent, Color.ui(0xffe075ff), true);
				g.drawHorizontalGradientRect(layer.width()/2, 0, layer.width()/2, layer.height(), Color.ui(0xffe075ff), Color.Transparent, true);
			}
			// Separator drawn just above the row at y -2, fading from black at the centre to
			// transparent at each side.
			g.drawGradientLine(ColorPoint.make(layer.width()/2, -2, Color.Black), ColorPoint.make(0, -2, Color.Transparent));
			g.drawGradientLine(ColorPoint.make(layer.width()/2, -2, Color.Black), ColorPoint.make(layer.width(), -2, Color.Transparent));
			g.setColor(Color.White);
			
			// Falls back to a stock image when no thumbnail is available for the content id.
			Image im = Content.thumbnail(article._contentId);
				if (im == null)
					im = MenuData.sharedData.images[117];
			g.drawImage(im, 3, 3, 32, 32);
			
			g.setColor(Color.Yellow);
			g.setFont(BaseData.sharedData.largeFont);
			float dateWidth = g.font().stringWidth(article._regdt);
			String name = article._name;
				if (article._scrap)
					name = String.format("%s %s", MenuData.sharedData.messages[216], name);
			// Name width leaves room for the date, a 3-pixel gap and the 38-pixel right column;
			// e.g. width 400 and date width 60 gives 400 - 100 - 38 = 262.
			g.drawTruncateFormatString(name, 37, 3, layer.width() - (37 + dateWidth + 3) - 38);

			g.setColor(Color.White);
			g.drawString(article._regdt, layer.width() - 10 - 38, 3, 2);
			
			String replyCount;
				if (article._replyCount != 0)
					replyCount = String.format("(%d)", article._replyCount);
				else
					replyCount = "";
			g.setFont(Graphics.DEFAULT_FONT);
			// dateWidth is reused for the reply-count text, so the message starts right after
			// "(n)", or at x 40 when there are no replies.
			dateWidth = g.font().stringWidth(replyCount);
			
			g.setColor(Color.ui(0xff9000ff));
			g.drawString(replyCount, 40, 19);
			g.setColor(Color.White);
			g.drawTruncateFormatString(article._msg, 40 + dateWidth, 19, layer.width() - (40 + dateWidth + 3) - 38);

			// content 표시
			if (article._contentCount != 0) {
				g.drawImage(MenuData.sharedData.images[138], layer.width() - 38 + 2, 2);
				// The badge image index is 121 + count - 1, so count 1 uses 121 and count 3 uses
				// 123.
				g.drawImage(MenuData.sharedData.images[121 + article._contentCount-1], layer.width() - 38 + 2 + 33 - 8, 30, 5);
			}
		}
	};
	
	// touch ended - 게시물
	private Layer.OnTouchesListener onTouchesEndedArticle = new Layer.OnTouchesListener() {
		public void onTouches(Layer layer) {
			Sound.sharedSound.playEffect(2, 1.0f);
			ArticleSummary article = (ArticleSummary)layer.tag();
			_articleLayer = new ArticleLayer(article._articleId, _board);
			layer.view().addLayerAsPopup(_articleLayer);
		}
	};

	// draw 글쓰기 Button
	private Layer.OnDrawListener onDrawWrite = new Layer.OnDrawListener() {
		public void onDraw(Layer layer, Graphics g) {
			Image[] images = MenuData.sharedData.images;
			// Uses the next image index while the button is being touched.
			g.drawImage(images[16 + (layer.touching() ? 1 : 0)], layer.center(), 5);
		}
	};
	
	// touch ended - 글쓰기 Button
	private Layer.OnTouchesListener onTouchesEndedWrite = new Layer.OnTouchesListener() {
		public void onTouches(Layer layer) {
			// WriteArticleLayer view에 붙이기
			WriteArticleLayer writeArticleLayer = new WriteArticleLayer(_board._boardId, null);
			layer.view().addLayerAsPopup(writeArticleLayer);
		}
	};

	public ArticlesLayer(Rect frame, Board board) {
		setFrame(frame);
		setTransition(32);
		_board = board;
		
		_listBox = new ListBox();
		// Inset 20 by 25 so the list sits inside the frame that onDraw draws at 10 by 15.
		_listBox.setFrame(20, 25, frame.width - 40, frame.height - 50);
		_listBox.setPadding(2);
		_listBox.setScrollColor(Color.a(0.5f));
		_listBox.setScrollListener(onScrollListBox);
		addLayer(_listBox);
		
		// Registers for codes 901 to 904; delegate methods filter by board and account where they
		// need to.
		Battlenet.addDelegate(networkDelegate, (short) 901, (short) 904, (short) 902, (short) 903);
	}
	
	// 글쓰기 권한이 있을 때 추가
	private void addWriteButton() {
		// Searched by name across the whole view, so only one button is added even with several
		// ArticlesLayers; it goes on the ancestor named BattlenetMenuLayer, not on this layer.
		if (view().findLayer("WriteArticleButton") == null) {
			Button button = new Button();
			button.setName("WriteArticleButton");
			button.setFrame(432, 1, 47, 47);
			button.setTransition(32);
			button.setTransitionDuration(0.5f);
			button.setDrawListener(onDrawWrite);
			button.setTouchesEndedListener(onTouchesEndedWrite);
			findParent("BattlenetMenuLayer").addLayer(button);	
		}
	}

	public void refreshArticles() {
		Battlenet.requestArticles(_board._boardId, _board._accountId, 0);
	}
	
	public void onStateChanged() {
		switch (state()) {
			// States 1 and 3 remove the write button; view() can be null here, so it is checked.
			case 1: case 3: {
				EAGLView view = view();
				if (view != null)
					view.removeLayers("WriteArticleButton", true);
			}	break;
			case 2:
				// Entering state 2 loads page 0.
				refreshArticles();
				break;
			case 4:
				if (_permission)
					addWriteButton();
				// Clears the row highlight left from the tap that opened a popup.
				_listBox.setSelectedItem(null);
				if (_articleLayer != null) {
					// A popup the user closed is dropped; otherwise it is shown again.
					if (_articleLayer._closedByUser)
						_articleLayer = null;
					else
						view().addLayerAsPopup(_articleLayer);
				}
				break;
		}
		super.onStateChanged();
	}

	/**
	 * Draws only the frame around the list box; the rows draw themselves through their own
	 * listeners.
	 */
	public void onDraw(Graphics g) {
		// 외각 그리기
		CommonInterface.drawScrollBoxV(g, 10, 15, width() - 20, height() - 30, _listBox.scrollDirection());
	}
}
