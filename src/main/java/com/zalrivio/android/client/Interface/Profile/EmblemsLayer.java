/*
 * Manages one account's emblems as a fixed row of five equipped slots above a scrolling grid of
 * owned emblems. Each visible item carries an EmblemSlot as its tag, while _equippedEmblems is a
 * separate five-entry model that taps edit and send to the server in full. Emblems are requested
 * when the layer reaches state 2, after every change reply, and when a shop opened from here
 * reaches state 1; receiveEmblems then rebuilds both lists. Taps edit emblems only when the
 * account is Battlenet.accountId(); any other tap requests shop items and opens a mini shop with
 * them.
 */
package com.zalrivio.android.client.Interface.Profile;

import com.zalrivio.android.client.Content.Content;
import com.zalrivio.android.client.Data.MenuData;
import com.zalrivio.android.client.Interface.Common.CommonInterface;
import com.zalrivio.android.client.Interface.Common.DialogLayer;
import com.zalrivio.android.client.Interface.Shop.MiniShopLayer;
import com.zalrivio.android.client.Network.Battlenet;
import com.zalrivio.android.client.Network.NetworkDelegate;
import com.zalrivio.android.client.Profile.EmblemSlot;
import com.zalrivio.android.client.Shop.ShopProduct;
import com.zalrivio.android.igame.graphics.Graphics;
import com.zalrivio.android.igame.image.Image;
import com.zalrivio.android.igame.layer.Layer;
import com.zalrivio.android.igame.layer.ListBox;
import com.zalrivio.android.igame.types.Rect;
import com.zalrivio.android.igame.view.EAGLView;

import java.util.ArrayList;
import java.util.List;

import junit.framework.Assert;

public class EmblemsLayer extends Layer {
	private OnDrawListener onDrawEquipListBox = new OnDrawListener() {
		public void onDraw(Layer layer, Graphics g) {
			// Both list backgrounds extend 15 pixels past the list on the left and right and 3
			// pixels above and below it.
			CommonInterface.drawInnerBox(g, -15.0f, -3.0f, layer.width() + 30.0f, layer.height() + 6.0f);
		}
	};
	
	private OnDrawListener onDrawOwnListBox = new OnDrawListener() {
		public void onDraw(Layer layer, Graphics g) {
			CommonInterface.drawScrollBoxV(g, -15.0f, -3.0f, layer.width() + 30.0f, layer.height() + 6.0f, 
					_ownnedListBox.scrollDirection());
		}
	};
	
	private OnDrawListener onDrawEquippedEmblem = new OnDrawListener() {
		public void onDraw(Layer layer, Graphics g) {
			EmblemSlot emblem = (EmblemSlot)layer.tag();
			if (emblem != null) {
				Image thumbnail = Content.thumbnail(emblem._contentId);
				// A missing thumbnail falls back to image 117, the same image drawn for an empty
				// slot.
				if (thumbnail == null)
					thumbnail = MenuData.sharedData.images[117];
				
				g.drawImage(thumbnail, layer.bounds());
			} else {
				g.drawImage(MenuData.sharedData.images[117], layer.bounds());
			}
		}
	};
	
	private OnTouchesListener onTouchesEndedEquippedEmblem = new OnTouchesListener() {
		public void onTouches(Layer layer) {
			if (_isHost == true) {
				EmblemSlot emblem = (EmblemSlot)layer.tag();
				// A tagged slot is unequipped. An empty slot, like any tap on another account's
				// emblems, requests shop items with code 20 instead.
				if (emblem != null) {
					// unequip: drop the emblem and append an empty slot
					int slot = indexOfEmblemSlot(emblem);
					// Example: with [A, B, C, D, E] equipped, tapping B finds index 1 and yields
					// [A, C, D, E, empty]. The loop then rewrites each _slot to its new position
					// before the whole list is sent. The row's tags stay unchanged until
					// receiveEmblems resets them.
					_equippedEmblems.remove(slot);
					_equippedEmblems.add(new EmblemSlot(0, 0, 0));
					
					for (int i = 0; i < _equippedEmblems.size(); i++) {
						EmblemSlot s = _equippedEmblems.get(i);
						s._slot = i;
					}
					
					Battlenet.requestChangeEmblem(_equippedEmblems);
				} else {
					Battlenet.requestItems(20, false);
				}
			} else {
				Battlenet.requestItems(20, false);
			}
		}
	};
	
