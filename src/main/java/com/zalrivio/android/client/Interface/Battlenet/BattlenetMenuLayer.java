/*
 * Builds the online lobby screen: a back button, a cash display, a game-start button and a bottom
 * bar of tabs, each tab owning a content layer that holds a stack of pages. Tab taps go through
 * setSelection, which shows a tab's existing pages or builds a fresh root page with
 * applySelection. The game-start button drives a small state machine (_gameStartStatus and
 * _gameStartFrame) that onTimeout advances as each animation ends, and that the Battlenet delegate
 * also updates from server replies. While a ladder or rooms layer is open it is held in _gameLayer
 * and the current tab's content is detached until that layer reports state 1. Chat messages that
 * arrive away from the channel view are queued as notifications and signalled by an alert
 * animation on the channel tab.
 */
package com.zalrivio.android.client.Interface.Battlenet;

import com.zalrivio.android.client.Board.Article;
import com.zalrivio.android.client.Data.MenuData;
import com.zalrivio.android.client.Data.Option;
import com.zalrivio.android.client.Interface.Board.ForumLayer;
import com.zalrivio.android.client.Interface.Channel.ChannelLayer;
import com.zalrivio.android.client.Interface.Common.DialogLayer;
import com.zalrivio.android.client.Interface.Game.GameStartLayer;
import com.zalrivio.android.client.Interface.Ladder.LadderLayer;
import com.zalrivio.android.client.Interface.Ladder.LadderResultLayer;
import com.zalrivio.android.client.Interface.Menu.BackgroundLayer;
import com.zalrivio.android.client.Interface.Menu.MenuLayer;
import com.zalrivio.android.client.Interface.Popup.AllowFriendLayer;
import com.zalrivio.android.client.Interface.Popup.ChannelInvitedLayer;
import com.zalrivio.android.client.Interface.Popup.RoomInvitedLayer;
import com.zalrivio.android.client.Interface.Profile.ObtainAchievementsLayer;
import com.zalrivio.android.client.Interface.Profile.ProfileLayer;
import com.zalrivio.android.client.Interface.Ranking.RankingsLayer;
import com.zalrivio.android.client.Interface.Room.RoomsLayer;
import com.zalrivio.android.client.Interface.Shop.InventoryLayer;
import com.zalrivio.android.client.Interface.Shop.NoCashLayer;
import com.zalrivio.android.client.Interface.Shop.ShopLayer;
import com.zalrivio.android.client.Network.Battlenet;
import com.zalrivio.android.client.Network.NetworkDelegate;
import com.zalrivio.android.client.Profile.Achievement;
import com.zalrivio.android.client.Room.Room;
import com.zalrivio.android.client.Sound.Sound;
import com.zalrivio.android.igame.graphics.Graphics;
import com.zalrivio.android.igame.layer.Button;
import com.zalrivio.android.igame.layer.Layer;
import com.zalrivio.android.igame.types.Color;
import com.zalrivio.android.igame.types.Point;
import com.zalrivio.android.igame.utils.IMath;
import com.zalrivio.android.igame.view.EAGLView;

import java.util.ArrayList;
import java.util.List;

public class BattlenetMenuLayer extends Layer
{
	/**
	 * Tab indices; the first five match the bottom-bar buttons and the _contentLayers slots.
	 */
	public final static int NETWORK_MENU_PROFILE = 0;
	public final static int NETWORK_MENU_CHANNEL = 1;
	public final static int NETWORK_MENU_BOARD = 2;
	public final static int NETWORK_MENU_RANKING = 3;
	public final static int NETWORK_MENU_SHOP = 4;
	public final static int NETWORK_MENU_LADDER = 5;
	public final static int NETWORK_MENU_ROOMS = 6;
	/**
	 * Sizes the bottom bar and _contentLayers; LADDER and ROOMS are only accepted by the
	 * constructor, which opens the matching game layer instead of a tab.
	 */
	public final static int NETWORK_MENU_COUNT = 5;
	
	/**
	 * Game-start button states; each one picks the button's animation as animations[2 + status],
	 * so INIT uses animations[2] and FREE_SELECT uses animations[10].
	 */
	public final static int GAME_START_INIT = 0;
	public final static int GAME_START_NONE = 1;
	public final static int GAME_START_LADDER_SELECT_TRANSITION = 2;
	public final static int GAME_START_LADDER_SELECT = 3;
	public final static int GAME_START_LADDER_SEARCHING_TRANSITION = 4;
	public final static int GAME_START_LADDER_SEARCHING = 5;
	public final static int GAME_START_LADDER_CANCEL = 6;
	public final static int GAME_START_LADDER_START = 7;
	public final static int GAME_START_FREE_SELECT = 8;
	
