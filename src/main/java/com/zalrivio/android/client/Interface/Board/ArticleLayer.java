/*
 * Shows one board article in a popup layer. The constructor registers a network delegate, then
 * asks Battlenet for the article by id. When the matching article arrives, receiveArticle rebuilds
 * everything: the list box gets the message, attached content cells and reply rows, and the bottom
 * strip gets menu buttons that depend on permission. The article is kept as this layer's tag, and
 * the draw and touch listeners read it from there, so until the first response the owner header
 * draws only its box and ignores touches. Modify and delete-reply responses for this id send a new
 * request, which rebuilds the layer again. Each path where the layer closes itself removes the
 * delegate before removing the layer.
 */
package com.zalrivio.android.client.Interface.Board;

import com.zalrivio.android.client.Board.Article;
import com.zalrivio.android.client.Board.Board;
import com.zalrivio.android.client.Board.Reply;
import com.zalrivio.android.client.Content.Content;
import com.zalrivio.android.client.Data.BaseData;
import com.zalrivio.android.client.Data.MenuData;
import com.zalrivio.android.client.Interface.Common.CommonInterface;
import com.zalrivio.android.client.Interface.Common.DialogLayer;
import com.zalrivio.android.client.Interface.Common.LinkTextBox;
import com.zalrivio.android.client.Interface.Content.CampaignCellLayer;
import com.zalrivio.android.client.Interface.Content.ContentCellLayer;
import com.zalrivio.android.client.Interface.Content.MapCellLayer;
import com.zalrivio.android.client.Interface.Content.PictureCellLayer;
import com.zalrivio.android.client.Interface.Content.ReplayCellLayer;
import com.zalrivio.android.client.Interface.Popup.UserMenuLayer;
import com.zalrivio.android.client.Network.Battlenet;
import com.zalrivio.android.client.Network.NetworkDelegate;
import com.zalrivio.android.client.Sound.Sound;
import com.zalrivio.android.igame.graphics.Graphics;
import com.zalrivio.android.igame.image.Image;
import com.zalrivio.android.igame.layer.Button;
import com.zalrivio.android.igame.layer.Layer;
import com.zalrivio.android.igame.layer.ListBox;
import com.zalrivio.android.igame.types.Color;
import com.zalrivio.android.igame.types.Point;
import com.zalrivio.android.igame.types.Rect;

import java.util.Iterator;

/**
 * Menu buttons and their listeners share one set of integer tags: 0 delete, 1 modify, 2 scrap, 3
 * reply, 4 close. receiveArticle sets these tags, and onDrawMenuItem and onTouchesEndedMenuItem
 * both switch on them.
 */
public class ArticleLayer extends Layer {
    /**
     * Network responses are applied only when the article id they carry equals this value.
     */
    int             _articleId;
    /**
     * Supplies _boardId to the edit layer, and _accountId, which decides whether every reply gets
     * a delete button.
     */
    Board           _board;
    
    /**
     * Holds the message, content cells and reply rows, laid out top to bottom by receiveArticle.
     */
    ListBox         _listBox;
    /**
     * Bottom strip whose buttons are rebuilt on every successful fetch.
     */
    Layer           _menuLayer;
    
    /**
     * Set to true just before the layer removes itself after a close or a confirmed article
     * delete.
     */
    boolean         _closedByUser;
    
    public ArticleLayer(int articleId, Board board) {
        // Frame is 300 by 320, and the child frames below are derived from these sizes.
        setFrame(90, 0, 300, 320);
        setTransition(160);
        setTransitionDuration(0.25f);
        
        _articleId = articleId;
        _board = board;
        
        Layer layer;
        
        // article owner
        layer = new Layer();
        layer.setFrame(10, 5, width() - 20, 38);
        layer.setDrawListener(onDrawOwner);
        layer.setTouchesEndedListener(onTouchesEndedOwner);
        addLayer(layer);
        
        // list box
        _listBox = new ListBox();
        // Height is 320-20-40-38-38 = 184, so the list spans y 68 to 252. That sits 10 px inside
        // the scroll box drawn in onDraw at y 58 with height 204.
        _listBox.setFrame(15, 68, width() - 30, height() - 20 - 40 - 38 - 38);
        _listBox.setPadding(2);
        _listBox.setScrollColor(Color.a(0.5f));
        _listBox.setAutoFocus(false);
        addLayer(_listBox);
        
        // menu layer
        _menuLayer = new Layer();
        // y = 320-5-38 = 277, so the strip ends at 315 and leaves a 5 px bottom margin. onDraw
        // draws an inner box at the same rectangle.
        _menuLayer.setFrame(10, height() - 5 - 38, width() - 20, 38);
        _menuLayer.setDrawListener(onDrawMenu);
        addLayer(_menuLayer);
        
        // The delegate is registered before the request goes out, so the response to that request
        // can be delivered to it.
        Battlenet.addDelegate(networkDelegate,
                              (short) 905,
                              (short) 301,
                              (short) 903,
                              (short) 907);
        // The answer comes back through networkDelegate.receiveArticle. Until then tag() stays
        // null.
        Battlenet.requestArticle(articleId);
    }
    
