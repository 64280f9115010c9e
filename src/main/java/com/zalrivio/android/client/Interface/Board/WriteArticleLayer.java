/*
 * Edits a board article with a message text view, four buttons that open content pickers for
 * attachments, and submit and close buttons. Without an article it writes a new one on the given
 * board; with an article it starts from that article's message and contents and sends a
 * modification keyed by its id. The layer is the delegate of each picker: a picker reads the
 * current selection through selectedContents and returns a replacement through contentsSelected,
 * and the attachment buttons draw per-type counts from that same list. A write or modify reply
 * from the server closes the editor, and the network delegate is dropped once the layer's state
 * becomes 0.
 */
package com.zalrivio.android.client.Interface.Board;

import com.zalrivio.android.client.Board.Article;
import com.zalrivio.android.client.Content.Content;
import com.zalrivio.android.client.Data.BaseData;
import com.zalrivio.android.client.Data.MenuData;
import com.zalrivio.android.client.Interface.Battlenet.BattlenetMenuLayer;
import com.zalrivio.android.client.Interface.Common.CommonInterface;
import com.zalrivio.android.client.Interface.Common.DialogLayer;
import com.zalrivio.android.client.Network.Battlenet;
import com.zalrivio.android.client.Network.NetworkDelegate;
import com.zalrivio.android.client.Sound.Sound;
import com.zalrivio.android.igame.graphics.Graphics;
import com.zalrivio.android.igame.layer.Button;
import com.zalrivio.android.igame.layer.Layer;
import com.zalrivio.android.igame.layer.TextView;
import com.zalrivio.android.igame.types.Color;
import com.zalrivio.android.igame.types.Point;

import java.util.ArrayList;
import java.util.List;

public class WriteArticleLayer extends Layer implements SelectContentLayer.Delegate {
	private static final int MAX_MESSAGE_LENGTH = 2048;
	
	int _boardId;
	int _articleId;

	TextView _msgTextView;
	
	List<Content> _selectedContents; 
	
	public WriteArticleLayer(int boardId, Article article) {
		setFrame(90.0f, 10.0f, 300.0f, 266.0f);
		setTransition(160);
		setTransitionDuration(0.25f);

		_boardId = boardId;
		// An id of 0 marks a new article; onTouchesEndedMenu uses _articleId > 0 to choose modify
		// over write.
		_articleId = (article == null) ? 0 : article._articleId;
		
		_selectedContents = new ArrayList<Content>();
		
		// TextInput
		float y = 15.0f;
		
		_msgTextView = new TextView();
		// The text area is 300-20-10 = 270 wide and 130 high, starting at y 15.
		_msgTextView.setFrame(15.0f, y, width()-2*10.0f-10.0f, 130.0f);
		_msgTextView.setAutoClose(true);
		_msgTextView.setReturnKeyType(6);
		_msgTextView.setDrawListener(onDrawTextInput);
		_msgTextView.setMaxCharacters(MAX_MESSAGE_LENGTH);
		addLayer(_msgTextView);
		
		// 기존것 수정으로 들어왔을때 Data채움
		if (article != null) {
			// The placeholder is set only for an existing article with no message; a new article
			// gets none.
			if (article._msg != null) 
				_msgTextView.setText(article._msg);
			else 
				_msgTextView.setPlaceholder(MenuData.sharedData.messages[133]);

			if (article._contents != null) {
				// Null entries are skipped, so the per-type count loop in onDrawContent can read
				// _contentType directly.
				for(Content cs : article._contents) if ( cs != null )
					_selectedContents.add(cs);
			}
		}
		
		// Content
		y = _msgTextView.y() + _msgTextView.height() + 2.0f + 10.0f;
		
		Button button;
		
		for (int i=0; i<4; i++) {
			button = new Button();
			button.setTagAsInt(i);
			// Buttons are right-aligned in steps of 38 (33 wide plus a 5 gap): for i from 0 to 3,
			// x is 138, 176, 214 and 252, and the last ends at 285, 15 from the right edge. Tag i
			// picks both the picker in onTouchesEndedContent and the content type i+1 counted in
			// onDrawContent.
			button.setFrame(width()-(4-i)*(33+5)-10.0f, y+5.0f, 33.0f, 33.0f);
			button.setDrawListener(onDrawContent);
			button.setTouchesEndedListener(onTouchesEndedContent);
			addLayer(button);
		}
		
		// Button
		y = height()-30.0f-10.0f-5.0f;
		
		// Submit
		button = new Button();
		button.setFrame(15.0f, y, 50.0f, 30.0f);
		button.setTagAsInt(0);
		button.setDrawListener(onDrawMenu);
		button.setTouchesEndedListener(onTouchesEndedMenu);
		addLayer(button);
		
		// Close
		button = new Button();
		// The close button sits at 300-15-50 = 235, mirroring the 15 margin of the submit button.
		button.setFrame(width()-15.0f-50.0f, y, 50.0f, 30.0f);
		button.setTagAsInt(1);
		button.setDrawListener(onDrawMenu);
		button.setTouchesEndedListener(onTouchesEndedMenu);
		addLayer(button);

        // Replies for codes 902 and 903 reach networkDelegate until onStateChanged unregisters it
        // at state 0.
        Battlenet.addDelegate(networkDelegate, (short) 902, (short) 903);
	}
	