	/**
	 * Index of the active tab, used to index _contentLayers everywhere; it starts at 0 and is
	 * never set outside 0..NETWORK_MENU_COUNT-1 by this class's own calls.
	 */
	public int _selection;
	/**
	 * Current frame of the channel-tab alert animation (animations[12]), advanced in onTimeout.
	 */
	int _alertFrame;
	int _gameStartStatus;
	int _gameStartFrame;
	/**
	 * Room delivered by receiveLadderStart and handed to GameStartLayer once the start animation
	 * finishes.
	 */
	Room _ladderRoom;
	
	Layer _bottomMenus;
	/**
	 * Ladder or rooms layer currently shown over the tabs, or null; while set, tab and back taps
	 * close it instead of acting.
	 */
	Layer _gameLayer;
	/**
	 * One container per tab holding that tab's page stack; the last child is the visible page
	 * returned by page().
	 */
	Layer[] _contentLayers = new Layer[NETWORK_MENU_COUNT];
	
	/**
	 * FIFO queue of chat messages received while the channel view is not active; a non-empty queue
	 * turns on the channel tab alert.
	 */
	List<String> _notifications;

	private Layer.OnStateChangedListener onStateChangedGame = new Layer.OnStateChangedListener() {
		@Override
		public void onStateChanged(Layer layer) {
			// Runs once the game layer reports state 1; it drops the reference and restores the
			// tab content that was detached when it opened.
			if (layer.state() == 1)
			{
				_gameLayer = null;
				
				// Only the selection states are reset, so a ladder search or start that is already
				// running keeps its status after the ladder layer closes.
				switch (_gameStartStatus)
				{
				case GAME_START_LADDER_SELECT_TRANSITION:
				case GAME_START_LADDER_SELECT:
				case GAME_START_FREE_SELECT:
					_gameStartStatus = GAME_START_INIT;
					_gameStartFrame = 0;
					break;
				}
				
				// Reattaches the tab's existing pages, or builds the root page if the tab has
				// none.
				if (_contentLayers[_selection].layers().size() != 0)
					addLayer(_contentLayers[_selection]);
				else
					applySelection();
			}
		}
	};
	
	private DialogLayer.OnSelectListener onSelectDialogGoHome = new DialogLayer.OnSelectListener() {
		@Override
		public void onSelect(DialogLayer layer) {
			// Selection 0 discards the tab's page stack and rebuilds its root page; any other
			// choice just closes the dialog.
			if (layer.selection() == 0)
				applySelection();
			layer.removeFromParent(true);
		}
	};
	