    @Override
    public void onDraw(Graphics g) {
        CommonInterface.drawOuterBox(g, bounds());
        // The scroll box is drawn behind the list box, not by it, and takes the list box's scroll
        // direction to match its state.
        CommonInterface.drawScrollBoxV(g, 10, 58, width() - 20, height() - 20 - 38 - 20 - 38, _listBox.scrollDirection());
        CommonInterface.drawInnerBox(g, 10, height() - 5 - 38, width() - 20, 38);
    }
    
    /**
     * Reads the article from the ArticleLayer's tag, set in receiveArticle, and draws the author's
     * thumbnail, name and date.
     */
    private Layer.OnDrawListener onDrawOwner = new Layer.OnDrawListener() {
        public void onDraw(Layer layer, Graphics g) {
            CommonInterface.drawInnerBox(g, layer.bounds());
            
            Article a = (Article)tag();
            if (a != null) {
                g.reset();
                
                Image img = Content.thumbnail(a._pictureId);
                // Authors without a thumbnail get a fixed menu image instead.
                if (img == null)
                    img = MenuData.sharedData.images[117];
                g.drawImage(img, 3, 3, 32, 32);
                
                g.setColor(Color.Yellow);
                
                g.setFont(BaseData.sharedData.largeFont);
                // The date width is measured first so the name can be truncated to the room left
                // over. For example, with a header width of 280 and a date 60 wide, the name gets
                // 280-(37+60+3) = 180 px.
                float w = g.font().stringWidth(a._regdt);
                
                String title = a._name;
                // A scrapped article shows a menu message string in front of its name.
                if (a._scrap)
                    title = String.format("%s %s", MenuData.sharedData.messages[216], title);
                
                g.drawTruncateFormatString(title, 3 + 32 + 2, 3, layer.width() - (3 + 32 + 2 + w + 3));
                
                g.setColor(Color.White);
                // The date is drawn with its x at the header's right edge minus 5.
                g.drawString(a._regdt, layer.width() - 5, 3, 2);
            }
        }
    };
    /**
     * Touching the header opens a user menu for the article's author, but only after the article
     * has loaded.
     */
    private Layer.OnTouchesListener onTouchesEndedOwner = new Layer.OnTouchesListener() {
        public void onTouches(Layer layer) {
            Article a = (Article)tag();
            if (a != null) {
                Sound.sharedSound.playEffect(2, 1);
                
                // The anchor is the top-centre of the header, converted to view coordinates
                // because the menu is added to the view, not to this layer.
                Point pt = Point.make(layer.width() / 2, 10);
                layer.convertToViewSpace(pt);
                
                UserMenuLayer menu = new UserMenuLayer(pt, a._accountId, a._name);
                menu.setStateChangedListener(onStateChangedUserMenu);
                layer.view().addLayer(menu);
            }
        }
    };
    /**
     * Used by both the owner menu and the reply menus. When the menu reports state 1 with
     * selection 0 or 1, the whole article layer is removed.
     */
    private Layer.OnStateChangedListener onStateChangedUserMenu = new Layer.OnStateChangedListener() {
        public void onStateChanged(Layer layer) {
            if (layer.state() == 1) {
                UserMenuLayer menu = (UserMenuLayer)layer;

                switch (menu._selection) {
                case 0:
                case 1:
                {
                    removeFromParent(false);
                } break;
                }
            }
        }
    };
    private Layer.OnDrawListener onDrawMenu = new Layer.OnDrawListener() {
        public void onDraw(Layer layer, Graphics g) {
            // draw box
            CommonInterface.drawInnerBox(g, layer.bounds());
        }
    };
    /**
     * Draws a menu button by its tag. Image buttons dim with Color.l(0.5f) while touched.
     */
    private Layer.OnDrawListener onDrawMenuItem = new Layer.OnDrawListener() {
        public void onDraw(Layer layer, Graphics g) {
            switch (layer.tagAsInt()) {
			case 0:	// delete article
			{
				if (layer.touching())
					g.setColor(Color.l(0.5f));
				g.drawImage(MenuData.sharedData.images[140], layer.center(), 5);
			} break;
            case 1:	// modify article
            {
            	if (layer.touching())
					g.setColor(Color.l(0.5f));
                
                g.drawImage(MenuData.sharedData.images[139], layer.center(), 5);
            } break;
            case 2:	// scrap
            {
            	if (layer.touching())
					g.setColor(Color.l(0.5f));
                
                g.drawImage(MenuData.sharedData.images[143], layer.center(), 5);
            } break;
            case 3:	// reply
            {
                // The reply button swaps its background while touched: index 17 when touched, 16
                // otherwise.
                Image img = BaseData.sharedData.images[16 + (layer.touching() ? 1 : 0)];
                g.drawImage(img, layer.center(), 5);
                
                g.setColor(Color.Black);
                g.drawString(MenuData.sharedData.messages[42], layer.center(), 5);
            } break;
            case 4:	// close
            {
                if (layer.touching())
                    g.setColor(Color.l(0.5f));
                
                // The close button uses index 17 when touched and 15 otherwise, and it is also
                // dimmed.
                Image img = BaseData.sharedData.images[15 + (layer.touching() ? 2 : 0)];
                g.drawImage(img, layer.center(), 5);
                
                g.setColor(Color.Black);
                g.drawString(BaseData.sharedData.messages[10], layer.center(), 5);
            } break;
            }
        }
    };
    /**
     * Handles a menu button tap. Delete (0) and scrap (2) first ask for confirmation in a
     * two-choice dialog. Modify (1) and reply (3) open writer popups, and close (4) tears the
     * layer down.
     */
    private Layer.OnTouchesListener onTouchesEndedMenuItem = new Layer.OnTouchesListener() {
        public void onTouches(Layer layer) {
            Sound.sharedSound.playEffect(2, 1);
            
            switch (layer.tagAsInt()) {
			case 0:		// delete article
			{
				DialogLayer dlg = new DialogLayer(MenuData.sharedData.messages[109], 2);
				dlg.setSelectListener(onSelectDialogDeleteArticle);
				layer.view().addLayerAsPopup(dlg);
			} break;
            case 1:
            {
                // The current article from the tag goes to the editor. Button 1 exists only after
                // receiveArticle has set the tag.
                layer.view().addLayerAsPopup(new WriteArticleLayer(_board._boardId, (Article)tag()));
            } break;
            case 2:
            {
                DialogLayer dlg = new DialogLayer(MenuData.sharedData.messages[69], 2);
                dlg.setSelectListener(onSelectDialogScrapArticle);
                layer.view().addLayerAsPopup(dlg);
            } break;
                
            case 3:
            {
                // The reply writer gets only the article id. A new reply appears only after some
                // later fetch rebuilds the list.
                layer.view().addLayerAsPopup(new WriteReplyLayer(_articleId));
            } break;
                
            case 4:
            {
                Sound.sharedSound.playEffect(2, 1);
                
                // The delegate is removed before the layer leaves its parent, so no later response
                // rebuilds a detached layer.
                _closedByUser = true;
                Battlenet.removeDelegate(networkDelegate);
                removeFromParent(true);
            } break;
            }
        }
    };
    /**
     * Selection 0 confirms. The delete request is sent and the article layer closes at once,
     * without waiting for the server's answer. The dialog itself is removed in both cases.
     */
    private DialogLayer.OnSelectListener onSelectDialogDeleteArticle = new DialogLayer.OnSelectListener() {
		public void onSelect(DialogLayer layer) {
			if (layer.selection() == 0) {
				Battlenet.requestDeleteArticle(_articleId);
				
				_closedByUser = true;
				Battlenet.removeDelegate(networkDelegate);
				removeFromParent(true);
			}
			
			layer.removeFromParent(true);
		}
	};
    /**
     * A confirmed scrap only sends the request, and the article stays open. The dialog is removed
     * either way.
     */
    private DialogLayer.OnSelectListener onSelectDialogScrapArticle = new DialogLayer.OnSelectListener() {
        public void onSelect(DialogLayer layer) {
            if (layer.selection() == 0)
                Battlenet.requestScrapArticle(_articleId);
            
            layer.removeFromParent(true);
        }
    };
    
