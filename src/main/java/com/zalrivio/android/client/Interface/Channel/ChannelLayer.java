/*
 * Builds and runs the chat tab of the battlenet menu: a notice ticker, a scrolling chat box, a
 * users/friends list with two tabs, and a chat input row with a message-target picker. The
 * constructor registers an anonymous NetworkDelegate with Battlenet and then asks for the current
 * channel; the server replies fill the lists and append chat lines through that delegate. The
 * chosen message target decides where done() sends typed text: channel chat when null, a direct
 * message when its account id is zero or more, or a megaphone when the id is negative (the negated
 * item id). State changes move the channel button into or out of the enclosing BattlenetMenuLayer
 * and empty its queued notifications into the chat box.
 */
package com.zalrivio.android.client.Interface.Channel;

import com.zalrivio.android.client.Data.BaseData;
import com.zalrivio.android.client.Data.MenuData;
import com.zalrivio.android.client.Interface.Battlenet.BattlenetMenuLayer;
import com.zalrivio.android.client.Interface.Battlenet.TabPageLayer;
import com.zalrivio.android.client.Interface.Common.CommonInterface;
import com.zalrivio.android.client.Interface.Common.DialogLayer;
import com.zalrivio.android.client.Interface.Common.SlidingTextBox;
import com.zalrivio.android.client.Interface.Shop.InventoryLayer;
import com.zalrivio.android.client.Interface.Shop.MiniShopLayer;
import com.zalrivio.android.client.Network.Battlenet;
import com.zalrivio.android.client.Network.MessageTarget;
import com.zalrivio.android.client.Network.NetworkDelegate;
import com.zalrivio.android.client.Shop.ProductItem;
import com.zalrivio.android.client.Shop.ShopProduct;
import com.zalrivio.android.client.Sound.Sound;
import com.zalrivio.android.client.User.User;
import com.zalrivio.android.igame.graphics.Graphics;
import com.zalrivio.android.igame.image.Image;
import com.zalrivio.android.igame.layer.Button;
import com.zalrivio.android.igame.layer.Layer;
import com.zalrivio.android.igame.layer.ListBox;
import com.zalrivio.android.igame.layer.ScrollPane;
import com.zalrivio.android.igame.layer.TextBox;
import com.zalrivio.android.igame.layer.TextField;
import com.zalrivio.android.igame.types.Color;
import com.zalrivio.android.igame.types.Point;
import com.zalrivio.android.igame.types.Rect;
import com.zalrivio.android.igame.view.EAGLView;
import com.zalrivio.android.igame.view.IEngine;

import java.util.Collection;

import junit.framework.Assert;

public class ChannelLayer extends TabPageLayer implements InventoryLayer.Delegate, SlidingTextBox.Delegate, TextField.Delegate {