	private NetworkDelegate networkDelegate = new NetworkDelegate()
	{
		public void receiveMoveChannel(int rtn)
		{
			EAGLView view = view();
			if (view != null)
			{
				switch (rtn)
				{
				// A result of 0 clears every view layer except the background and this lobby, then
				// shows the channel tab; 2 and 3 only show a message.
				case 0:
					for (Layer layer : view.layers())
					{
						if (layer.name().equals("BackgroundLayer") == false && layer != BattlenetMenuLayer.this)
							layer.removeFromParent(true);
					}

					// Skipped when already on the channel tab, because setSelection on the same
					// tab would ask whether to go home.
					if (_selection != NETWORK_MENU_CHANNEL)
						setSelection(NETWORK_MENU_CHANNEL);
					break;
				
				case 2:
					view.addLayerAsPopup(new DialogLayer(MenuData.sharedData.messages[176], 1));
					break;
				
				case 3:
					view.addLayerAsPopup(new DialogLayer(MenuData.sharedData.messages[177], 1));
					break;
				}
			}
		}
		
		public void receiveLadderReady(int rtn)
		{
			EAGLView view = view();
			if (view != null)
			{
				// 0 means the ladder queue was joined, so the button moves into its searching
				// animation; 1 opens the no-cash popup and anything else a generic message.
				if (rtn == 0)
				{
					_gameStartStatus = GAME_START_LADDER_SEARCHING_TRANSITION;
					_gameStartFrame = 0;
					view.addLayerAsPopup(new DialogLayer(MenuData.sharedData.messages[158], 1));
				}
				else if (rtn == 1)
				{
					view.addLayerAsPopup(new NoCashLayer());
				}
				else
				{
					view.addLayerAsPopup(new DialogLayer(MenuData.sharedData.messages[46], 1));
				}
			}
		}
		
		// The cancel animation plays through and onTimeout then returns the button to INIT.
		public void receiveLadderCancel()
		{
			_gameStartStatus = GAME_START_LADDER_CANCEL;
			_gameStartFrame = 0;
		}
		
		public void receiveLadderMatch()
		{
			Battlenet.requestLadderMatch();
		}
		
		public void receiveLadderFail()
		{
			Battlenet.requestLadderFail();
			_gameStartStatus = GAME_START_LADDER_CANCEL;
			_gameStartFrame = 0;
		}
		
		// The start animation plays first; onTimeout switches to GameStartLayer with this room
		// when it ends.
		public void receiveLadderStart(Room room)
		{
			Sound.sharedSound.playVibration(1.f); 
			_ladderRoom = room;
			_gameStartStatus = GAME_START_LADDER_START;
			_gameStartFrame = 0;
		}
		
		public void receiveLadderResult(boolean win, int point)
		{
			if (win)
			{
				EAGLView view = view();
				if (view != null)
					view.addLayerAsPopup(new LadderResultLayer(point));
			}
		}
		
		public void receiveInviteChannel(int rtn, String name)
		{
			EAGLView view = view();
			if (view != null)
			{
				// The reply code selects consecutive message formats, so rtn 0 uses messages[141]
				// and rtn 2 uses messages[143], each formatted with the invitee's name.
				String msg = String.format(MenuData.sharedData.messages[141 + rtn], name);
				view.addLayerAsPopup(new DialogLayer(msg, 1));
			}
		}
		
		public void receiveNotifyInviteChannel(int accountId, String accountName, int channelId, String channelName)
		{
			EAGLView view = view();
			if (view != null)
				view.addLayerAsPopup(new ChannelInvitedLayer(accountId, accountName, channelId, channelName));
		}
		
		public void receiveBlockChannel(int rtn, int accountId, String accountName)
		{
			// -1 is handled like a block notification; other codes select messages[91 + rtn]
			// formatted with the account name.
			if (rtn == -1)
			{	
				receiveNotifyBlockChannel();
			}
			else
			{
				EAGLView view = view();
				if (view != null)
				{
					String msg = String.format(MenuData.sharedData.messages[91 + rtn], accountName);
					view.addLayerAsPopup(new DialogLayer(msg, 1));
				}
			}
		}
		
		public void receiveNotifyBlockChannel()
		{
			EAGLView view = view();
			if (view != null)
			{
				String msg = MenuData.sharedData.messages[98];
				view.addLayerAsPopup(new DialogLayer(msg, 1));
				// Asks the server for the channel again after the block notice is shown.
				Battlenet.requestChannel();
			}
		}
		
		public void receiveNotifyInviteRoom(int accountId, String accountName, int roomId, int mapId, int mapVersion, String mapName)
		{
			EAGLView view = view();
			if (view != null)
				view.addLayerAsPopup(new RoomInvitedLayer(accountId, accountName, roomId, mapId, mapVersion, mapName));
		}
		
		public void receiveNotifyExitRoom(int idx, String name)
		{
			// Clears the slot of the player who left the pending ladder room, if one has been
			// received.
			if (_ladderRoom != null)
				_ladderRoom._slots[idx].setUser(null);
		}
		
		public void receiveAddFriend(int rtn, int accountId, String accountName)
		{
			EAGLView view = view();
			if (view != null)
			{
				switch (rtn)
				{
				// On success the friend lists (kinds 0 and 3) and articles are requested again so
				// open pages can reload.
				case 0:
					{
						String msg = String.format(MenuData.sharedData.messages[200], accountName);
						view.addLayerAsPopup(new DialogLayer(msg, 1));			
						Battlenet.requestFriends(0);
						Battlenet.requestFriends(3);
						Battlenet.requestArticles(0, 0, 0);
					}
					break;
					
				case 1:
					{
						// Shows the allow-friend popup unless one for the same account is already
						// open, so repeated requests do not stack popups.
						AllowFriendLayer layer = (AllowFriendLayer)view().findLayer("AllowFriendLayer");
						if (layer == null || layer.accountId() != accountId)
							view.addLayerAsPopup(new AllowFriendLayer(accountId, accountName));
					}
					break;
					
				default:
					view.addLayerAsPopup(new DialogLayer(MenuData.sharedData.messages[271], 1));
					break;
				}
			}
		}
		
		public void receiveDeleteFriend(int rtn, int accountId, String name)
		{
			EAGLView view = view();
			if (view != null)
			{
				if (rtn == 0)
				{
					String msg = String.format(MenuData.sharedData.messages[198], name);
					view.addLayerAsPopup(new DialogLayer(msg, 1));
					Battlenet.requestFriends(0);
					Battlenet.requestFriends(3);
					Battlenet.requestArticles(0, 0, 0);
				}
				else
				{
					view.addLayerAsPopup(new DialogLayer(MenuData.sharedData.messages[271], 1));
				}
			}
		}
		
		public void receiveObtainAchievements(Achievement[] achievements)
		{
			EAGLView view = view();
			// After showing the new achievements, the player's own profile and both achievement
			// lists are requested again to pick up the change.
			if (view != null && achievements != null)
			{
				view.addLayerAsPopup(new ObtainAchievementsLayer(achievements));
				Battlenet.requestProfile(Battlenet.accountId());
				Battlenet.requestAchievements(Battlenet.accountId(), true);
				Battlenet.requestAchievements(Battlenet.accountId(), false);
			}
		}
		
		public void receiveArticle(int rtn, Article article)
		{
			EAGLView view = view();
			// Only a non-zero reply code produces a popup; success is left to the page that asked
			// for the article.
			if (view != null && rtn != 0)
			{
				view.addLayerAsPopup(new DialogLayer(MenuData.sharedData.messages[89], 1));
			}
		}
		
		public void receiveWriteArticle(int rtn, int boardId, int accountId)
		{
			if (rtn != 0)
			{
				EAGLView view = view();
				if (view != null)
					view.addLayerAsPopup(new DialogLayer(MenuData.sharedData.messages[246], 1));
			}
		}
		
		public void receiveModifyArticle(int rtn, int articleId)
		{
			if (rtn != 0)
			{
				EAGLView view = view();
				if (view != null)
					view.addLayerAsPopup(new DialogLayer(MenuData.sharedData.messages[175], 1));
			}
		}
		
		public void receiveDeleteArticle(int rtn, int articleId)
		{
			if (rtn != 0)
			{
				EAGLView view = view();
				if (view != null)
					view.addLayerAsPopup(new DialogLayer(MenuData.sharedData.messages[110], 1));
			}
		}
		
		public void receiveWriteReply(int rtn, int articleId)
		{
			if (rtn != 0)
			{
				EAGLView view = view();
				if (view != null)
					view.addLayerAsPopup(new DialogLayer(MenuData.sharedData.messages[247], 1));
			}
		}
		
		public void receiveDeleteReply(int rtn, int articleId, int replyId)
		{
			if (rtn != 0)
			{
				EAGLView view = view();
				if (view != null)
					view.addLayerAsPopup(new DialogLayer(MenuData.sharedData.messages[247], 1));
			}
		}
		
		public void receiveScrapArticle(int rtn)
		{
			EAGLView view = view();
			if (view != null)
			{
				// A successful scrap also requests the player's own article list so it includes
				// the new entry.
				if (rtn == 0){
					view.addLayerAsPopup(new DialogLayer(MenuData.sharedData.messages[217], 1));
					Battlenet.requestArticles(0, Battlenet.accountId(), 0);
				}
				else
					view.addLayerAsPopup(new DialogLayer(MenuData.sharedData.messages[218], 1));
			}
		}
		
		public void receiveMessage(String msg)
		{
			Layer layer = BattlenetMenuLayer.this.findLayer("ChannelLayer");
			
			// The message is queued unless a ChannelLayer under this lobby is found and its state
			// is 3 or higher.
			if (layer == null || layer.state() < 3)
				pushNotification(msg);
		}
	};
	