	private OnDrawListener onDrawOwnnedEmblem = new OnDrawListener() {
		public void onDraw(Layer layer, Graphics g) {
			EmblemSlot emblem = (EmblemSlot)layer.tag();
			if (emblem != null) {
				Image thumbnail = Content.thumbnail(emblem._contentId);
				if (thumbnail == null)
					thumbnail = MenuData.sharedData.images[117];
				
				g.drawImage(thumbnail, layer.bounds());
				
				// mark emblems that are currently equipped
				if (emblem._slot >= 0)
					g.drawImage(MenuData.sharedData.images[127], layer.width() - 1.0f, layer.height() - 1.0f, 10);
			} else {
				g.drawImage(MenuData.sharedData.images[117], layer.bounds());
			}
		}
	};
	
	private OnTouchesListener onTouchesEndedOwnnedEmblem = new OnTouchesListener() {
		public void onTouches(Layer layer) {
			if (_isHost == true) {
				EmblemSlot emblem = (EmblemSlot)layer.tag();

				// equip at the front, pushing out the last one when all slots are used
				if (_equippedEmblems.size() == 5)
					_equippedEmblems.remove(_equippedEmblems.size() - 1);
				// The model holds five entries from the constructor onward, and unequip and the
				// reset in receiveEmblems keep that count, so equipping X turns [A, B, C, D, E]
				// into [X, A, B, C, D]. The 0 passed as slot is overwritten by the renumbering.
				_equippedEmblems.add(0, new EmblemSlot(0, emblem._itemId, emblem._contentId));
				
				for (int i = 0; i < _equippedEmblems.size(); i++) {
					EmblemSlot s = _equippedEmblems.get(i);
					s._slot = i;
				}
				
				Battlenet.requestChangeEmblem(_equippedEmblems);
			} else {
				Battlenet.requestItems(20, false);
			}
		}
	};
	
	private OnStateChangedListener onStateChangedMiniShop = new OnStateChangedListener() {
		public void onStateChanged(Layer layer) {
			if (layer.state() == 1)
				refreshEmblems();
		}
	};
	
	int _accountId;
	boolean _isHost;
	
	/**
	 * Five-entry model in slot order. It is the list passed to requestChangeEmblem.
	 */
	List<EmblemSlot> _equippedEmblems;
	ListBox _equippedListBox;
	
	ListBox _ownnedListBox;
	
	private NetworkDelegate networkDelegate = new NetworkDelegate() {
		public void receiveEmblems(int accountId, EmblemSlot[] ownnedEmblems, EmblemSlot[] equippedEmblems) {
			// Replies for other accounts are ignored, and nothing is rebuilt while the layer has
			// no view.
			if (_accountId == accountId) {
				EAGLView view = view();
				if (view != null) {
					// Everything is cleared first: equipped tags are set to null, model entries
					// are zeroed and the owned grid is emptied. Slots absent from the reply
					// therefore show the placeholder.
					for (Layer item : _equippedListBox.layers())
						item.setTag(null);
					
					for (EmblemSlot emblem : _equippedEmblems) {
						emblem._slot = 0;
						emblem._itemId = 0;
						emblem._contentId = 0;
					}
					
					_ownnedListBox.clearLayers(true);
					
					if (equippedEmblems != null) {
						for (EmblemSlot emblem : equippedEmblems) {
							assert (emblem._slot >= 0 && emblem._slot < 5);
							// Each server emblem goes to the item and model entry at its own
							// _slot. A slot outside 0 to 4 makes get() throw.
							_equippedListBox.layers().get(emblem._slot).setTag(emblem);
							
							EmblemSlot e = _equippedEmblems.get(emblem._slot);
							e._slot = emblem._slot;
							e._itemId = emblem._itemId;
							e._contentId = emblem._contentId;
						}
					}
					
					// Renumbering restores each entry's _slot, including entries the reply left at
					// zero.
					for (int i = 0; i < _equippedEmblems.size(); i++) {
						EmblemSlot e = _equippedEmblems.get(i);
						e._slot = i;
					}
					
					if (ownnedEmblems != null) {	
						for (EmblemSlot emblem : ownnedEmblems) {
							Layer item = new Layer();
							item.setTag(emblem);
							item.setFrame(0.0f, 0.0f, 32.0f, 32.0f);
							item.setDrawListener(onDrawOwnnedEmblem);
							item.setTouchesEndedListener(onTouchesEndedOwnnedEmblem);
							_ownnedListBox.addLayer(item);
							
							// An owned emblem whose itemId matches an equipped one takes that
							// _slot, which the grid's draw listener reads.
							if (equippedEmblems != null) {
								for (EmblemSlot e : equippedEmblems)
									if (e._itemId == emblem._itemId)
										emblem._slot = e._slot;
							}
						}
					}
				}
			}
		}
		
		public void receiveItems(int code, int rtn, Object[] items) {
			// Code 20 matches the requestItems calls made by the tap handlers. The reply is acted
			// on only while this layer's state is at least 2, and a shop opens only for result 2
			// with a non-null array.
			if (code == 20 &&
					state() >= 2) {
				if (rtn == 2) {
					EAGLView view = view();
					if (view != null && items != null) {
						Assert.assertNotNull(items);
						MiniShopLayer shop = new MiniShopLayer((ShopProduct[])items);
						shop.setStateChangedListener(onStateChangedMiniShop);
						view.addLayer(shop);
					}
				}
			}
		}
		
		public void receiveChangeEmblem(int rtn) {
			// Success reloads from the server; any other result also reloads and shows message 100 in a dialog.
			if (_isHost) {
				if (rtn == 0) {
					refreshEmblems();
				} else {
					refreshEmblems();
					EAGLView view = view();
					if (view != null)
						view.addLayer(new DialogLayer(MenuData.sharedData.messages[100], 1));
				}
			}
		}
	};
	