	/**
	 * Receives the server replies for the message codes listed in the constructor, and updates
	 * only the layers this class owns.
	 */
	private NetworkDelegate networkDelegate = new NetworkDelegate() {

		public void receiveChannel(int flags, String channelName, User[] users) {
			// The channel flags are kept as this layer's tag; the channel button later passes them
			// to ChannelsLayer via tagAsInt().
			setTagAsInt(flags);
			_usersLayer.removeAllUsers();
			_usersLayer.addUsers(users);
			refresh();
		}

		// After a channel is created, the layer named "ChannelsLayer" is closed if it is present,
		// and the new channel is requested; nothing happens while this layer has no view.
		public void receiveCreateChannel() {
			EAGLView view = view();
			if (view != null)
			{
				Layer layer = view.findLayer("ChannelsLayer");
				if (layer != null) {
					layer.removeFromParent(true);
				}
				Battlenet.requestChannel();
			}
		}

		public void receiveMoveChannel(int channelId) {
			// Only channel id 0 resets the chat and user list and re-requests the channel; any
			// other id is ignored.
			if (channelId == 0) {
				_chatTextBox.clearText();
				_usersLayer.removeAllUsers();
				Battlenet.requestChannel();
			}
		}

		public void receiveNotifyEnterChannel(User user) {
			_usersLayer.addUser(user);
		}

		public void receiveNotifyExitChannel(int accountId) {
			_usersLayer.removeUser(accountId);
		}

		public void receiveChannelChat(int messageType, String message) {
			_chatTextBox.appendText(message + '\n');
			// Message types of 1 and above also kick the notice ticker, which then pulls its text
			// through nextText().
			if (messageType >= 1) {
				_noticeLayer.startNext();
			}
		}

		@Override
		public void receiveFriends(int rtn, User[] users) {
			// A nonzero rtn leaves the friends list as it was.
			if (rtn == 0) {
				_friendsLayer.removeAllUsers();
				_friendsLayer.addUsers(users);
			}
		}

		@Override
		public void receiveNotifyChangeProfile(User user) {
			// A user can appear in both lists, so both receive the profile change.
			_usersLayer.changeUser(user);
			_friendsLayer.changeUser(user);
		}

		public void receiveItems(int category, int rtn, Object[] items) {
			EAGLView view = view();
			// Only category 10 is handled, and only once the layer has a view and its state is at
			// least 2; rtn 1 opens the inventory with this class as its delegate, and rtn 2 opens
			// the mini shop.
			if ((view != null) && (state() >= 2)) {
				switch (category) {
				case 10:
					switch (rtn) {
					case 1:
						Assert.assertNotNull(items);
						view.addLayerAsPopup(new InventoryLayer((ProductItem[]) items, ChannelLayer.this));
						break;
					case 2:
						Assert.assertNotNull(items);
						view.addLayerAsPopup(new MiniShopLayer((ShopProduct[]) items));
						break;
					}
					break;
				}
			}
		}

		@Override
		public void receiveMegaphone(int rtn, String message) {
			EAGLView view = view();
			if (view != null) {
				// rtn 1 shows the fixed message 183 and sends further input back to channel chat;
				// rtn 2 shows the server's text; other values show nothing.
				switch (rtn) {
				case 1:
					view.addLayerAsPopup(new DialogLayer(MenuData.sharedData.messages[183], 1));
					focusMessageTarget(null);
					break;
				case 2:
					view.addLayerAsPopup(new DialogLayer(message, 1));
					break;
				}
			}
		}

		@Override
		public void receiveMessage(String message) {
			// Private messages are dropped while the state is below 3.
			if (state() >= 3) {
				_chatTextBox.appendText(message + "\n");
			}
		}

	};

	/**
	 * Not a child of this layer: onStateChanged attaches it to BattlenetMenuLayer in state 4 and
	 * detaches it in state 3.
	 */
	Button _channelButton;
	Layer _usersRootLayer;
	/**
	 * Both lists share one frame, and only one of them is a child of _usersRootLayer at any time;
	 * the tab touch handler swaps them.
	 */
	UserListLayer _usersLayer;
	UserListLayer _friendsLayer;
	SlidingTextBox _noticeLayer;
	TextBox _chatTextBox;
	Layer _chatInputLayer;
	TextField _textField;
	/**
	 * Null while the target picker is closed; when open, its first child is the scroll pane that
	 * layoutMessageTargets sizes.
	 */
	Layer _messageTargetsLayer;
	/**
	 * 0 shows users and 1 shows friends, matching the tags of the two tab buttons.
	 */
	int _currentView;
	/**
	 * Null means channel chat; a negative _accountId holds a megaphone item id, negated.
	 */
	MessageTarget _messageTarget;