	private OnDrawListener onDrawPrev = new OnDrawListener() {
		@Override
		public void onDraw(Layer layer, Graphics graphics) {
			// With no game layer and no earlier page, the alternate back image pair (images[2] and
			// [3]) is drawn; otherwise images[0] and [1]; touching adds 1 in both cases.
			if (_gameLayer == null && pageCount() <= 1 && page().hasPrev() == false)
				graphics.drawImage(MenuData.sharedData.images[2 + (layer.touching() ? 1 : 0)], layer.center(), 5);
			else
				graphics.drawImage(MenuData.sharedData.images[0 + (layer.touching() ? 1 : 0)], layer.center(), 5);
		}
	};
	private OnTouchesListener onTouchesEndedPrev = new OnTouchesListener() {
		@Override
		public void onTouches(Layer layer) {
			Sound.sharedSound.playEffect(2, 1.f);
			
			// Back first closes an open game layer; otherwise the page gets a chance to step back
			// on its own.
			if (_gameLayer != null)
			{
				_gameLayer.removeFromParent(true);
			}
			else if (page().prev() == false)
			{
				// A nested page is popped off the tab's stack; on the root page, back asks whether
				// to leave the lobby.
				if (pageCount() > 1)
					page().removeFromParent(true);
				else
				{
					DialogLayer dialog = new DialogLayer(MenuData.sharedData.messages[121], 2);
					dialog.setSelectListener(onSelectDialogExit);
					view().addLayerAsPopup(dialog);
				}
			}
		}
	};
	
	private DialogLayer.OnSelectListener onSelectDialogExit = new DialogLayer.OnSelectListener() {
		@Override
		public void onSelect(DialogLayer layer) {
			// Selection 0 closes the server connection and returns to the main menu, keeping only
			// the background layer.
			if (layer.selection() == 0)
			{
				Battlenet.close();
				
				view().remainLayers("BackgroundLayer", true);
				BackgroundLayer background = (BackgroundLayer)view().findLayer("BackgroundLayer");
				// Picks a random background with IMath.randomWithRange(0, 2) before the main menu
				// is added.
				background.swap(IMath.randomWithRange(0, 2));
				view().addLayer(new MenuLayer(false));
			}
			else
			{
				layer.removeFromParent(true);
			}
		}
	};
	
	private OnDrawListener onDrawBottomMenus = new OnDrawListener() {
		@Override
		public void onDraw(Layer layer, Graphics graphics) {
			// Bottom bar background stretched over the bar's bounds.
			graphics.drawImage(MenuData.sharedData.images[46], layer.bounds());
		}
	};
	