	public EmblemsLayer(Rect frame, int accountId) {
		setFrame(frame);
		setTransition(32);
		
		_accountId = accountId;
		_isHost = accountId == Battlenet.accountId();
		
		_equippedEmblems = new ArrayList<EmblemSlot>(5);
		for (int i = 0; i < 5; i++)
			_equippedEmblems.add(new EmblemSlot(i, 0, 0));
		
		_equippedListBox = new ListBox();
		_equippedListBox.setFrame(40.0f, 15.0f, width() - 80.0f, 32.0f);
		_equippedListBox.setDrawListener(onDrawEquipListBox);
		_equippedListBox.setLayout(1);
		
		// The gap spreads five 32-pixel items evenly across the row: a 320-pixel list gives (320 -
		// 160) / 4 = 40. The owned grid uses the same gap.
		float padding = (_equippedListBox.width() - 32.0f * 5.0f) / 4.0f;
		_equippedListBox.setPadding(padding);
		
		for (int i = 0; i < 5; i++) {
			Layer item = new Layer();
			item.setFrame(0.0f, 0.0f, 32.0f, 32.0f);
			item.setDrawListener(onDrawEquippedEmblem);
			item.setTouchesEndedListener(onTouchesEndedEquippedEmblem);	
			_equippedListBox.addLayer(item);
		}
		
		addLayer(_equippedListBox);
		
		// The owned grid starts 20 pixels below the equipped row and ends 20 pixels above the
		// layer's bottom.
		float y = _equippedListBox.y() + _equippedListBox.height() + 20.0f;
		_ownnedListBox = new ListBox();
		_ownnedListBox.setFrame(40.0f, y, width() - 80.0f, height() - y - 20.0f);
		_ownnedListBox.setDrawListener(onDrawOwnListBox);
		_ownnedListBox.setLayout(3);
		_ownnedListBox.setPadding(padding);
		addLayer(_ownnedListBox);
		
		// No request is sent here, because the first load waits for onStateChanged to see state 2.
		Battlenet.addDelegate(networkDelegate, (short) 807, (short) 1400, (short) 803);
	}
	
	private void refreshEmblems() {
		Battlenet.requestEmblems(_accountId);
	}

	@Override
	public void onStateChanged() {
		if (state() == 2)
			refreshEmblems();
	}

	private int indexOfEmblemSlot(EmblemSlot slot) {
		// Items are matched to the tag by reference, not by value. Because receiveEmblems places
		// items by _slot, the index found is the slot position; -1 means no item holds it.
		for (int i = 0; i < _equippedListBox.layers().size(); i++) {
			Layer item = _equippedListBox.layers().get(i);
			if (item.tag() == slot)
				return i;
		}
		return -1;
	}
}