	public ChannelLayer()
	{
		_channelButton = new Button();
		_channelButton.setFrame(432, 1, 47, 47);
		_channelButton.setTransition(32);
		_channelButton.setDrawListener(onDrawChannelButton);
		_channelButton.setTouchesEndedListener(onTouchesEndedChannelButton);

		_usersRootLayer = new Layer();
		_usersRootLayer.setFrame(323, 2, 155, height() - 4);
		_usersRootLayer.setDrawListener(onDrawUsersRoot);

		for (int i = 0; i < 2; i++) {
			Button button = new Button();
			button.setTagAsInt(i);
			// Tab x positions: i=0 gives 6, and i=1 gives 1*(55+3)+6 = 64.
			button.setFrame(i * (USERS_TAB_BUTTON_WIDTH + USERS_TAB_BUTTON_SPACING) + 6, 0, USERS_TAB_BUTTON_WIDTH, USERS_TAB_BUTTON_HEIGHT);
			button.setDrawListener(onDrawUsersTabButton);
			button.setTouchesEndedListener(onTouchesEndedUsersTabButton);
			_usersRootLayer.addLayer(button);
		}
		// List height is the root height minus the 24-pixel tab row and 10 pixels of padding on
		// each side.
		Rect frame = Rect.make(1, 34, 153, _usersRootLayer.height() - USERS_TAB_BUTTON_HEIGHT - USERS_PADDING - USERS_PADDING);
		
		_usersLayer = new UserListLayer(frame);
		_usersLayer.setTransition(32);
		_usersLayer.setDrawListener(onDrawUsers);
		_usersRootLayer.addLayer(_usersLayer);

		_friendsLayer = new UserListLayer(frame);
		_friendsLayer.setTransition(32);
		_friendsLayer.setDrawListener(onDrawUsers);

		addLayer(_usersRootLayer);

		_noticeLayer = new SlidingTextBox(this);
		_noticeLayer.setFrame(3, 3, 312, 16);
		addLayer(_noticeLayer);

		_chatTextBox = new TextBox();
		// Leaves 22 pixels on top for the notice ticker (y 3, height 16) and 28 at the bottom for
		// the input row.
		_chatTextBox.setFrame(3, 22, 316, height() - 22 - 25 - 3);
		_chatTextBox.setScrollColor(Color.a(0.5f));
		_chatTextBox.setMaxHeight(_chatTextBox.height() * 2);
		addLayer(_chatTextBox);

		_chatInputLayer = new Layer();
		_chatInputLayer.setFrame(0, height() - 28 - 2, 322, 28);
		_chatInputLayer.setDrawListener(onDrawChatInput);
		{
			Button button = new Button();
			button.setFrame(1, 3, 81, _chatInputLayer.height());
			button.setDrawListener(onDrawMessageTargetButton);
			button.setTouchesEndedListener(onTouchesEndedMessageTargetButton);
			_chatInputLayer.addLayer(button);
		}
		_textField = new TextField();
		_textField.setFrame(88, 2, _chatInputLayer.width() - 88 - 6, 24);
		_textField.setDelegate(this);
		_textField.setAutoClose(true);
		_textField.setReturnKeyType(6);
		// 48 characters covers channel chat and direct messages; focusMessageTarget raises it to
		// 96 for megaphone targets.
		_textField.setMaxCharacters(48);
		_textField.setDrawListener(onDrawChatTextField);
		_chatInputLayer.addLayer(_textField);
		addLayer(_chatInputLayer);

		// The delegate is registered before the channel request below is sent, so it is in place
		// when the reply arrives.
		Battlenet.addDelegate(networkDelegate, (short) 501, (short) 503, (short) 504, (short) 505, (short) 506, (short) 511, (short) 1000, (short) 1200, (short) 804, (short) 1400, (short) 512);

		Battlenet.requestChannel();
	}