	private OnDrawListener onDrawCoverChannelMenu = new OnDrawListener() {
		@Override
		public void onDraw(Layer layer, Graphics graphics) {
			// Alert animation drawn over the channel tab only while notifications are queued.
			if (_notifications.size() > 0)
			{
				byte[] frame = MenuData.sharedData.animations[12][_alertFrame];
				graphics.drawAnimation(frame, MenuData.sharedData.images, layer.center());
			}
		}
	};
	
	private OnDrawListener onDrawMenu = new OnDrawListener() {
		@Override
		public void onDraw(Layer layer, Graphics graphics) {
			Point point = layer.center();
			// The button's tag is its tab index, so its label is messages[280 + idx].
			int idx = layer.tagAsInt();
			
			// While a game layer is open, every tab is drawn plain with no selected highlight.
			if (_gameLayer != null)
			{
				graphics.setColor(Color.White);
				graphics.drawString(MenuData.sharedData.messages[280 + idx], point.x, point.y + 2, 5);
			}
			else if (layer.touching())
			{
				graphics.setColor(Color.White);
				graphics.drawString(MenuData.sharedData.messages[280 + idx], point.x, point.y + 2, 5);
			}
			else if (idx == _selection)
			{
				// The selected tab gets a highlight image and black text, drawn 2 pixels lower
				// like the other states.
				graphics.drawImage(MenuData.sharedData.images[47], point.x, point.y, 5);
				graphics.setColor(Color.Black);
				graphics.drawString(MenuData.sharedData.messages[280 + idx], point.x, point.y + 2, 5);
			}
			else
			{
				graphics.setColor(Color.White);
				graphics.drawString(MenuData.sharedData.messages[280 + idx], point, 5);
			}
		}
	};
	
	private OnTouchesListener onTouchesEndedMenu = new OnTouchesListener() {
		@Override
		public void onTouches(Layer layer) {
			Sound.sharedSound.playEffect(2, 1.f);
			
			setSelection(layer.tagAsInt());
		}
	};
	
	private OnDrawListener onDrawGameStart = new OnDrawListener() {
		@Override
		public void onDraw(Layer layer, Graphics graphics) {
			// Frame chosen from the current status's animation; onTimeout keeps _gameStartFrame
			// inside that animation's length.
			byte[] frame = MenuData.sharedData.animations[2 + _gameStartStatus][_gameStartFrame];
			graphics.drawAnimation(frame, MenuData.sharedData.images, layer.center());
		}
	};
	
	private OnDrawListener onDrawGameSelect = new OnDrawListener() {
		@Override
		public void onDraw(Layer layer, Graphics graphics) {
			// Dims the whole screen behind the two mode buttons.
			graphics.setColor(Color.f(0.f, 0.f, 0.f, 0.8f));
			graphics.drawRect(layer.bounds(), true);
			
			// The overlay's tag holds the highlighted button (-1 for none); once one is set, its
			// description messages[44 + tag] is drawn.
			if (layer.tagAsInt() >= 0)
			{
				String str = MenuData.sharedData.messages[44 + layer.tagAsInt()];
				graphics.setColor(Color.White);
				graphics.drawFormatString(str, 0.f, 240.f, 480.f, 80.f);
			}
		}
	};
	
	private OnDrawListener onDrawGameSelectButton = new OnDrawListener() {
		@Override
		public void onDraw(Layer layer, Graphics graphics) {
			// A button shows as pressed when the overlay's tag matches its own tag, so a highlight
			// survives until another button is chosen.
			boolean touching = (((Layer)(layer.parent())).tagAsInt() == layer.tagAsInt());
			
			graphics.drawImage(MenuData.sharedData.images[128 + (touching ? 1 : 0)], layer.center(), 5);
			// Each button has a two-image pair after images[130]; button 1 highlighted uses 130 +
			// 2 + 1 = 133.
			graphics.drawImage(MenuData.sharedData.images[130 + layer.tagAsInt() * 2 + (touching ? 1 : 0)], layer.center(), 5);
		}
	};
	
	private OnTouchesListener onTouchesBeganGameSelect = new OnTouchesListener() {
		@Override
		public void onTouches(Layer layer) {
			// Touching the overlay itself dismisses it.
			layer.removeFromParent(true);
		}
	};
	
	private OnTouchesListener onTouchesBeganGameSelectButton = new OnTouchesListener() {
		@Override
		public void onTouches(Layer layer) {
			// The first touch on a button only highlights it; a second touch on the same
			// highlighted button closes the overlay and opens ladder (tag 0) or rooms (tag 1).
			boolean touching = (((Layer)(layer.parent())).tagAsInt() == layer.tagAsInt());
			
			if (touching)
			{
				Sound.sharedSound.playEffect(2, 1.f);
				
				((Layer)(layer.parent())).removeFromParent(true);
				
				switch (layer.tagAsInt())
				{
				case 0:
					showLadderLayer();
					break;
				case 1:
					showRoomsLayer();
					break;
				}
			}
			else
			{
				((Layer)(layer.parent())).setTagAsInt(layer.tagAsInt());
				refresh();
			}
		}
	};
	
