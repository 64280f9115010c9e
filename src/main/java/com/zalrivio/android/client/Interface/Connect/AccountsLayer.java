/*
 * Shows the player's online accounts as flickable pages with two arrows, plus buttons to leave
 * online mode and to start account creation. The constructor builds the child layers, registers
 * networkDelegate with Battlenet and at once requests the account list and any qualified rewards.
 * Replies arrive through networkDelegate, which fills _flicker, shows a create panel when the list
 * is null, or opens dialogs. Creating goes requestItems, then receiveItems, then a confirm dialog
 * tagged with the ProductItem, then onSelectDialogConsumeItem, which opens AccountInputLayer.
 * onTimeout steps _seq, the frame shared by both arrow animations.
 */
package com.zalrivio.android.client.Interface.Connect;

import com.zalrivio.android.client.Data.BaseData;
import com.zalrivio.android.client.Data.MenuData;
import com.zalrivio.android.client.Data.Option;
import com.zalrivio.android.client.Data.RewardData;
import com.zalrivio.android.client.Interface.Battlenet.BattlenetMenuLayer;
import com.zalrivio.android.client.Interface.Battlenet.CashLayer;
import com.zalrivio.android.client.Interface.Common.CommonInterface;
import com.zalrivio.android.client.Interface.Common.DialogLayer;
import com.zalrivio.android.client.Interface.Menu.BackgroundLayer;
import com.zalrivio.android.client.Interface.Menu.MenuLayer;
import com.zalrivio.android.client.Network.Battlenet;
import com.zalrivio.android.client.Network.License;
import com.zalrivio.android.client.Network.NetworkDelegate;
import com.zalrivio.android.client.Reward.Reward;
import com.zalrivio.android.client.Shop.ProductItem;
import com.zalrivio.android.client.Sound.Sound;
import com.zalrivio.android.client.User.Account;
import com.zalrivio.android.igame.graphics.Graphics;
import com.zalrivio.android.igame.image.Image;
import com.zalrivio.android.igame.layer.Button;
import com.zalrivio.android.igame.layer.Flicker;
import com.zalrivio.android.igame.layer.Layer;
import com.zalrivio.android.igame.layer.TextBox;
import com.zalrivio.android.igame.types.Color;
import com.zalrivio.android.igame.types.Point;
import com.zalrivio.android.igame.utils.IMath;
import com.zalrivio.android.igame.view.EAGLView;

import java.util.List;

import junit.framework.Assert;

public class AccountsLayer extends Layer {
	/**
	 * Holds one AccountLayer per account; its selected index and flip progress drive both arrows'
	 * touch and draw code.
	 */
	Flicker _flicker;
	
	public AccountsLayer() {
		setFrame(0,0,480,320);
		
		setTransition(32);
		// The timeout duration paces onTimeout calls, and each call advances the arrow animation
		// by one frame.
		setTimeoutDuration(0.1f);
		
		_flicker = new Flicker();
		_flicker.setFrame(bounds());
		
		addLayer(_flicker);
		
		Button button = new Button();
		button.setFrame(1,1,47,47);
		button.setDrawListener(onDrawExit);
		button.setTouchesEndedListener(onTouchesEndedExit);
		addLayer(button);
		
		button = new Button();
		button.setFrame(432,1,47,47);
		button.setDrawListener(onDrawCreate);
		button.setTouchesEndedListener(onTouchesEndedCreate);
		addLayer(button);
		
		// Both arrow layers share one touch listener and one draw listener and are told apart only
		// by their int tag. Tag 1 (right side) calls selectPrev and draws animations[1]; tag 0
		// (left side) calls selectNext and draws animations[0].
		Layer layer = new Layer();
		layer.setTagAsInt(1);
		layer.setFrame(401,143,38,35);
		layer.setTouchesBeganListener(onTouchesBeganFlipButton);
		layer.setDrawListener(onDrawFlipButton);
		addLayer(layer);
		
		layer = new Layer();
		layer.setTagAsInt(0);
		layer.setFrame(41,143,38,35);
		layer.setTouchesBeganListener(onTouchesBeganFlipButton);
		layer.setDrawListener(onDrawFlipButton);
		addLayer(layer);
		
		//Cash layer
		layer = new CashLayer();
		addLayer(layer);
		
		// Registration comes before the requests below so that their replies can be delivered to
		// networkDelegate.
		Battlenet.addDelegate(networkDelegate,
				(short) 400,
				(short) 404,
				(short) 401,
				(short) 1400,
				(short) 1402);
		
		Battlenet.requestAccounts();

		// Rewards are requested only when at least one qualifies; the reply is handled in
		// receiveReward.
		List<Integer> rewards = RewardData.sharedReward.qualifiedRewards();
		if (rewards.size() > 0) {
			Battlenet.requestRewards(rewards);
		}
		
		TextBox descTextBox = new TextBox();
		descTextBox.setFrame(138, 5, 310, 60);
		
		// The text follows the configured support language: German for "de" in any letter case,
		// English for everything else.
		if (Option.sharedOption.getSupportLanguage().equalsIgnoreCase("de")) {
			descTextBox.setText("Nach der Online-Registrierung kostenlose Maps aus dem Store runterladen, um Spiel zu starten.");
			
		} else {
			descTextBox.setText("To start a game, please download free game maps you can find in shop after registration to online mode.");
		}
		addLayer(descTextBox);
	}
	
