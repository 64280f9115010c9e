/*
 * Base for list pickers of one content type, where getContentType names the type a subclass shows.
 * Picks made in this layer collect in _selectedContents; in multi-select mode they are combined
 * with the delegate's existing picks by mergeContents, which drops the delegate's entries of this
 * layer's type, and the total is capped at five. In single-select mode a second touch on the same
 * content confirms it. removeSelection asks for confirmation, then the dialog listener sends a
 * delete request through Battlenet, and the network delegate registered for message 305
 * re-requests that content type on success or shows an error dialog.
 */
package com.zalrivio.android.client.Interface.Board;

import com.zalrivio.android.client.Content.Content;
import com.zalrivio.android.client.Data.BaseData;
import com.zalrivio.android.client.Data.MenuData;
import com.zalrivio.android.client.Interface.Common.CommonInterface;
import com.zalrivio.android.client.Interface.Common.DialogLayer;
import com.zalrivio.android.client.Network.Battlenet;
import com.zalrivio.android.client.Network.NetworkDelegate;
import com.zalrivio.android.client.Sound.Sound;
import com.zalrivio.android.igame.graphics.Graphics;
import com.zalrivio.android.igame.layer.Button;
import com.zalrivio.android.igame.layer.Layer;
import com.zalrivio.android.igame.layer.ListBox;
import com.zalrivio.android.igame.types.Color;
import com.zalrivio.android.igame.types.Point;
import com.zalrivio.android.igame.types.Rect;
import com.zalrivio.android.igame.view.EAGLView;

import java.util.ArrayList;
import java.util.List;

public abstract class SelectContentLayer extends Layer {
	Delegate _delegate;
	ListBox _listBox;
	/**
	 * Contents picked in this layer, in pick order; drawTagNumber uses each index as the badge
	 * number.
	 */
	List<Content> _selectedContents;
	
	private Layer.OnDrawListener onDrawMenu =
		new Layer.OnDrawListener() {
			public void onDraw(Layer parent, Graphics g) {
				Point center = parent.center();
				switch(parent.tagAsInt()) {
				case 0:
					g.drawImage(BaseData.sharedData.images[15+(parent.touching()?2:0)],center,5);
					g.setColor(Color.Black);
					g.drawString(BaseData.sharedData.messages[10],center,5);
					break;
					
				case 1:
					g.drawImage(BaseData.sharedData.images[16+(parent.touching()?1:0)],center,5);
					g.setColor(Color.Black);
					g.drawString(MenuData.sharedData.messages[43],center,5);
					break;
				}
			}
		};
	
	private Layer.OnTouchesListener onTouchesEndedMenu =
		new Layer.OnTouchesListener() {
			public void onTouches(Layer parent) {
				Sound.sharedSound.playEffect(2,1);
				switch (parent.tagAsInt()) {
				case 0:
					// The delegate is dereferenced without a null check, so the constructor's
					// argument must be non-null.
					_delegate.contentsCancelled(SelectContentLayer.this);
					break;
					
				case 1:
					// Tag 1 exists only in multi-select mode, and confirms the delegate's picks
					// from other types plus this layer's picks.
					_delegate.contentsSelected(SelectContentLayer.this,mergeContents(_delegate.selectedContents(),_selectedContents));
					break;
				}
				refresh();
			}
		};
	
	private NetworkDelegate networkDelegate = 
		new NetworkDelegate() {
			public void receiveDeleteContents(int rtn, int contentType) {
				if (rtn==0) {
					// rtn 0 means the delete succeeded here, so the same content type is fetched
					// again to refresh the list.
					Battlenet.requestContents(contentType);
				} else {
					EAGLView view = SelectContentLayer.this.view();
					// The error popup is skipped if the layer is no longer attached to a view.
					if (view != null)
						view.addLayerAsPopup(new DialogLayer(MenuData.sharedData.messages[114],1));
				}
			}
		};
	
	private DialogLayer.OnSelectListener onSelectDialogDeleteContents =
		new DialogLayer.OnSelectListener() {
			public void onSelect(DialogLayer layer) {
				// Selection 0 confirms; the dialog's tag carries the content type set in
				// removeSelection.
				if (layer.selection() == 0) {
					int contentType = layer.tagAsInt();
					List<Content> cancelContents = new ArrayList<Content>(5);
					// a content type of -1 matches every content
					for (Content c : _selectedContents) {
						// Matching is repeated at confirm time against the current
						// _selectedContents, not the count shown in the dialog.
						if (c._contentType == contentType || contentType == -1) {
							cancelContents.add(c);
						}
					}
					if (cancelContents.size() > 0) {
						Battlenet.requestDeleteContents(cancelContents,contentType);
					}
					layer.removeFromParent(true);
				} else {
					layer.removeFromParent(true);
				}
			}
		};
		