	private OnTouchesListener onTouchesEndedGameStart = new OnTouchesListener() {
		@Override
		public void onTouches(Layer layer) {
			Sound.sharedSound.playEffect(2, 1.f);
			
			// INIT or NONE opens the mode chooser; the transition and cancel states ignore taps
			// until their animations finish.
			switch (_gameStartStatus)
			{
			case GAME_START_INIT:
			case GAME_START_NONE:
				showGameSelect();
				break;
				
			// With the ladder layer open, a tap confirms the ladder options and sends the ready
			// request.
			case GAME_START_LADDER_SELECT:
				showLadderReady();
				break;
				
			// A tap during search asks the server to cancel; the button changes only when
			// receiveLadderCancel arrives.
			case GAME_START_LADDER_SEARCHING:
				Battlenet.requestLadderCancel();
				break;
				
			// In free play, a tap forwards to the rooms layer's quick start.
			case GAME_START_FREE_SELECT:
				if (_gameLayer instanceof RoomsLayer)
					((RoomsLayer)_gameLayer).quickStart();
				break;
			}
		}
	};
	
	private DialogLayer.OnSelectListener onSelectDialogPresentInventory = new DialogLayer.OnSelectListener() {
		@Override
		public void onSelect(DialogLayer layer) {
			if (layer.selection() == 0)
			{
				// Selection 0 switches to the shop tab and opens the inventory over it.
				setSelection(NETWORK_MENU_SHOP);
				
				layer.view().addLayerAsPopup(new InventoryLayer());
			}
			
			layer.removeFromParent(true);
		}
	};
	
	public BattlenetMenuLayer(int selection)
	{
		// Full 480x320 screen; the 0.05 second timeout paces onTimeout and thus every animation
		// frame.
		setFrame(0.f, 0.f, 480.f, 320.f);
		setTransition(32);
		setTimeoutDuration(0.05f);
		
		Button prevLayer = new Button();
		prevLayer.setFrame(1.f, 1.f, 47.f, 47.f);
		prevLayer.setDrawListener(onDrawPrev);
		prevLayer.setTouchesEndedListener(onTouchesEndedPrev);
		addLayer(prevLayer);
		
		addLayer(new CashLayer());
		
		Layer gameStartLayer = new Layer();
		gameStartLayer.setFrame(157.f, 0.f, 165.f, 48.f);
		gameStartLayer.setDrawListener(onDrawGameStart);
		gameStartLayer.setTouchesEndedListener(onTouchesEndedGameStart);
		addLayer(gameStartLayer);
		
		float x = 52.f;
		float y = 288.f;
		// Buttons share the width between 52-pixel margins: (480 - 104) / 5 = 75.2, so they start
		// at x = 52, 127.2, 202.4, 277.6 and 352.8.
		float w = (480.f - x * 2) / (float)NETWORK_MENU_COUNT;
		_bottomMenus = new Layer();
		_bottomMenus.setFrame(0.f, y, 480.f, 32.f);
		_bottomMenus.setDrawListener(onDrawBottomMenus);
		
		for (int i = 0; i < NETWORK_MENU_COUNT; i ++)
		{
			Button menuLayer = new Button();
			menuLayer.setTagAsInt(i);
			menuLayer.setFrame(x, 0.f, w, 30.f);
			menuLayer.setDrawListener(onDrawMenu);
			menuLayer.setTouchesEndedListener(onTouchesEndedMenu);
			// Only the channel tab draws the notification alert on top of itself.
			if (i == NETWORK_MENU_CHANNEL)
				menuLayer.setDrawCoverListener(onDrawCoverChannelMenu);
			_bottomMenus.addLayer(menuLayer);
			x += w;
			
			// Tab containers share the area between the top buttons and the bottom bar, which
			// matches the rectangle onDraw darkens.
			_contentLayers[i] = new Layer();
			_contentLayers[i].setFrame(0.f, 50.f, 480.f, 238.f);
			_contentLayers[i].setTransition(32);
		}
		
		addLayer(_bottomMenus);
	
		// Created after the bottom bar is added, so nothing may draw the channel button before
		// this list exists.
		_notifications = new ArrayList<String>(256);
		
		// Registers the delegate with the Battlenet client for this list of message codes.
		Battlenet.addDelegate(networkDelegate, 
								(short) 504, 
								(short) 601, 
								(short) 602,
								(short) 603,
								(short) 604,
								(short) 605,
								(short) 606,
								(short) 507,
								(short) 508,
								(short) 509,
								(short) 5010,
								(short) 708,
								(short) 705,
								(short) 1001,
								(short) 1002,
								(short) 806,
								(short) 905,
								(short) 902,
								(short) 903,
								(short) 904,
								(short) 906,
								(short) 907,
								(short) 908,
								(short) 1200);
		
		// Ladder and rooms leave _selection at 0, so closing that game layer later shows the
		// profile tab.
		switch (selection)
		{
		case NETWORK_MENU_CHANNEL:
			setSelection(selection);
			break;
			
		// The channel content is not pre-filled here, so the channel tab builds its ChannelLayer
		// only when first selected.
		case NETWORK_MENU_LADDER:
			showLadderLayer();
			break;
			
		case NETWORK_MENU_ROOMS:
			showRoomsLayer();
			break;
			
		// A ChannelLayer is placed in the channel container up front, so the channel view exists
		// even when another tab opens first; with selection 0, setSelection finds the same tab
		// empty and calls applySelection.
		default:
			_contentLayers[NETWORK_MENU_CHANNEL].addLayer(new ChannelLayer());
			setSelection(selection);
		}
		
		Sound.sharedSound.playBGM(0, true);
	}
	