	@Override
    public void onStateChanged() {
		super.onStateChanged();
		
        // When the state becomes 4 and the layer named "BattlenetMenuLayer" reports
        // ladderProcessing, the editor shows a dialog and removes itself instead of staying open.
        if (state() == 4) {
			BattlenetMenuLayer networkMenuLayer = (BattlenetMenuLayer)view().findLayer("BattlenetMenuLayer");
			if (networkMenuLayer != null && networkMenuLayer.ladderProcessing()) {
				view().addLayerAsPopup(new DialogLayer(MenuData.sharedData.messages[278], 1));
		        removeFromParent(true);
			}
        }
        // A removed editor is not shown again, so it stops taking replies.
        else if (state() == 0)
            Battlenet.removeDelegate(networkDelegate);
    }

	@Override
	public void onDraw(Graphics g) {
		CommonInterface.drawOuterBox(g, bounds());
		
		CommonInterface.drawInnerBox(g, 10.0f, 160.0f, width()-2*10.0f, 43.0f);
		
		CommonInterface.drawInnerBox(g, 10.0f, height()-30.0f-10.0f-5.0f-5.0f, width()-2*10.0f, 30.0f+10.0f);
	}
	
	/******************************************************************************************************************
	 * DataSource
	 ******************************************************************************************************************/
	
	@Override
	public boolean multiSelectable() {
		// Pickers may return several items at once.
		return true;
	} 

	@Override
	public void contentsSelected(SelectContentLayer layer, List<Content> contents) {
		// The picker's list replaces the whole selection rather than adding to it, and only
		// Content instances are kept.
		_selectedContents.clear();

		for (Object obj : contents) 
			if (obj instanceof Content)
				_selectedContents.add((Content)obj);

		layer.removeFromParent(true);
	}

	@Override
	public void contentsCancelled(SelectContentLayer layer) {
		layer.removeFromParent(true);
	}

	@Override
	public List<Content> selectedContents() {
		// The live list is returned, not a copy, so a picker sees the current selection.
		return _selectedContents;
	}
			
	/******************************************************************************************************************
	 * NetworkDelegate
	 ******************************************************************************************************************/
	
	private NetworkDelegate networkDelegate = new NetworkDelegate() {
		@Override
		public void receiveWriteArticle(int rtn, int boardId, int articleId) {
			// Any write reply closes the editor, whatever its rtn, board or article id.
			removeFromParent(true);
		}
		
		@Override
		public void receiveModifyArticle(int rtn, int articleId) {
			// Modify replies for other articles are ignored.
			if (articleId == _articleId) {
				removeFromParent(true);
			}
		}
	};

	/******************************************************************************************************************
	 * Layer
	 ******************************************************************************************************************/
	
	private Layer.OnDrawListener onDrawTextInput = new Layer.OnDrawListener() {
		@Override
		public void onDraw(Layer layer, Graphics g) {
			CommonInterface.drawHorizontalImages(g, MenuData.sharedData.images, 145, -5.0f, -5.0f, layer.width()+2*5.0f, layer.height()+2*5.0f);
		}
	};

