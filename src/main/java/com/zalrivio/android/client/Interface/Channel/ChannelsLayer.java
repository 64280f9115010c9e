/*
 * Shows a two-panel channel page: the left box lists channels received from the server, and the
 * right box creates a channel with an optional password of up to four characters. The constructor
 * builds both boxes, registers a network delegate for three message codes and requests the channel
 * list and the create permission. Both boxes are attached only when the page reaches state 2. The
 * permission reply is stored in shared fields that decide what the create button does: create the
 * channel, open an inventory, open a mini shop, or show a reason dialog. Tapping a channel row
 * moves the user there, asking for the password first when the channel is locked.
 */
package com.zalrivio.android.client.Interface.Channel;

import android.util.Log;

import com.zalrivio.android.client.Channel.Channel;
import com.zalrivio.android.client.Data.BaseData;
import com.zalrivio.android.client.Data.MenuData;
import com.zalrivio.android.client.Interface.Battlenet.TabPageLayer;
import com.zalrivio.android.client.Interface.Common.CommonInterface;
import com.zalrivio.android.client.Interface.Common.DialogLayer;
import com.zalrivio.android.client.Interface.Common.InputTextLayer;
import com.zalrivio.android.client.Interface.Shop.InventoryLayer;
import com.zalrivio.android.client.Interface.Shop.MiniShopLayer;
import com.zalrivio.android.client.Network.Battlenet;
import com.zalrivio.android.client.Network.NetworkDelegate;
import com.zalrivio.android.client.Shop.ProductItem;
import com.zalrivio.android.client.Shop.ShopProduct;
import com.zalrivio.android.client.Sound.Sound;
import com.zalrivio.android.igame.graphics.Graphics;
import com.zalrivio.android.igame.layer.Button;
import com.zalrivio.android.igame.layer.Layer;
import com.zalrivio.android.igame.layer.ListBox;
import com.zalrivio.android.igame.layer.TextField;
import com.zalrivio.android.igame.types.Color;
import com.zalrivio.android.igame.types.Point;
import com.zalrivio.android.igame.view.EAGLView;
import com.zalrivio.android.igame.view.IEngine;

import junit.framework.Assert;