	public SelectContentLayer(Delegate delegate) {
		setFrame(90,0,300,320);
		setTransition(160);
		setTransitionDuration(0.25f);
		
		_delegate = delegate;
		_selectedContents = new ArrayList<Content>();
		
		_listBox = new ListBox();
		// For the 300 by 320 frame this gives a 270 by 233 list at 15,25.
		_listBox.setFrame(15,25,width()-15-15,height()-25-25-33-4);
		_listBox.setScrollColor(Color.a(0.5f));
		addLayer(_listBox);
		
		Layer layer = new Button();
		layer.setTagAsInt(0);
		layer.setFrame(width()-50-5,height()-30-5,50,30);
		layer.setDrawListener(onDrawMenu);
		layer.setTouchesEndedListener(onTouchesEndedMenu);
		addLayer(layer);
		
		// Only multi-select pickers get an OK button; single-select confirms by touching a row
		// twice.
		if (_delegate.multiSelectable()) {
			layer = new Button();
			layer.setTagAsInt(1);
			layer.setFrame(width()-50-10-50-5,height()-30-5,50,30);
			layer.setDrawListener(onDrawMenu);
			layer.setTouchesEndedListener(onTouchesEndedMenu);
			addLayer(layer);
		}
		
		// Registers for message 305 so delete replies arrive at networkDelegate.
		Battlenet.addDelegate(networkDelegate,(short)305);
	}
	
	public void onDraw(Graphics g) {
		CommonInterface.drawOuterBox(g,bounds());
		CommonInterface.drawScrollBoxV(g,10,_listBox.y()-10,_listBox.width()+10,_listBox.height()+20,_listBox.scrollDirection());
	}
	
	protected void removeSelection(int contentType) {
		// Counts selected contents of the given type, or all of them for -1, only to decide
		// whether to ask and to fill the dialog text.
		int cancelNumberOfContents = 0;
		for (Content c : _selectedContents) {
			if (c._contentType == contentType || contentType == -1) {
				cancelNumberOfContents++;
			}
		}
		
		if (cancelNumberOfContents > 0) {
			DialogLayer dialogLayer = new DialogLayer(String.format(MenuData.sharedData.messages[113],cancelNumberOfContents),2);
			dialogLayer.setTagAsInt(contentType);
			dialogLayer.setSelectListener(onSelectDialogDeleteContents);
			view().addLayerAsPopup(dialogLayer);
		}
	}
	
	/**
	 * Joins the delegate's picks with this layer's, leaving out the delegate's entries of this
	 * layer's type so this layer's picks replace them. Duplicates are dropped by contains, that is
	 * by equals. Example: list1 [A type 1, B type 2], getContentType 2, list2 [C] gives [A, C].
	 */
	private List<Content> mergeContents(List<Content> list1, List<Content> list2) {
		List<Content> mergedList = new ArrayList<Content>();
		
		if (list1 != null) {
			for (Content c : list1) {
				if (!mergedList.contains(c) && getContentType() != c._contentType) mergedList.add(c);
			}
		}
		
		if (list2 != null) {
			for (Content c : list2) {
				if (!mergedList.contains(c)) mergedList.add(c);
			}
		}
		
		return mergedList;
	}
	
	protected void addSelectedContent(Content content) {
		if (_delegate.multiSelectable()) {
			if (!_selectedContents.contains(content)) {
				// The cap applies to the merged total: at exactly five, a new pick shows a notice
				// naming the limit and is not added.
				if (mergeContents(_delegate.selectedContents(),_selectedContents).size() == 5) {
					view().addLayerAsPopup(
							new DialogLayer(
									String.format(MenuData.sharedData.messages[159],5),
									1));
				} else {
					_selectedContents.add(content);
				}
			} else {
				// Touching a content that is already picked unpicks it.
				_selectedContents.remove(content);
			}
		} else if (content == null) {
			// A null content clears the pick and reports an empty list at once.
			_selectedContents.clear();
			_delegate.contentsSelected(this, _selectedContents);
		} else if (_selectedContents.size() == 0) {
			_selectedContents.add(content);
		} else if (_selectedContents.size() == 1 && content == _selectedContents.get(0)) {
			_delegate.contentsSelected(this, _selectedContents);
		} else {
			// Touching a different content replaces the single pick.
			_selectedContents.clear();
			_selectedContents.add(content);
		}
	}
	
	protected void drawTagNumber(Graphics g, Content content, Rect rect) {
		if (content == null || !_delegate.multiSelectable()) return;
		
		g.setColor(Color.White);
		for (int i=0; i < _selectedContents.size(); i++) {
			if (content.equals(_selectedContents.get(i))) {
				// Badge image 121+i marks the content's position; with at most five picks this
				// uses images 121 to 125, drawn at the rect's width and height.
				g.drawImage(MenuData.sharedData.images[121+i],rect.width,rect.height,10);
			}
		}
	}
	
	/**
	 * The content type this picker shows; mergeContents uses it to decide which delegate picks
	 * this layer replaces.
	 */
	protected abstract int getContentType();
	
	public interface Delegate {
		boolean multiSelectable();
		List<Content> selectedContents();
		void contentsSelected(SelectContentLayer layer, List<Content> contents);
		void contentsCancelled(SelectContentLayer layer);
	}
}