	/**
	 * Current frame of the arrow animations, shared by both arrows; onTimeout keeps it within 0 to
	 * animations[0].length - 1.
	 */
	int _seq;
	
	@Override
	public void onDraw(Graphics g) {
		super.onDraw(g);
	}
	
	@Override
	public void onTimeout() {
		super.onTimeout();
		
		// Wraps around, so with 8 frames _seq runs 0 to 7 and then back to 0; refresh() then
		// redraws with the new frame.
		if (_seq < MenuData.sharedData.animations[0].length - 1) {
			_seq++;
		} else {
			_seq = 0;
		}
		
		refresh();
	}
	
	private Layer.OnTouchesListener onTouchesBeganFlipButton = new Layer.OnTouchesListener() {

		@Override
		public void onTouches(Layer sender) {
			
			// Taps are ignored while a flip is under way (progress not 0), so a second tap cannot
			// start a new selection mid-animation.
			if (_flicker.progress() == 0) {
				
				if (sender.tagAsInt() == 1) {
					_flicker.selectPrev();
				} else {
					_flicker.selectNext();
				}
			}
		}
	};
	
	private Layer.OnDrawListener	onDrawFlipButton = new Layer.OnDrawListener() {
		
		@Override
		public void onDraw(Layer sender, Graphics g) {

			float a;
			
			if (sender.touching() == true) {
				
				a = 0.5f;
				g.setColor(Color.l(a));
				
			} else {
				
				// Fades the arrow out and back in over a flip. A progress magnitude of 0 gives
				// alpha 1, 0.25 gives 0.5, 0.5 gives 0, 0.75 gives 0.5 and 1 gives 1 again. While
				// the arrow is touched, a fixed 0.5 colour is used instead.
				a = (float) Math.abs(_flicker.progress());
				if (a <= 0.5f) {
					a = 1 - 2*a;
				} else {
					a = 2*(a - 0.5f);
				}
				g.setColor(Color.a(a));
				
			}
			
			int index = _flicker.selectedIndex();
			
			// Past the halfway point the flip counts as landing on the neighbour, so the arrows
			// reflect the item about to be selected: progress -0.6 with selected index 2 tests
			// index 1.
			if (_flicker.progress() < -0.5f) {
				index--;
			} else if (_flicker.progress() > 0.5f) {
				index++;
			}
			
			// The tag 0 arrow is drawn only if an item exists after the index, and the tag 1 arrow
			// only if one exists before it; with a single account neither arrow is drawn.
			if (sender.tagAsInt() == 0) {
				if (index < _flicker.items().size() - 1) {
					g.drawAnimation(MenuData.sharedData.animations[0][_seq], MenuData.sharedData.images, sender.center());
				}
			} else {
				if (index > 0) {
					g.drawAnimation(MenuData.sharedData.animations[1][_seq], MenuData.sharedData.images, sender.center());
				}
			}
		}
		
	};
	