	public void onDraw(Graphics graphics)
	{
		// Darkens the content area behind the tab pages.
		graphics.setColor(Color.f(0.f, 0.f, 0.f, 0.5f));
		graphics.drawRect(0.f, 50.f, 480.f, 238.f, true);
	}
	
	public void onStateChanged()
	{
		// On entering state 2, pending presents trigger a dialog whose text is formatted with
		// their count.
		if (state() == 2 && Battlenet.presentCount() != 0)
		{
			DialogLayer dialog = new DialogLayer(String.format(MenuData.sharedData.messages[193], Battlenet.presentCount()), 2);
			dialog.setSelectListener(onSelectDialogPresentInventory);
			view().addLayerAsPopup(dialog);
		}
	}

	private void applySelection()
	{
		// Drops any pages in the current tab before building its root page.
		_contentLayers[_selection].clearLayers(true);
		
		Layer content = null;
		
		switch (_selection)
		{		
		case NETWORK_MENU_PROFILE:
			content = new ProfileLayer();
			break;
			
		case NETWORK_MENU_CHANNEL:
			content = new ChannelLayer();
			break;
			
		// The board tab replaces the whole lobby: this layer's children are cleared, the
		// background is swapped and ForumLayer is added to the view, so no content is added to a
		// container.
		case NETWORK_MENU_BOARD:
			clearLayers(true);
			((BackgroundLayer)view().findLayer("BackgroundLayer")).swap(3);
			view().addLayer(new ForumLayer());
			break;
			
		case NETWORK_MENU_RANKING:
			content = new RankingsLayer();
			break;
			
		case NETWORK_MENU_SHOP:
			content = new ShopLayer();
			break;
		}
		
		// Every other tab pushes its root page and attaches its container to this layer.
		if (_selection != NETWORK_MENU_BOARD)
		{
			_contentLayers[_selection].addLayer(content);
			addLayer(_contentLayers[_selection]);
		}
	}
	
	public void setSelection(int selection)
	{
		// With a game layer open, only the target tab is recorded; onStateChangedGame shows it
		// once that layer reaches state 1.
		if (_gameLayer != null)
		{
			_selection = selection;
			_gameLayer.removeFromParent(true);
		}
		else if (_selection == selection)
		{
			// Tapping the current tab with pages open asks whether to return to its root page; an
			// empty tab is simply built.
			if (_contentLayers[selection].layers().size() != 0)
			{
				DialogLayer dialog = new DialogLayer(MenuData.sharedData.messages[130], 2);
				dialog.setSelectListener(onSelectDialogGoHome);
				view().addLayerAsPopup(dialog);
			}
			else
			{
				applySelection();
			}
		}
		else
		{
			// Switching tabs detaches the old container but keeps its pages, so returning to a tab
			// resumes where it was.
			_contentLayers[_selection].removeFromParent(true);
			
			_selection = selection;
			if (_contentLayers[_selection].layers().size() != 0)
				addLayer(_contentLayers[_selection]);
			else
				applySelection();
		}
	}

	public TabPageLayer page()
	{
		List<Layer> pages = _contentLayers[_selection].layers();
		// The visible page is the last child of the tab container, or null when the tab is empty.
		return pages.isEmpty() ? null : (TabPageLayer)pages.get(pages.size() - 1);
	}
	
	public int pageCount()
	{
		return _contentLayers[_selection].layers().size();
	}
	
	public boolean ladderProcessing()
	{
		// True from the moment the server accepts the ladder request until the game starts or the
		// cancel animation finishes.
		switch (_gameStartStatus)
		{
		case GAME_START_LADDER_SEARCHING_TRANSITION:
		case GAME_START_LADDER_SEARCHING:
		case GAME_START_LADDER_CANCEL:
		case GAME_START_LADDER_START:
			return true;
		}
		
		return false;
	}
	
	public void push(TabPageLayer page)
	{
		// Pages added here stack on the current tab and become the page() result.
		_contentLayers[_selection].addLayer(page);
	}
	