	private Layer.OnDrawListener onDrawContent = new Layer.OnDrawListener() {
		@Override
		public void onDraw(Layer layer, Graphics g) {
			float alpha = 1.0f;
			// Only a touched button sets a colour, built from alpha 0.5, before the icon is drawn.
			if (layer.touching()) {
				alpha = 0.5f;
				g.setColor(Color.l(alpha));
			}

			int index = layer.tagAsInt();
			Point pt = layer.center();
			// Icons are images 134 to 137, chosen by tag.
			g.drawImage(MenuData.sharedData.images[134+index], pt, 5);
			
			// 선택된 Content 개수를 종류별로 세어 표시
			int[] count = new int[4];
			for(Content cs : _selectedContents) {
				// Content types 1 to 4 map to count slots 0 to 3, matching button tags 0 to 3;
				// other types are not counted.
				switch ( cs._contentType ) { 					
					case 1: count[0]++; break;					
					case 2: count[1]++; break;
					case 3: count[2]++; break;
					case 4: count[3]++; break;
				}				
			}			
			
			// A badge shows the count for this button's type. For example, two selected items of
			// type 2 give count[1] = 2 on button 1, which draws images[121+2-1] = images[122].
			if ( count[index] > 0 ) {
				g.drawImage(MenuData.sharedData.images[121+count[index]-1], 20, 20); 
			}
		}
	};

	private Layer.OnTouchesListener onTouchesEndedContent = new Layer.OnTouchesListener() {
		@Override
		public void onTouches(Layer layer) {
			SelectContentLayer selectLayer;
			
			// A tag outside 0 to 3 returns before the sound plays, so no picker opens.
			switch (layer.tagAsInt()) {
			case 0:
				selectLayer = new SelectPictureLayer(WriteArticleLayer.this);
				break;
				
			case 1:
				selectLayer = new SelectReplayLayer(WriteArticleLayer.this);
				break;
				
			case 2:
				selectLayer = new SelectOwnedMapLayer(WriteArticleLayer.this);
				break;
				
			case 3:
				selectLayer = new SelectOwnedCampaignLayer(WriteArticleLayer.this);
				break;
				
			default:
				return;
			}
			
			Sound.sharedSound.playEffect(2, 1.0f);
			
			// The picker opens as a popup with this layer as its delegate, so contentsSelected and
			// contentsCancelled come back here and remove it.
			layer.view().addLayerAsPopup(selectLayer);
		}
	};
	
	private Layer.OnDrawListener onDrawMenu = new Layer.OnDrawListener() {
		@Override
		public void onDraw(Layer layer, Graphics g) {
			Point pt = layer.center();
			int index;
			
			switch (layer.tagAsInt()) {
			case 0:
				index = 16;
				// The submit button uses image 16 when idle and 17 while touched; the close button
				// uses 15 and 15+2 = 17.
				if (layer.touching()) index++;
				g.drawImage(BaseData.sharedData.images[index], pt, 5);
				
				g.setColor(Color.Black);
				g.drawString(MenuData.sharedData.messages[2], pt, 5);
				break;
				
			case 1:
				index = 15;
				if (layer.touching()) index += 2;
				g.drawImage(BaseData.sharedData.images[index], pt, 5);
				
				g.setColor(Color.Black);
				g.drawString(BaseData.sharedData.messages[10], pt, 5);
				break;
			}
		}
	};

	private Layer.OnTouchesListener onTouchesEndedMenu = new Layer.OnTouchesListener() {
		@Override
		public void onTouches(Layer layer) {
			Sound.sharedSound.playEffect(2, 1.0f);
			
			String msg = _msgTextView.text();
			
			switch (layer.tagAsInt()) {
			case 0:
				// Empty text sends nothing. The length is checked without trimming, so text made
				// only of spaces is still sent. The editor stays open until the server reply
				// arrives.
				if (msg.length() > 0) {					
					if (_articleId > 0) 
						Battlenet.requestModifyArticle(_articleId, msg, _selectedContents);
					else
						Battlenet.requestWriteArticle(_boardId, msg, _selectedContents);
				} 
				break;
				
			case 1:
				removeFromParent(true);
				break;
			}
		}
	};
}
