/*
 * Shows a small popup of actions for one account, built only after the server reports that
 * account's status and its relation to the player. The constructor registers a delegate for
 * message 800 and requests the status, and until the reply the popup shows a waiting message with
 * no buttons. receiveUserStatus then adds one Button per allowed action, tagged with its constant,
 * and resizes the popup to fit. Touching a button records the choice in _selection, carries it out
 * through Battlenet or the menu layers, and closes the popup.
 */
package com.zalrivio.android.client.Interface.Popup;

import com.zalrivio.android.client.Data.MenuData;
import com.zalrivio.android.client.Interface.Battlenet.BattlenetMenuLayer;
import com.zalrivio.android.client.Interface.Channel.ChannelLayer;
import com.zalrivio.android.client.Interface.Common.CommonInterface;
import com.zalrivio.android.client.Interface.Common.DialogLayer;
import com.zalrivio.android.client.Interface.Profile.ProfileLayer;
import com.zalrivio.android.client.Network.Battlenet;
import com.zalrivio.android.client.Network.MessageTarget;
import com.zalrivio.android.client.Network.NetworkDelegate;
import com.zalrivio.android.client.Sound.Sound;
import com.zalrivio.android.igame.graphics.Graphics;
import com.zalrivio.android.igame.layer.Button;
import com.zalrivio.android.igame.layer.Layer;
import com.zalrivio.android.igame.types.Color;
import com.zalrivio.android.igame.types.ColorPoint;
import com.zalrivio.android.igame.types.Point;
import com.zalrivio.android.igame.types.Rect;

import java.util.ArrayList;
import java.util.List;

public class UserMenuLayer extends Layer {

	public UserMenuLayer(Point p, int accountId, String name) {
		setFrame(p.x, p.y, 153, 50);
		setTransition(32);
		setTransitionDuration(0.25f);

		// -1 marks that no status reply has arrived; onDraw reads it only once _done is true.
		_relation = -1;
		_accountId = accountId;
		_accountName = name;

		Battlenet.addDelegate(networkDelegate, (short) 800);
		// CLOSE_MENU is the default, so a menu dismissed without a choice reports no action.
		_selection = CLOSE_MENU;
    
		_done = false;
		Battlenet.requestUserStatus(accountId);
    }

    /**
     * Each constant is both a button tag and an offset into the labels: a button shows
     * messages[251 + tag], so SHOW_PROFILE uses messages[251] and CLOSE_MENU messages[260].
     */
    public static final int SHOW_PROFILE	= 0x0;
    public static final int SEND_MESSAGE	= 0x1;
    public static final int INVITE_CHANNEL	= 0x2;
    public static final int BLOCK_CHANNEL	= 0x3;
    public static final int ADD_FRIEND		= 0x4;
    public static final int ACCEPT_FRIEND	= 0x5;
    public static final int DENY_FRIEND		= 0x6;
    public static final int DELETE_FRIEND	= 0x7;
    public static final int BLOCK			= 0x8;
    public static final int CLOSE_MENU		= 0x9;

	@Override
    public void onDraw(Graphics g) {
		CommonInterface.drawOuterBox(g, bounds());

		String status;
		if(!_done) {
			status = String.format("%s", MenuData.sharedData.messages[212]);
		} else {
			// Relation 4 shows only the relation label, messages[205]. Otherwise both parts index
			// fixed bases: status 2 with relation 3 gives messages[243] / messages[204].
			if(_relation == 4) {
				status = String.format("%s", MenuData.sharedData.messages[_relation + 201]);
			} else {
				status = String.format("%s/%s", MenuData.sharedData.messages[_status + 241], MenuData.sharedData.messages[_relation + 201]);
			}
		}

		g.setColor(Color.ui(0xffe075ff));
		g.drawString(status, width() / 2, 20, 5);
    }
	
    public void onTouchesCancelled() {
    	Sound.sharedSound.playEffect(2, 1.0f);
		removeFromParent(true);
    }

    private OnDrawListener onDrawMenu = new OnDrawListener() {
    	@Override public void onDraw(Layer l, Graphics g) {
    		int menu = l.tagAsInt();

			// Two lines fade from the middle of the top edge toward points 10 pixels in from each
			// side, forming a divider. A touched item adds a highlight that is strongest at the
			// centre.
			g.drawGradientLine(ColorPoint.make(l.width() / 2, 0, Color.Black), ColorPoint.make(10, 0, Color.Transparent));
			g.drawGradientLine(ColorPoint.make(l.width() / 2, 0, Color.Black), ColorPoint.make(l.width() - 10, 0, Color.Transparent));

    		if(l.touching()) {
				g.drawHorizontalGradientRect(0, 0, l.width() / 2, l.height(), Color.Transparent, Color.ui(0xffe075ff), true);
				g.drawHorizontalGradientRect(l.width() / 2, 0, l.width() / 2, l.height(), Color.ui(0xffe075ff), Color.Transparent, true);
    		}

    		g.setColor(Color.Black);
    		g.drawString(MenuData.sharedData.messages[251 + menu], l.center(), 5);
    	};
    };