	public void onTimeout()
	{
		// Advances the button animation; when it wraps, transient states move on, so LADDER_CANCEL
		// becomes INIT and LADDER_SEARCHING_TRANSITION becomes LADDER_SEARCHING.
		int count = MenuData.sharedData.animations[2 + _gameStartStatus].length;
		if (++_gameStartFrame >= count)
		{
			_gameStartFrame = 0;
			
			switch (_gameStartStatus)
			{
			case GAME_START_INIT:
				_gameStartStatus = GAME_START_NONE;
				break;
				
			case GAME_START_LADDER_SELECT_TRANSITION:
				_gameStartStatus = GAME_START_LADDER_SELECT;
				break;
				
			case GAME_START_LADDER_SEARCHING_TRANSITION:
				_gameStartStatus = GAME_START_LADDER_SEARCHING;
				break;
				
			case GAME_START_LADDER_CANCEL:
				_gameStartStatus = GAME_START_INIT;
				break;
				
			// The lobby ends here: all view layers but the background are removed and the game is
			// started with the ladder room.
			case GAME_START_LADDER_START:
				view().remainLayers("BackgroundLayer", false);
				view().addLayer(new GameStartLayer(_ladderRoom));
				break;
			}
		}
	
		// The alert animation loops independently of the game-start state.
		count = MenuData.sharedData.animations[12].length;
		if (++_alertFrame >= count)
			_alertFrame = 0;
		
		// Redraws every tick so both animations advance on screen.
		refresh();
	}
	
	private void showLadderLayer()
	{
		// The tab container is detached while the ladder layer is shown; onStateChangedGame
		// reattaches it.
		_gameStartStatus = GAME_START_LADDER_SELECT_TRANSITION;
		_gameStartFrame = 0;
		_contentLayers[_selection].removeFromParent(true);
		_gameLayer = new LadderLayer();
		_gameLayer.setStateChangedListener(onStateChangedGame);
		addLayer(_gameLayer);
	}
	
	private void showRoomsLayer()
	{
		// FREE_SELECT makes the game-start button trigger the rooms layer's quick start.
		_gameStartStatus = GAME_START_FREE_SELECT;
		_gameStartFrame = 0;
		_contentLayers[_selection].removeFromParent(true);
		_gameLayer = new RoomsLayer();
		_gameLayer.setStateChangedListener(onStateChangedGame);
		addLayer(_gameLayer);
	}
	
	private void showGameSelect()
	{
		Layer layer = new Layer();
		// Tag -1 means no mode button is highlighted yet; the buttons write their own tag here
		// when first touched.
		layer.setTagAsInt(-1);
		layer.setFrame(0.f, 0.f, 480.f, 320.f);
		layer.setTransition(32);
		layer.setTransitionDuration(0.25f);
		layer.setDrawListener(onDrawGameSelect);
		layer.setTouchesBeganListener(onTouchesBeganGameSelect);
		
		Layer button = new Layer();
		button.setTagAsInt(0);
		// Two equal 234x156 buttons side by side with a 6-pixel gap; tag 0 opens ladder and tag 1
		// rooms.
		button.setFrame(3.f, 82.f, 234.f, 156.f);
		button.setDrawListener(onDrawGameSelectButton);
		button.setTouchesBeganListener(onTouchesBeganGameSelectButton);
		layer.addLayer(button);
		
		button = new Layer();
		button.setTagAsInt(1);
		button.setFrame(243.f, 82.f, 234.f, 156.f);
		button.setDrawListener(onDrawGameSelectButton);
		button.setTouchesBeganListener(onTouchesBeganGameSelectButton);
		layer.addLayer(button);
		
		view().addLayer(layer);
	}
	
	private void showLadderReady()
	{
		// Only acts while the ladder layer is open, since the ladder options come from it.
		if (_gameLayer != null)
		{
			_gameLayer.removeFromParent(true);
			
			// Options are saved before they are read for the request.
			Option.sharedOption.save();
			
			// Player count doubles the mode number plus one: mode 0 gives 2 players, mode 1 gives
			// 4.
			int playerCount = (Option.sharedOption.ladderMode + 1) * 2;
			List<Integer> excludedMaps = Option.sharedOption.ladderExcludedMaps[Option.sharedOption.ladderMode];
			
			Battlenet.requestLadderReady(Option.sharedOption.ladderRace, playerCount, excludedMaps);
			
			// Puts the tab content back now that the ladder layer has been removed.
			addLayer(_contentLayers[_selection]);
		}
	}
	
	public void pushNotification(String msg)
	{
		// Queued without a size check; the 256 given at construction is only the list's starting
		// capacity.
		_notifications.add(msg);
	}
	
	public String popNotification()
	{
		if (_notifications.isEmpty())
			return null;
		
		// Messages come out in arrival order; returns null when the queue is empty.
		String msg = _notifications.get(0);
		_notifications.remove(0);
		
		return msg;
	}
}