    /**
     * Receives the server responses this layer subscribed to in the constructor, filtering each
     * one by article id.
     */
    private NetworkDelegate networkDelegate = new NetworkDelegate() {
        // Only a successful return code for this layer's own id does anything. Each such call
        // clears the list and rebuilds it from scratch, tracking the next free y.
        public void receiveArticle(int rtn, Article a) {
            if (rtn == 0) {
                if (_articleId == a._articleId) {
                    _listBox.clearLayers(false);
                    setTag(a);
                    
                    Layer layer;
                    ContentCellLayer cellLayer;
                    float y = 5;
                    
                    // message
                    LinkTextBox ltx = new LinkTextBox();
                    ltx.setText(a._msg);
                    // The message box height is the formatted text height at the list's inner
                    // width (list width minus 6), so long messages grow the box rather than being
                    // cut.
                    ltx.setFrame(3, y,
                                 _listBox.width() - 3 - 3, Graphics.formatStringSize(a._msg, Graphics.DEFAULT_FONT, _listBox.width() - 3 - 3).height);
                    _listBox.addLayer(ltx);
                    // The next item starts 4 px below the message.
                    y = ltx.y() + ltx.height() + 4;
                    
                    // contents
                    if (a._contents != null) {
                        // The content index i becomes the cell's tag, so receiveDownloadContent
                        // can map a cell back to a._contents[i]. Null entries are skipped but
                        // still use up their index.
                        for (int i = 0; i < a._contents.length; i ++) {
                            Content c = a._contents[i];
                            if (c == null)
                                continue;
                            
                            cellLayer = null;
                            // Type 1 cells are sized to their image. Types 2 to 4 are fixed 38 px
                            // rows that advance y by 40. Any other type adds no cell and does not
                            // move y.
                            switch (c._contentType) {
                            case 1:
                            {
                                Image img = (Image)c.contentObject();
                                float w, h;
                                if (img == null) {
                                    // An image that is not loaded yet gets a 64 by 64 placeholder
                                    // frame, which receiveDownloadContent later resizes.
                                    w = h = 64;
                                } else {
                                    w = img.width();
                                    h = img.height();
                                    
                                    // Wide images are scaled down with their aspect ratio kept.
                                    // For example, a 540x300 image in a 270 px list becomes
                                    // 270x150 and is centred at x = 0.
                                    if (w > _listBox.width()) {
                                        h = _listBox.width() * h / w;
                                        w = _listBox.width();
                                    }
                                }
                                cellLayer = new PictureCellLayer(Rect.make((_listBox.width() - w) / 2, y, w, h), c, false);
                                y += 2 + h;
                            } break;
                            case 2:
                            {
                                cellLayer = new ReplayCellLayer(Rect.make(15, y, _listBox.width() - 30, 38), c);
                                y += 40;
                            } break;
                            case 3:
                            {
                                cellLayer = new MapCellLayer(Rect.make(15, y, _listBox.width() - 30, 38), c);
                                y += 40;
                            } break;
                            case 4:
                            {
                                cellLayer = new CampaignCellLayer(Rect.make(15, y, _listBox.width() - 30, 38), c);
                                y += 40;
                            } break;
                            }
                            
                            if (cellLayer != null) {
                                cellLayer.setName("ContentLayer");
                                cellLayer.setTransition(32);
                                cellLayer.setTagAsInt(i);
                                cellLayer.setPreview(true);
                                _listBox.addLayer(cellLayer);
                            }
                        }
                    }
                    
                    // replies
                    if (a._replies != null) {
                        // Replies are separated from the contents by an extra 4 px.
                        y += 4;
                        
                        for (Reply r : a._replies) {
                            // A reply's height is its text height at width listWidth-82, plus 22
                            // for padding and the name line, with a minimum of 38. For example, 14
                            // px of text gives 36, so the reply gets 38.
                            float h = Math.max(Graphics.formatStringSize(r._msg, Graphics.DEFAULT_FONT, _listBox.width() - 4 - 40 - 38).height + 3 + 16 + 3, 38);
                            
                            layer = new Layer();
                            layer.setTag(r);
                            layer.setFrame(2, y, _listBox.width() - 4, h);
                            layer.setTransition(32);
                            layer.setDrawListener(onDrawReply);
                            layer.setTouchesEndedListener(onTouchesEndedReply);
                            
                            // The delete button appears only for the board's owner or the reply's
                            // author.
                            if (_board._accountId == Battlenet.accountId() ||
                                r._accountId == Battlenet.accountId()) {
                                Button btn = new Button();
                                btn.setTag(r);
                                // x = width-36, which puts the button in the 38 px column that
                                // onDrawReply keeps free on the right.
                                btn.setFrame(layer.width() - 38 + 2, 2, 33, 33);
                                btn.setDrawListener(onDrawReplyDelete);
                                btn.setTouchesEndedListener(onTouchesEndedReplyDelete);
                                layer.addLayer(btn);
                            }
                            
                            _listBox.addLayer(layer);
                            y += 2 + h;
                        }
                    }
                    
                    // menu
                    _menuLayer.removeLayers("Button", false);
                    // With permission, delete and modify sit at x 3 and 39. Without it, only scrap
                    // is shown, at x 3.
                    if (a._permission) {
                        Button btn;
                        
                        for (int i = 0; i < 2; i++) {
                            btn = new Button();
                            btn.setTagAsInt(i);
                            btn.setTransition(32);
                            btn.setFrame(3 + i * 36, 3, 32, 32);
                            btn.setDrawListener(onDrawMenuItem);
                            btn.setTouchesEndedListener(onTouchesEndedMenuItem);
                            _menuLayer.addLayer(btn);
                        }
                    } else {
                        Button btn;
                        
                        btn = new Button();
                        btn.setTagAsInt(2);
                        btn.setTransition(32);
                        btn.setFrame(3, 3, 32, 32);
                        btn.setDrawListener(onDrawMenuItem);
                        btn.setTouchesEndedListener(onTouchesEndedMenuItem);
                        _menuLayer.addLayer(btn);
                    }
                    
                    // reply
                    Button btn = new Button();
                    btn.setTagAsInt(3);
                    btn.setTransition(32);
                    // With the strip width of 280, the reply button sits at x 174 and the close
                    // button at 227.
                    btn.setFrame(_menuLayer.width() - 50 - 3 - 50 - 3, 4, 50, 30);
                    btn.setDrawListener(onDrawMenuItem);
                    btn.setTouchesEndedListener(onTouchesEndedMenuItem);
                    _menuLayer.addLayer(btn);
                    
                    // close
                    btn = new Button();
                    btn.setTagAsInt(4);
                    btn.setTransition(32);
                    btn.setFrame(_menuLayer.width() - 50 - 3, 4, 50, 30);
                    btn.setDrawListener(onDrawMenuItem);
                    btn.setTouchesEndedListener(onTouchesEndedMenuItem);
                    _menuLayer.addLayer(btn);
                }
            }
        }
        
        // Waits until a download is complete and only handles pictures. It finds the downloaded
        // content among the article's contents, then the cell whose tag index points at it.
        public void receiveDownloadContent(Content content, int remain) {
            if (remain == 0) {
                if (content._contentType == 1) {
                    Article a = (Article)tag();
                    if (a != null && a._contents != null) {
                        for (Content c : a._contents) {
                            if (c != null && c.equals(content)) {
                                // resize content layer
                                Iterator<Layer> iterator = _listBox.findLayers("ContentLayer").iterator();
                                while (iterator.hasNext()) {
                                    Layer layer = iterator.next();
                                    // The cell tag is the index set in receiveArticle, so it maps
                                    // back to the same content slot.
                                    c = a._contents[layer.tagAsInt()];
                                    if (c.equals(content)) {
                                        Image img = (Image)content.contentObject();
                                        // A picture that still did not load falls back to a fixed
                                        // menu image so the frame gets real sizes.
                                        if (img == null)
                                            img = MenuData.sharedData.images[117];
                                        
                                        float w = img.width();
                                        float h = img.height();
                                        if (w > _listBox.width()) {
                                            h = _listBox.width() * h / w;
                                            w = _listBox.width();
                                        }
                                        
                                        // Only this cell's frame changes. Its y is kept and the
                                        // other cells are not moved.
                                        layer.setFrame((_listBox.width() - w) / 2, layer.y(), w, h);
                                        break;
                                    }
                                }
                                
                                // Stops after the first matching content entry.
                                break;
                            }
                        }
                    }
                }
            }
        }
        
        // Any modify response for this id sends a fresh fetch, and receiveArticle then rebuilds
        // the view.
        public void receiveModifyArticle(int rtn, int articleId) {
            if (_articleId == articleId) {
                Battlenet.requestArticle(_articleId);
            }
        }
        
        // A successful reply delete on this article sends a fresh fetch, so the row disappears
        // when the rebuild runs.
        public void receiveDeleteReply(int rtn, int articleId, int replyId) {
            if (rtn == 0) {
                if (_articleId == articleId) {
                    Battlenet.requestArticle(_articleId);
                }
            }
        }
    };
    