	/**
	 * Sizes the picker for at most five targets plus the two fixed rows: 3 targets give (3+2)*20 =
	 * 100 pixels of scroll area and a 110-pixel frame set just above the input row, while 8
	 * targets are capped at (5+2)*20 = 140.
	 */
	private void layoutMessageTargets() {
		if (_messageTargetsLayer != null) {
			Layer scrollPane = _messageTargetsLayer.layers().get(0);
			Collection<MessageTarget> targets = Battlenet.messageTargets();
			if (targets != null) {
				int h = Math.min(targets.size(), 5);
				h = (h + 2) * 20;
				_messageTargetsLayer.setFrame(10, height() - _chatInputLayer.height() - 5 - h - 10, 130, h + 10);
				scrollPane.setFrame(5, 5, 120, h);
				int y = 0;
				// Rows are restacked at 20-pixel steps; only children whose state is at least 2
				// get a slot.
				for (Layer layer : scrollPane.layers()) {
					if (layer.state() >= 2) {
						layer.setFrame(0, y, 120, 20);
						y += 20;
					}
				}
			}
		}
	}

	public void focusMessageTarget(MessageTarget messageTarget) {
		_messageTarget = messageTarget;
		// A negative account id marks a megaphone target and allows 96 characters; every other
		// case allows 48.
		if ((_messageTarget == null) || (_messageTarget._accountId >= 0)) {
			_textField.setMaxCharacters(48);
		} else {
			_textField.setMaxCharacters(96);
		}
	}

	public void consumeItemSelected(InventoryLayer layer, ProductItem product) {
		// Item code 10 becomes a target with a negated item id, so item 7 is stored as -7 and
		// done() later sends requestMegaphone(7, ...).
		switch (product._code) {
		case 10:
			MessageTarget messageTarget = Battlenet.addMessageTarget(-product._itemId, product._itemName);
			focusMessageTarget(messageTarget);
			break;
		}
	}

	public void consumeItemCancelled(InventoryLayer layer) {
	}

	/**
	 * In state 3 the keyboard closes and the channel button is detached; in state 4 the button is
	 * attached to BattlenetMenuLayer and its notifications are drained into the chat box. That
	 * cast expects the parent to exist.
	 */
	public void onStateChanged() {
		switch (state()) {
		case 3:
			_textField.resignFirstResponder();
			_channelButton.removeFromParent(true);
			break;
		case 4:
			BattlenetMenuLayer layer = (BattlenetMenuLayer) findParent("BattlenetMenuLayer");
			layer.addLayer(_channelButton);
			{
				String notification;
				while ((notification = layer.popNotification()) != null) {
					_chatTextBox.appendText(notification + "\n");
				}
			}
			_textField.resignFirstResponder();
			break;
		}
	}

	//TextField Delegate
	public void done(TextField textField) {
		// Text that is empty after trimming only closes the keyboard; the field keeps its text and
		// nothing is sent.
		String message = textField.text().trim();
		textField.resignFirstResponder();
		int len = message.length();
		if (len > 0) {
			if (_messageTarget != null) {
				if (_messageTarget._accountId >= 0) {
					Battlenet.requestMessage(_messageTarget._accountId, message);
				} else {
					// Math.abs undoes the negation made in consumeItemSelected.
					int itemId = Math.abs(_messageTarget._accountId);
					Battlenet.requestMegaphone(itemId, message);
				}
			} else {
				Battlenet.requestChannelChat(message);
			}
			textField.setText("");
		}
	}

	public void backPressed(TextField textField) {
		IEngine.backPressed();
	}

	@Override
	public void changed(TextField textField) {
	}

	public void keyboardDidHide() {
	}

	public void keyboardDidShow() {
	}

	// SlidingTextBox Delegate
	public String nextText() {
		// The ticker takes its next line from the Battlenet message queue.
		return Battlenet.nextMessage();
	}

	public void slidingTextDidFinishSlide() {
		// Each slide that ends starts the next one, so the ticker keeps cycling.
		_noticeLayer.startNext();
	}
	
	private OnDrawListener onDrawUsersRoot = new OnDrawListener() {

		@Override
		public void onDraw(Layer layer, Graphics graphics) {
			CommonInterface.drawOuterBox(graphics, 0, USERS_TAB_BUTTON_HEIGHT, layer.width(), layer.height() - USERS_TAB_BUTTON_HEIGHT);
		}

	};