	private Layer.OnDrawListener onDrawCreateLayer = new Layer.OnDrawListener() {
		
		@Override
		public void onDraw(Layer sender, Graphics g) {
			CommonInterface.drawDialog(g, sender.bounds());
			
			// The text height loses 40 for padding and a further 42, so the text stays above the
			// button placed at y 120 in the 180-high panel.
			String str = String.format(MenuData.sharedData.messages[81], License.sharedLicense().email);
			g.drawFormatString(str, 40, 20, sender.width() - 80, sender.height() - 40 - (42), 4);

		}
	};
	
	private Layer.OnDrawListener onDrawFreeCreate = new Layer.OnDrawListener() {
		
		@Override
		public void onDraw(Layer sender, Graphics g) {
			Point pt = sender.center();
			
			// Image 24 is the idle face and 25 the pressed one; the exit button (2/3) and the
			// create button (10/11) use the same index+1-while-touched pattern.
			int index = 24;
			
			if (sender.touching() == true) {
				index++;
			}
			
			Image img = MenuData.sharedData.images[index];
			g.drawImage(img, pt, 5);
			
			g.setColor(Color.Black);
			g.drawString(MenuData.sharedData.messages[82], pt, 5);
		}
		
	};
	
	private Layer.OnTouchesListener onTouchesEndedFreeCreate = new Layer.OnTouchesListener() {
		
		@Override
		public void onTouches(Layer sender) {
			Sound.sharedSound.playEffect(2, 1.0f);
			
			// Opens account input with id 0 and no name, the same call used for product code 0 in
			// onSelectDialogConsumeItem.
			view().addLayerAsPopup(new AccountInputLayer(0, null));
		}
	};
	
	private Layer.OnDrawListener onDrawExit = new Layer.OnDrawListener() {
		
		@Override
		public void onDraw(Layer sender, Graphics g) {
			
			int index = 2;
			
			if (sender.touching() == true) {
				index++;
			}
			
			Image img = MenuData.sharedData.images[index];
			g.drawImage(img, sender.center(), 5);
		}
	};
	
	private Layer.OnTouchesListener onTouchesEndedExit = new Layer.OnTouchesListener() {
		
		@Override
		public void onTouches(Layer sender) {
			Sound.sharedSound.playEffect(2, 1.0f);
			
			// Closes the online link, strips the view down to the background layer, reshuffles it
			// and returns to the main menu. The cast assumes a layer named BackgroundLayer is
			// still there after remainLayers.
			Battlenet.close();
			
			sender.view().remainLayers("BackgroundLayer", true);
			
			BackgroundLayer background = (BackgroundLayer) sender.view().findLayer("BackgroundLayer");
			background.swap(IMath.randomWithRange(0, 2));
			sender.view().addLayer(new MenuLayer(false));
		}
	};
	
	private Layer.OnDrawListener onDrawCreate = new Layer.OnDrawListener() {
		
		@Override
		public void onDraw(Layer sender, Graphics g) {
			int index = 10;
			
			if (sender.touching() == true) {
				index++;
			}
			
			Image img = MenuData.sharedData.images[index];
			g.drawImage(img, sender.center(), 5);
		}
	};
	
	private Layer.OnTouchesListener onTouchesEndedCreate = new Layer.OnTouchesListener() {
		
		@Override
		public void onTouches(Layer sender) {
			Sound.sharedSound.playEffect(2, 1.0f);
			
			// Does not create an account directly; it asks for items with code 0, and the reply is
			// handled by receiveItems.
			Battlenet.requestItems(0, true);
		}
	};