    private OnTouchesListener onTouchesEndedMenu = new OnTouchesListener() {
    	@Override public void onTouches(Layer l) {

			Sound.sharedSound.playEffect(2, 1.0f);

    		// The tag set in receiveUserStatus names the item. CLOSE_MENU matches no case and only
    		// falls through to closing the menu.
    		_selection = l.tagAsInt();

			BattlenetMenuLayer networkMenuLayer = (BattlenetMenuLayer) l.view().findLayer("BattlenetMenuLayer");

			switch(_selection) {
				case SHOW_PROFILE:
					// If the profile page already shown belongs to this account, messages[108] is
					// shown instead of pushing a second copy.
					if(networkMenuLayer.page() instanceof ProfileLayer && ((ProfileLayer) networkMenuLayer.page())._accountId == _accountId) {
						l.view().addLayerAsPopup(new DialogLayer(MenuData.sharedData.messages[108], 1));
					} else networkMenuLayer.push(new ProfileLayer(_accountId));
					break;
				case SEND_MESSAGE:
					if(networkMenuLayer._selection != 1) {
						networkMenuLayer.setSelection(1);
					}

					MessageTarget mt = Battlenet.addMessageTarget(_accountId, _accountName);

					ChannelLayer channelLayer = (ChannelLayer) l.view().findLayer("ChannelLayer");
					if(channelLayer != null) {
						// Remove every sibling layer after the first one
						for(int i = 1; i < channelLayer.parent().layers().size(); i ++) {
							((Layer) channelLayer.parent().layers().get(i)).removeFromParent(true);
						}
						channelLayer.focusMessageTarget(mt);
					}
					break;
				case INVITE_CHANNEL:
					Battlenet.requestInviteChannel(_accountId, _accountName);
					break;
				case BLOCK_CHANNEL:
					Battlenet.requestBlockChannel(_accountId, _accountName);
					break;
				case ADD_FRIEND:
				case ACCEPT_FRIEND:
					Battlenet.requestAddFriend(_accountId, _accountName);
					break;
				case DENY_FRIEND:
				case DELETE_FRIEND:
					Battlenet.requestDeleteFriend(_accountId, _accountName);
					break;
				case BLOCK:
					l.view().addLayerAsPopup(new BlockLayer(_accountId));
					break;
			}

    		// Every choice ends here, including those that open another popup.
    		removeFromParent(true);
    	}
	};

	public int _accountId;
	String _accountName;

	int _status;
	int _relation;
	boolean _done;

	public int _selection;

	private NetworkDelegate networkDelegate = new NetworkDelegate() {
		public void receiveUserStatus(int accountId, int status, int relation, boolean admin) {
			// Replies for any other account are ignored.
			if(_accountId == accountId) {
				_status = status;
				_relation = relation;
				_done = true;

				List<Integer> items = new ArrayList<Integer>(12);
				// SHOW_PROFILE always comes first and CLOSE_MENU last. Status decides the chat
				// items, and relation 4 drops SEND_MESSAGE in every status. Relation decides the
				// friend items: 0 offers adding, 1 accepting or denying, and 2 or 3 deleting.
				// BLOCK is offered only when admin is true.
				items.add(SHOW_PROFILE);
				switch(status) {
					case 0:
						if(relation != 4) {
							items.add(SEND_MESSAGE);
							items.add(BLOCK_CHANNEL);
						}
						break;
					case 1:
					case 3:
						if(relation != 4) items.add(SEND_MESSAGE);
						break;
					case 2:
						if(relation != 4) items.add(SEND_MESSAGE);
						if(relation == 3) items.add(INVITE_CHANNEL);
						break;
					default:
						break;
				}
				switch(relation) {
					case 0:
						items.add(ADD_FRIEND);
						break;
					case 1:
						items.add(ACCEPT_FRIEND);
						items.add(DENY_FRIEND);
						break;
					case 2:
					case 3:
						items.add(DELETE_FRIEND);
						break;
				}
				if(admin) items.add(BLOCK);
				items.add(CLOSE_MENU);
        
				int y = 0;
				for(Integer item:items) {
					Button l = new Button();
					l.setTag(item);
					// Buttons stack from y = 30, below the status text drawn at y = 20. Each is 26
					// pixels high and inset 4 pixels on both sides.
					l.setFrame(4, y + 30, width() - 8, 26);
					l.setDrawListener(onDrawMenu);
					l.setTouchesEndedListener(onTouchesEndedMenu);
					y += 26;
					addLayer(l);

				}
        
				// Keep the menu above the bottom edge of the screen
				Rect f = frame();
				// Height is the 30-pixel header, the buttons and a 10-pixel margin. Status 0,
				// relation 0 and no admin give five items, so y = 130 and height = 170. A menu
				// opened at y = 200 would end at 370, past 288, so it moves up to 288 - 170 = 118.
				f.height = y + 30 + 10;
				if(f.y + f.height > 288) f.y = 288 - f.height;
				setFrame(f);

			}
		}
	};
}