    /**
     * Draws one reply row: a gradient background, the thumbnail, the name, the date, and the
     * message below. A 38 px column on the right is kept free for the delete button.
     */
    private Layer.OnDrawListener onDrawReply = new Layer.OnDrawListener() {
        public void onDraw(Layer layer, Graphics g) {
            Reply r = (Reply)layer.tag();
            
            // draw background
            g.drawVerticalGradientRect(layer.bounds(), Color.ui(0x4b4b4bff), Color.ui(0x6a6a6aff), true);
            
            // draw cell
            g.setColor(Color.White);
            
            Image img = Content.thumbnail(r._pictureId);
            if (img == null)
                img = MenuData.sharedData.images[117];
            g.drawImage(img, 3, 3, 32, 32);
            
            g.setColor(Color.Yellow);
            
            float w = g.font().stringWidth(r._regdt);
            
            // For example, in a 276 px row with a date 50 wide, the name gets 276-(37+50+3)-38 =
            // 148 px.
            g.drawTruncateFormatString(r._name, 3 + 32 + 2, 3, layer.width() - (3 + 32 + 2 + w + 3) - 38);
            g.drawString(r._regdt, layer.width() - 10 - 38, 3, 2);
            g.setColor(Color.White);
            // The message fills the area below y 19, which matches the 3+16 offset used for the
            // row height in receiveArticle.
            g.drawFormatString(r._msg, 3 + 32 + 2, 19, layer.width() - (3 + 32 + 2 + 3) - 38, layer.height() - 19);
        }
    };
    /**
     * Tapping a reply opens the same user menu as the owner header, using the reply author's
     * account and name.
     */
    private Layer.OnTouchesListener onTouchesEndedReply = new Layer.OnTouchesListener() {
        public void onTouches(Layer layer) {
            Reply r = (Reply)layer.tag();
            
            Sound.sharedSound.playEffect(2, 1);
            
            Point pt = Point.make(layer.width() / 2, 10);
            layer.convertToViewSpace(pt);
            
            UserMenuLayer menu = new UserMenuLayer(pt, r._accountId, r._name);
            menu.setStateChangedListener(onStateChangedUserMenu);
            layer.view().addLayer(menu);
        }
    };
    private Layer.OnDrawListener onDrawReplyDelete = new Layer.OnDrawListener() {
        public void onDraw(Layer layer, Graphics g) {
            if (layer.touching())
                g.setColor(Color.l(0.5f));
            
            g.drawImage(MenuData.sharedData.images[140], layer.center(), 5);
        }
    };
    /**
     * The dialog carries the reply in its tag so the confirm handler knows which reply to delete.
     * The dialog is shown in the ArticleLayer's view.
     */
    private Layer.OnTouchesListener onTouchesEndedReplyDelete = new Layer.OnTouchesListener() {
        public void onTouches(Layer layer) {
            Reply r = (Reply)layer.tag();
            
            DialogLayer dlg = new DialogLayer(MenuData.sharedData.messages[109], 2);
            dlg.setTag(r);
            dlg.setSelectListener(onSelectDialogDeleteReply);
            view().addLayerAsPopup(dlg);
        }
    };
    /**
     * A confirmed delete uses the reply's own article and reply ids. The refresh follows later in
     * receiveDeleteReply.
     */
    private DialogLayer.OnSelectListener onSelectDialogDeleteReply = new DialogLayer.OnSelectListener() {
        public void onSelect(DialogLayer layer) {
            if (layer.selection() == 0) {
                Reply r = (Reply)layer.tag();
                Battlenet.requestDeleteReply(r._articleId, r._replyId);
            }
            
            layer.removeFromParent(true);
        }
    };
    
}