public class ChannelsLayer extends TabPageLayer implements InventoryLayer.Delegate,
															InputTextLayer.Delegate,
															TextField.Delegate
{
	/**
	 * Id of the channel the user is in, used to preselect its row and to refuse a move into the
	 * same channel.
	 */
	int _currentChannelId;
	
	Layer _channelsBox;
	ListBox _listBox;
	
	Layer _configBox;
	TextField _nameTextField;
	TextField _passwordTextField;
	
	/**
	 * The four permission fields are set together by receiveChannelPermission; _permission picks
	 * the button branch and _items holds ProductItem[] for 1 or ShopProduct[] for 2.
	 */
	int _permission;
	String _reason;
	String _remaindt;
	Object[] _items;
	
	/**
	 * Lock choice set by the two lock options; it enables the password field and is cleared by the
	 * button when the password is empty.
	 */
	boolean _locked;
	
	private static final int MAX_NAME_LENGTH = 16;
	
	public ChannelsLayer(int channelId)
	{
		super();
		
		_currentChannelId = channelId;
		
		_channelsBox = new Layer();
		// Each box is half the width minus 5, leaving a 10-unit gap; with a width of 480 the
		// channel box spans 0 to 235 and the config box starts at 245.
		_channelsBox.setFrame(0.0f, 2.0f, width() / 2.0f - 5.0f, height() - 4.0f);
		_channelsBox.setTransition(2);
		_channelsBox.setTransitionDuration(0.25f);
		_channelsBox.setDrawListener(onDrawChannels);
		
		_listBox = new ListBox();
		// The list is inset 15 on each side and 45 from the top, leaving 25 below it for the
		// scroll frame drawn by onDrawChannels.
		_listBox.setFrame(15.0f, 45.0f, _channelsBox.width() - 30.0f, _channelsBox.height() - 45.0f - 25.0f);
		_listBox.setPadding(2.0f);
		_channelsBox.addLayer(_listBox);
		
		_configBox = new Layer();
		_configBox.setFrame(width() / 2.0f + 5.0f, 2.0f, width() / 2.0f - 5.0f, height() - 4.0f);
		_configBox.setTransition(1);
		_configBox.setTransitionDuration(0.2f);
		_configBox.setDrawListener(onDrawConfig);
		
		_nameTextField = new TextField();
		_nameTextField.setFrame(20.0f, 50.0f, _configBox.width() - 40.0f, 22.0f);
		_nameTextField.setTextAlignment(17);
		_nameTextField.setReturnKeyType(6);
		_nameTextField.setPlaceholder(MenuData.sharedData.messages[134]);
		_nameTextField.setAutoClose(true);
		_nameTextField.setDelegate(this);
		_nameTextField.setMaxCharacters(MAX_NAME_LENGTH);
		_configBox.addLayer(_nameTextField);
		
		Layer openLockLayer = new Layer();
		// Tag 0 is the open option and tag 1 the closed one; onDrawLock and onTouchesBeganLock
		// read the tag to tell them apart.
		openLockLayer.setTagAsInt(0);
		// Both 60-wide options sit 40 either side of centre, so their x values are width/2 - 70
		// and width/2 + 10.
		openLockLayer.setFrame(_configBox.width() / 2.0f - 40.0f - 30.0f, 85.0f, 60.0f, 18.0f);
		openLockLayer.setDrawListener(onDrawLock);
		openLockLayer.setTouchesBeganListener(onTouchesBeganLock);
		_configBox.addLayer(openLockLayer);
		
		Layer closedLockLayer = new Layer();
		closedLockLayer.setTagAsInt(1);
		closedLockLayer.setFrame(_configBox.width() / 2.0f + 40.0f - 30.0f, 85.0f, 60.0f, 18.0f);
		closedLockLayer.setDrawListener(onDrawLock);
		closedLockLayer.setTouchesBeganListener(onTouchesBeganLock);
		_configBox.addLayer(closedLockLayer);
		
		_passwordTextField = new TextField();
		_passwordTextField.setFrame(100.0f, 115.0f, _configBox.width() - 100.0f - 20.0f, 22.0f);
		_passwordTextField.setTextAlignment(17);
		_passwordTextField.setReturnKeyType(6);
		_passwordTextField.setPlaceholder(MenuData.sharedData.messages[73]);
		_passwordTextField.setAutoClose(true);
		_passwordTextField.setDelegate(this);
		// Four characters, the same limit the join prompt uses for locked channels.
		_passwordTextField.setMaxCharacters(4);
		// Stays disabled until the closed-lock option is touched.
		_passwordTextField.setEnabled(false);
		_configBox.addLayer(_passwordTextField);
		
		Button button = new Button();
		// Centred horizontally, with its bottom 20 units above the box's bottom edge.
		button.setFrame((_configBox.width() -  90.0f) / 2.0f, _configBox.height() - 33.0f - 10.0f - 10.0f, 90.0f, 33.0f);
		button.setDrawListener(onDrawButton);
		button.setTouchesEndedListener(onTouchesEndedButton);
		_configBox.addLayer(button);
		
		Battlenet.addDelegate(networkDelegate,
						 (short) 500,
						 (short) 1401,
						 (short) 1400);
		
		// Both replies arrive later through networkDelegate; the permission request passes 0 here,
		// whereas consumeItemSelected passes a chosen item's id.
		Battlenet.requestChannels();
		Battlenet.requestChannelPermission(0);
	}
	
	/**
	 * State 2 attaches both boxes and state 1 detaches them; any other state leaves them as they
	 * are.
	 */
	public void onStateChanged()
	{
		if (state() == 2) {
			addLayer(_channelsBox);
			addLayer(_configBox);
		} else if (state() == 1) {
			_channelsBox.removeFromParent(true);
			_configBox.removeFromParent(true);
		}
	}
	
	public void onDraw(Graphics g)
	{
		g.setColor(Color.f(0.0f, 0.0f, 0.0f, 0.5f));
		g.drawRect(bounds(), true);
	}
	
	public void keyboardDidShow()
	{
	
	}
	
	public void keyboardDidHide()
	{

	}
	
	/**
	 * After return on the name field, focus moves to the password field only while it is enabled.
	 */
	public void done(TextField textField)
	{
		textField.resignFirstResponder();
		if (textField == _nameTextField && _passwordTextField.enabled()) {
			_passwordTextField.becomeFirstResponder();
		}
	}
	
	public void backPressed(TextField textField)
	{
		IEngine.backPressed();
	}
	
	public void changed(TextField textField)
	{
		
	}
	
	/**
	 * Only an item with code 13 re-requests permission with its id; the answer comes back through
	 * receiveChannelPermission.
	 */
	public void consumeItemSelected(InventoryLayer layer, ProductItem item)
	{
		if (item._code == 13) {
			Battlenet.requestChannelPermission(item._itemId);
		}
	}
	
	public void consumeItemCancelled(InventoryLayer layer)
	{
		
	}
	
	/**
	 * The channel comes from the prompt's tag; a match moves there and closes this page, while a
	 * mismatch adds an error dialog.
	 */
	public void inputTextReturn(InputTextLayer layer, String text)
	{
		Channel channel = (Channel) layer.tag();
		if (text.equals(channel._password)) {
			Battlenet.requestMoveChannel(channel._channelId);
			removeFromParent(true);
		} else {
			layer.view().addLayerAsPopup(new DialogLayer(MenuData.sharedData.messages[78], 1));
		}
	}
	
	public void inputTextCancelled(InputTextLayer layer)
	{
		// Clearing the selection stops the tapped row from drawing as selected.
		_listBox.setSelectedItem(null);
	}
	
	private OnDrawListener onDrawChannels = new OnDrawListener() {
		public void onDraw(Layer caller, Graphics g)
		{
			CommonInterface.drawTitleDialog(g, caller.bounds(), MenuData.sharedData.messages[74]);
			CommonInterface.drawScrollBoxV(g, _listBox.x() - 5.0f, _listBox.y() - 10.0f, _listBox.width() + 10.0f, _listBox.height() + 20.0f, _listBox.scrollDirection());
		}
	};
	
	/**
	 * A row counts as selected while touched or while it is the list's selected item; a lock icon
	 * pushes the name 14 units right, and the counts are drawn on the right, for example "(3/10)".
	 */
	private OnDrawListener onDrawChannel = new OnDrawListener() {
		public void onDraw(Layer caller, Graphics g)
		{
			boolean selected = caller.touching() || _listBox.selectedItem() == caller;
			CommonInterface.drawItemBox(g, caller.bounds(), selected);
			
			Channel channel = (Channel) caller.tag();
			
			g.setColor(Color.White);
			
			float x = 4.0f;
			if (channel.isLocked()) {
				g.drawImage(MenuData.sharedData.images[59], x, 4.0f);
				x += 14.0f;
			}
			g.setColor(selected ? Color.Black : Color.White);
			g.drawTruncateString(channel._name, x, 3.0f, caller.width() - x - 4.0f);
			g.drawString(String.format("(%d/%d)", channel._currentUserCount, channel._maxUserCount), caller.width() - 4.0f, 18.0f, 2);
		}
	};
	
	private OnTouchesListener onTouchesEndedChannel = new OnTouchesListener() {
		public void onTouches(Layer caller)
		{
			// Acts only when the list reports that this touch did not change the selection.
			if (!_listBox.selectionChanged()) {
				Channel channel = (Channel) caller.tag();
				if (channel._channelId == _currentChannelId) {
					caller.view().addLayerAsPopup(new DialogLayer(MenuData.sharedData.messages[77], 1));
				} else {
					if (channel.isLocked()) {
						InputTextLayer itlayer = new InputTextLayer(ChannelsLayer.this, MenuData.sharedData.messages[73]);
						itlayer.setTag(channel);
						itlayer.setMaxLength(4);
						caller.view().addLayerAsPopup(itlayer);
					} else {
						Battlenet.requestMoveChannel(channel._channelId);
						removeFromParent(true);
					}
				}
			}
		}
	};
	
	private OnDrawListener onDrawConfig = new OnDrawListener() {
		public void onDraw(Layer caller, Graphics g)
		{
			CommonInterface.drawTitleDialog(g, caller.bounds(), MenuData.sharedData.messages[75]);
			CommonInterface.drawInnerBox(g, 10.0f, 25.0f, caller.width() - 20.0f, caller.height() - 25.0f - 10.0f);
			
			g.setColor(Color.White);
			CommonInterface.drawTextField(g, _nameTextField.frame());
			
			// The password frame is drawn dark grey while the channel is set to open.
			g.setColor(_locked ? Color.White : Color.DarkGrey);
			CommonInterface.drawTextField(g, _passwordTextField.frame());
			
			g.setColor(Color.Black);
			g.drawString(MenuData.sharedData.messages[76], caller.width() / 2.0f, 30.0f, 1);
			
			g.drawString(MenuData.sharedData.messages[73], 90.0f, 126.0f, 6);
			
			// The remaining-time line appears only for permission 0 with a non-null _remaindt.
			if (_permission == 0 && _remaindt != null) {
				g.setColor(Color.White);
				g.drawFormatString(String.format(MenuData.sharedData.messages[105], _remaindt), 20.0f, 146.0f, caller.width() - 40.0f, 20.0f);
			}
		}
	};
	
	private OnDrawListener onDrawLock = new OnDrawListener() {
		public void onDraw(Layer caller, Graphics g)
		{
			// The label index is 131 plus the tag, so the open option uses 131 and the closed
			// option 132.
			g.drawString(MenuData.sharedData.messages[131 + caller.tagAsInt()], caller.width() - 18.0f - 2.0f, caller.height() / 2.0f, 6);
			// the option matching the current lock state is drawn as checked
			if ((caller.tagAsInt() > 0) == _locked) {
				// The checked look stacks two images, and the unchecked look draws one.
				g.drawImage(MenuData.sharedData.images[36], caller.width() - 9.0f, caller.height() / 2.0f, 5);
				g.drawImage(MenuData.sharedData.images[37], caller.width() - 9.0f, caller.height() / 2.0f, 5);
			} else {
				g.drawImage(MenuData.sharedData.images[38], caller.width() - 9.0f, caller.height() / 2.0f, 5);
			}
		}
	};
	
	private OnTouchesListener onTouchesBeganLock = new OnTouchesListener() {
		public void onTouches(Layer caller)
		{
			// Touching tag 0 unlocks and touching tag 1 locks; a refresh then redraws both options
			// and the password frame.
			_locked = caller.tagAsInt() != 0;
			_passwordTextField.setEnabled(_locked);
			refresh();
		}
	};
	
	private OnDrawListener onDrawButton = new OnDrawListener() {
		public void onDraw(Layer caller, Graphics g)
		{
			Point point = caller.center();
			
			// Image 28 is drawn normally and 29 while touched.
			g.drawImage(MenuData.sharedData.images[28 + (caller.touching() ? 1 : 0)], point, 5);
			
			g.setColor(Color.Black);
			g.setFont(BaseData.sharedData.largeFont);
			g.drawString(MenuData.sharedData.messages[75], point, 5);
		}
	};
	
	private OnTouchesListener onTouchesEndedButton = new OnTouchesListener() {
		public void onTouches(Layer caller)
		{
			Sound.sharedSound.playEffect(2, 1.0f);
			
			// Case 0 logs and has no break, so it runs the default branch too; any value other
			// than 1, 2 or 3 tries to create a channel.
			switch (_permission) {
			case 0:
				Log.v("UI", "Remain date : " + _remaindt);
			default:
				String name = _nameTextField.text().trim();
				String password = _passwordTextField.text().trim();
				// An empty name sends nothing. Locked with an empty password unlocks instead of
				// creating, so the user must press again to create an open channel.
				if (name.length() != 0) {
					if (_locked) {
						if (password.length() == 0) {
							_locked = false;
							_passwordTextField.setEnabled(_locked);
							refresh();
							break;
						} else {
							Battlenet.requestCreateChannel(name, password);
						}
					} else {
						Battlenet.requestCreateChannel(name, null);
					}
				}
				refresh();
				break;
			case 1:
				// Permission 1 opens an inventory of the stored items, with this layer as its
				// delegate.
				Assert.assertNotNull(_items);
				caller.view().addLayerAsPopup(new InventoryLayer((ProductItem[]) _items, ChannelsLayer.this));
				break;
			case 2:
				Assert.assertNotNull(_items);
				MiniShopLayer shopLayer = new MiniShopLayer((ShopProduct[]) _items);
				// The listener re-requests permission once the shop reaches state 1.
				shopLayer.setStateChangedListener(new OnStageChangedMiniShop());
				caller.view().addLayerAsPopup(shopLayer);
				break;
			case 3:
				caller.view().addLayerAsPopup(new DialogLayer(_reason, 1));
				break;
			}
		}
	};
	
	private class OnStageChangedMiniShop implements OnStateChangedListener {
		
		public void onStateChanged(Layer caller)
		{
			if (caller.state() == 1) {
				Battlenet.requestChannelPermission(0);
			}
		}

	}
	
	private NetworkDelegate networkDelegate = new NetworkDelegate() {
		
		// Rebuilds every row, each 38 high, from the reply; a null array leaves the list empty
		// with no selection, and the current channel's row is preselected.
		public void receiveChannels(Channel[] channels)
		{
			_listBox.clearLayers(false);
			
			Layer selectedItem = null;
			
			if (channels != null) {
				for (Channel channel : channels) {
					Layer layer = new Layer();
					layer.setFrame(0.0f, 0.0f, _listBox.width(), 38.0f);
					layer.setTag(channel);
					layer.setDrawListener(onDrawChannel);
					layer.setTouchesEndedListener(onTouchesEndedChannel);
					_listBox.addLayer(layer);
					
					if (channel._channelId == _currentChannelId) {
						selectedItem = layer;
					}
				}
			}
			
			_listBox.setSelectedItem(selectedItem);
			refresh();
		}
		
		// Replies that arrive while the page has no view are dropped and the old fields are kept.
		public void receiveChannelPermission(int rtn, String remaindt, Object[] items, String reason)
		{
			EAGLView view = view();
			if (view != null) {
				_permission = rtn;
				_remaindt = remaindt;
				_items = items;
				_reason = reason;
				refresh();
			}
		}

		// Handles only code 10 while attached and in state 2 or above; rtn 1 opens an inventory
		// and rtn 2 a mini shop without a permission listener, and other values do nothing.
		public void receiveItems(int code, int rtn, Object[] items)
		{
			EAGLView view = view();
			if (view == null) {
				return;
			}
			
			if (state() < 2) {
				return;
			}
			
			if (code != 10) {
				return;
			}
			
			switch (rtn) {
			case 1:
				Assert.assertNotNull(items);
				view.addLayerAsPopup(new InventoryLayer((ProductItem[]) items, ChannelsLayer.this));
				break;
			case 2:
				Assert.assertNotNull(items);
				view.addLayerAsPopup(new MiniShopLayer((ShopProduct[]) items));
				break;
			}
		}
	};
}