	private OnDrawListener onDrawUsers = new OnDrawListener() {

		@Override
		public void onDraw(Layer layer, Graphics graphics) {
			ListBox listBox = (ListBox) layer;
			// Bit 2 of the scroll direction picks image 27 or 28 for the top arrow, and bit 1 does
			// the same for the bottom arrow.
			int direction = listBox.scrollDirection();
			graphics.setColor(Color.White);
			graphics.drawImage(MenuData.sharedData.images[(direction & 2) != 0 ? 27 : 28], listBox.width() / 2, -1, 9);

			// Flipping y mirrors the bottom arrow; after the flip, the y of -(height+1) lands at
			// height+1.
			graphics.scale(1, -1);
			graphics.drawImage(MenuData.sharedData.images[(direction & 1) != 0 ? 27 : 28], listBox.width() / 2, -(listBox.height() + 1), 9);
		}

	};

	private OnDrawListener onDrawChatInput = new OnDrawListener() {

		@Override
		public void onDraw(Layer layer, Graphics graphics) {
			graphics.drawVerticalGradientRect(layer.bounds(), Color.ui(0x2e2e2eff), Color.ui(0x444444ff), true);
		}
	};

	private OnDrawListener onDrawChatTextField = new OnDrawListener() {

		@Override
		public void onDraw(Layer layer, Graphics graphics) {
			CommonInterface.drawHorizontalImages(graphics, BaseData.sharedData.images, 3, -4, 0, 8 + layer.width(), layer.height());
		}

	};

	private static final int USERS_PADDING = 10;
	private static final int USERS_TAB_BUTTON_WIDTH = 55;
	private static final int USERS_TAB_BUTTON_HEIGHT = 24;
	private static final int USERS_TAB_BUTTON_SPACING = 3;

	private OnDrawListener onDrawChannelButton = new OnDrawListener() {

		@Override
		public void onDraw(Layer layer, Graphics graphics) {
			// Image 4 when idle, 5 while touched.
			graphics.drawImage(MenuData.sharedData.images[4 + (layer.touching() ? 1 : 0)], layer.center(), 5);
		}

	};

	private OnTouchesListener onTouchesEndedChannelButton = new OnTouchesListener() {

		@Override
		public void onTouches(Layer layer) {
			Sound.sharedSound.playEffect(2, 1.0f);
			((BattlenetMenuLayer) findParent("BattlenetMenuLayer")).push(new ChannelsLayer(tagAsInt()));
		}

	};

	private OnDrawListener onDrawUsersTabButton = new OnDrawListener() {

		@Override
		public void onDraw(Layer layer, Graphics graphics) {
			if (layer.touching()) {
				// A pressed tab is tinted before its background is drawn; the selected tab uses
				// image 40 and the others use 43, and the label is message 24 plus the tag.
				graphics.setColor(Color.l(0.5f));
			}
			Point c = layer.center();
			Color fontColor;
			if (_currentView == layer.tagAsInt()) {
				fontColor = Color.Black;
				CommonInterface.drawHorizontalImages(graphics, MenuData.sharedData.images, 40, layer.bounds());
				graphics.setColor(fontColor);
			} else {
				fontColor = Color.LightGrey;
				CommonInterface.drawHorizontalImages(graphics, MenuData.sharedData.images, 43, layer.bounds());
				graphics.setColor(fontColor);
			}
			String string = MenuData.sharedData.messages[24 + layer.tagAsInt()];
			graphics.drawString(string, c, 5);
		}

	};