	private NetworkDelegate networkDelegate = new NetworkDelegate() {
		@Override
		public void receiveAccounts(Account[] accounts) {
			// Any earlier create panel is removed first, so repeated replies do not stack panels.
			removeLayers("CreateLayer", false);
			
			// A null array means no accounts, so the create panel with its single button is shown.
			// A non-null array, even an empty one, only rebuilds the flicker, and each
			// AccountLayer gets true when there is more than one account.
			if (accounts != null) {
				_flicker.clearItems();
				
				for (Account account : accounts) {
					AccountLayer accountLayer = new AccountLayer(account, (accounts.length > 1));
					_flicker.addItem(accountLayer);
				}
				
				
			} else {
				Layer createLayer = new Layer();
				createLayer.setName("CreateLayer");
				createLayer.setFrame(80,70,320,180);
				createLayer.setDrawListener(onDrawCreateLayer);
				
				Button button = new Button();
				button.setFrame(114,120,92,40);
				button.setDrawListener(onDrawFreeCreate);
				button.setTouchesEndedListener(onTouchesEndedFreeCreate);
				createLayer.addLayer(button);
				
				addLayer(createLayer);
			}
		}
		@Override
		public void receiveDeleteAccount(int rtn) {
			// On success the list is reloaded and comes back through receiveAccounts; any other
			// value shows an error dialog if the layer is still in a view.
			if (rtn == 0) {
				Battlenet.requestAccounts();
			} else {
				
				EAGLView view = view();
				
				if (view != null) {
					view.addLayerAsPopup(new DialogLayer(MenuData.sharedData.messages[85], 1));
				}
			}
		}
		@Override
		public void receiveAccountLogin(int rtn) {
			EAGLView view = view();
			
			if (view != null) {
				
				// On success this layer removes itself and BattlenetMenuLayer is added; the view
				// was read into a local beforehand, so it is still available after removal.
				if (rtn == 0) {
					removeFromParent(true);
					view.addLayer(new BattlenetMenuLayer(0));
				} else {
					view.addLayerAsPopup(new DialogLayer(MenuData.sharedData.messages[163], 1));
				}
			}
		}
		@Override
		public void receiveItems(int code, int rtn, Object[] items) {
			
			// Replies are acted on only when this layer's state is at least 2, and only for item
			// codes 0 and 1; everything else is dropped.
			if (state() >= 2) {
				
				if (code == 0 || code == 1) {
					EAGLView view = view();
					
					if (view != null) {
						
						switch (rtn) {
						// rtn 1 carries at least one ProductItem. The first one is kept as the
						// dialog's tag so that onSelectDialogConsumeItem can read it back after
						// the choice.
						case 1:
							
							Assert.assertNotNull(items);
							ProductItem productItem = (ProductItem) items[0];
							
							DialogLayer dialog = new DialogLayer(String.format(MenuData.sharedData.messages[154], productItem._itemName), 2);
							dialog.setTag(productItem);
							dialog.setSelectListener(onSelectDialogConsumeItem);
							
							view.addLayerAsPopup(dialog);
							
							break;
						case 2:
							
							// rtn 2 shows one of two messages depending on whether code is 0 or 1.
							if (code == 0) {
								view.addLayerAsPopup(new DialogLayer(MenuData.sharedData.messages[249], 1));
							} else {
								view.addLayerAsPopup(new DialogLayer(MenuData.sharedData.messages[250], 1));
							}
							
							break;
							
						default:
							break;
						}
					}
				}
			}
		}
		@Override
		public void receiveReward(int rtn, Reward[] rewards) {
			EAGLView view = view();

			// Nothing is marked or saved unless a view exists and at least one reward arrived.
			if (view != null && rewards != null && rewards.length > 0) {

				StringBuffer buf = new StringBuffer();

				for (Reward reward: rewards) {
					// Each reward is marked completed and adds one line to a single dialog text;
					// save() runs once, after the loop.
					RewardData.sharedReward.completed(reward._rewardId);
					buf.append(String.format(BaseData.sharedData.messages[40], reward._name) + "\n");
				}

				RewardData.sharedReward.save();
				
				view.addLayerAsPopup(new DialogLayer(buf.toString(), 1));
			}
		}
	};
	
	private DialogLayer.OnSelectListener onSelectDialogConsumeItem = new DialogLayer.OnSelectListener() {
		
		@Override
		public void onSelect(DialogLayer sender) {
			
			// Only selection 0 acts. Product code 0 opens new-account input. Code 1 opens rename
			// input for the account tagged on the flicker's selected item, so an item must be
			// selected.
			if (sender.selection() == 0) {
				
				ProductItem productItem = (ProductItem) sender.tag();
				
				switch (productItem._code) {
				case 0: //Create account
					view().addLayerAsPopup(new AccountInputLayer(0, null));
					break;
				case 1: //Rename account
					Account account = (Account) _flicker.selectedItem().tag();
					view().addLayerAsPopup(new AccountInputLayer(account._accountId, account._name));
					break;
				default:
					break;
				}
			}
		}
	}; 
}