	private OnTouchesListener onTouchesEndedUsersTabButton = new OnTouchesListener() {

		@Override
		public void onTouches(Layer layer) {
			Sound.sharedSound.playEffect(2, 1.0f);
			if (_currentView != layer.tagAsInt()) {
				// The switch runs on the view being left: leaving users asks for friends
				// (receiveFriends fills the list) and swaps in _friendsLayer, while leaving
				// friends swaps the users list back.
				switch (_currentView) {
				case 0:
					Battlenet.requestFriends(0);
					_usersLayer.removeFromParent(true);
					_usersRootLayer.addLayer(_friendsLayer);
					break;
				case 1:
					_friendsLayer.removeFromParent(true);
					_usersRootLayer.addLayer(_usersLayer);
					break;
				}
				_currentView = layer.tagAsInt();
			}
		}

	};

	private OnDrawListener onDrawMessageTargetButton = new OnDrawListener() {

		@Override
		public void onDraw(Layer layer, Graphics graphics) {
			{
				Image[] images = BaseData.sharedData.images;
				// Image 18 while the picker is closed, 19 while it is open; the label falls back
				// to the same text as the first fixed row.
				graphics.drawImage(images[18 + ((_messageTargetsLayer != null) ? 1 : 0)], 0, 0);
			}
			String string = _messageTarget != null ? _messageTarget._name : BaseData.sharedData.messages[18];
			graphics.setColor(Color.Black);
			graphics.drawString(string, layer.center(), 5);
		}

	};

	private OnTouchesListener onTouchesEndedMessageTargetButton = new OnTouchesListener() {

		@Override
		public void onTouches(Layer layer) {
			// Toggles the picker; when Battlenet has no target collection, nothing opens.
			if (_messageTargetsLayer != null) {
				_messageTargetsLayer.removeFromParent(true);
				_messageTargetsLayer = null;
			} else {
				Collection<MessageTarget> messageTargets = Battlenet.messageTargets();
				if (messageTargets != null) {
					_messageTargetsLayer = new Layer();
					_messageTargetsLayer.setTransition(36);
					_messageTargetsLayer.setTransitionDuration(0.25f);
					_messageTargetsLayer.setDrawListener(onDrawMessageTargets);
					{
						ScrollPane scrollPane = new ScrollPane();
						scrollPane.setScrollColor(Color.a(0.5f));
						{
							Button button = new Button();
							button.setTag(new Integer(0));
							button.setDrawListener(onDrawMessageTargetAll);
							button.setTouchesEndedListener(onTouchesEndedMessageTargetAll);
							scrollPane.addLayer(button);
						}
						{
							Button button = new Button();
							button.setTag(new Integer(1));
							button.setDrawListener(onDrawMessageTargetAll);
							button.setTouchesEndedListener(onTouchesEndedMessageTargetAll);
							scrollPane.addLayer(button);
						}
						// Each target row carries its MessageTarget as its tag, plus a delete
						// button at x=100 that holds the same tag.
						for (MessageTarget messageTarget : messageTargets) {
							Button button = new Button();
							button.setTag(messageTarget);
							button.setDrawListener(onDrawMessageTarget);
							button.setTouchesEndedListener(onTouchesEndedMessageTarget);
							{
								Button deleteButton = new Button();
								deleteButton.setTag(messageTarget);
								deleteButton.setFrame(100, 0, 20, 20);
								deleteButton.setDrawListener(onDrawDeleteMessageTarget);
								deleteButton.setTouchesEndedListener(onTouchesEndedDeleteTarget);
								button.addLayer(deleteButton);
							}
							scrollPane.addLayer(button);
						}
						// The scroll pane must be the first child before layoutMessageTargets
						// runs, since that method reads layers().get(0).
						_messageTargetsLayer.addLayer(scrollPane);
						layoutMessageTargets();
						addLayer(_messageTargetsLayer);
					}
				}
			}
		}

	};

	private OnDrawListener onDrawMessageTargets = new OnDrawListener() {

		@Override
		public void onDraw(Layer layer, Graphics graphics) {
			CommonInterface.drawOuterBox(graphics, layer.bounds());
		}

	};

	private OnDrawListener onDrawMessageTargetAll = new OnDrawListener() {

		@Override
		public void onDraw(Layer layer, Graphics graphics) {
			if (layer.touching()) {
				CommonInterface.drawItemBox(graphics, layer.bounds(), true);
			}
			// Fixed rows show message 18 plus the tag: row 0 selects channel chat and row 1 also
			// fetches items.
			String string = BaseData.sharedData.messages[18 + layer.tagAsInt()];
			graphics.drawString(string, 5, layer.height() / 2.0f, 4);
		}

	};

	private OnTouchesListener onTouchesEndedMessageTargetAll = new OnTouchesListener() {

		@Override
		public void onTouches(Layer layer) {
			Sound.sharedSound.playEffect(2, 1.0f);
			// Both fixed rows return to channel chat and close the picker.
			_messageTarget = null;
			_textField.setMaxCharacters(48);
			_messageTargetsLayer.removeFromParent(true);
			_messageTargetsLayer = null;
			int index = layer.tagAsInt();
			switch (index) {
			case 1:
				// Row 1 requests category 10 items; receiveItems opens the inventory, where
				// choosing an item sets a megaphone target.
				Battlenet.requestItems(10, true);
				break;
			}
		}

	};

	private OnDrawListener onDrawMessageTarget = new OnDrawListener() {

		@Override
		public void onDraw(Layer layer, Graphics graphics) {
			if (layer.touching()) {
				CommonInterface.drawItemBox(graphics, layer.bounds(), true);
			}
			MessageTarget messageTarget = (MessageTarget) layer.tag();
			// The name is cut at 100 pixels so it stays clear of the delete button at x=100.
			graphics.drawTruncateString(messageTarget._name, 5, layer.height() / 2.0f, 100, 4);
		}

	};

	private OnTouchesListener onTouchesEndedMessageTarget = new OnTouchesListener() {

		@Override
		public void onTouches(Layer layer) {
			_messageTarget = (MessageTarget) layer.tag();
			// Same limit rule as focusMessageTarget, applied inline.
			if ((_messageTarget == null) || (_messageTarget._accountId >= 0)) {
				_textField.setMaxCharacters(48);
			} else {
				_textField.setMaxCharacters(96);
			}
			_messageTargetsLayer.removeFromParent(true);
			_messageTargetsLayer = null;
		}

	};

	private OnDrawListener onDrawDeleteMessageTarget = new OnDrawListener() {

		@Override
		public void onDraw(Layer layer, Graphics graphics) {
			Image[] images = BaseData.sharedData.images;
			// Image 29 when idle, 30 while touched.
			graphics.drawImage(images[29 + (layer.touching() ? 1 : 0)], layer.width() / 2.0f, layer.height() / 2.0f, 5);
		}

	};

	private OnTouchesListener onTouchesEndedDeleteTarget = new OnTouchesListener() {

		@Override
		public void onTouches(Layer layer) {
			Sound.sharedSound.playEffect(2, 1.0f);
			// The delete button's parent is the target row; the rows after it are shifted up
			// before removal, because indexOf needs the row still attached.
			Layer messageTarget = ((Layer) layer.parent());
			if (messageTarget.parent() != null) {
				// shift the entries below the removed one up by its height
				for (int i = messageTarget.parent().layers().indexOf(messageTarget) + 1; i < messageTarget.parent().layers().size(); i++) {
					Layer child = messageTarget.parent().layers().get(i);
					child.setFrame(child.x(), child.y() - messageTarget.height(), child.width(), child.height());
				}
			}
			messageTarget.removeFromParent(false);
			// The target is removed from Battlenet by its account id, and focus returns to channel
			// chat if it was the active target.
			Battlenet.removeMessageTarget(((MessageTarget) layer.tag())._accountId);
			if ((_messageTarget != null) && (_messageTarget._accountId == ((MessageTarget) layer.tag())._accountId)) {
				focusMessageTarget(null);
			}
			// Re-laying out shrinks the picker to the new target count and restacks the remaining
			// rows.
			layoutMessageTargets();
		}

	};
}
