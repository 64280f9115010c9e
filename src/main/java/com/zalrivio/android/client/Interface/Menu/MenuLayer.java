/*
 * Builds the main menu: a logo, five menu buttons, three link buttons, help and options buttons,
 * an advertisement banner with a close button, and a version label. A menu choice only records
 * _selection and clears the child layers. onTimeout waits until no children remain, then opens the
 * chosen screen and removes this layer. Help and options instead add their screen at once and
 * leave _selection at -1, so the later timeout only removes this layer.
 */
package com.zalrivio.android.client.Interface.Menu;

import android.content.Intent;
import android.net.Uri;

import com.zalrivio.android.client.Content.Content;
import com.zalrivio.android.client.Data.BaseData;
import com.zalrivio.android.client.Data.MenuData;
import com.zalrivio.android.client.Data.Option;
import com.zalrivio.android.client.Data.VersionData;
import com.zalrivio.android.client.Interface.Campaign.CampaignLayer;
import com.zalrivio.android.client.Interface.Common.DialogLayer;
import com.zalrivio.android.client.Network.Battlenet;
import com.zalrivio.android.client.RTS.RTSApplication;
import com.zalrivio.android.client.Sound.Sound;
import com.zalrivio.android.igame.graphics.Graphics;
import com.zalrivio.android.igame.image.Image;
import com.zalrivio.android.igame.layer.Advertisement;
import com.zalrivio.android.igame.layer.Button;
import com.zalrivio.android.igame.layer.Layer;
import com.zalrivio.android.igame.types.Color;
import com.zalrivio.android.igame.types.Point;
import com.zalrivio.android.igame.utils.IMath;
import com.zalrivio.android.igame.view.EAGLView;
import com.zalrivio.android.igame.view.IEngine;

public class MenuLayer extends Layer {
	
	/**
	 * Tags 0 to 4; the buttons stack from y 30 in 45-pixel steps, so they sit at 30, 75, 120, 165
	 * and 210.
	 */
	private static final int MENU_COUNT = 5;
	
	private DialogLayer.OnSelectListener onSelectOnlineBeforeCampaign = new DialogLayer.OnSelectListener() {
		public void onSelect(DialogLayer dialog) {
			Option option = Option.sharedOption;
			// Recorded and saved whichever button is chosen, so this dialog is shown only until
			// the first answer.
			option.campaignChecked = true;
			option.save();
			if(dialog.selection() == 0)
			{
				EAGLView eaglView = dialog.view();
				eaglView.addLayer(new CampaignLayer(0));	
			}
			else
			{
				BackgroundLayer backLoadingLayer = (BackgroundLayer) dialog.view().findLayer("BackgroundLayer");
				backLoadingLayer.swap(3);
				BaseData base = BaseData.sharedData;
				Battlenet.connect(dialog.view(), base.serverName, base.serverPort);
			}
		}
	};
	
	private OnDrawListener onDrawLogo = new OnDrawListener() {
		public void onDraw(Layer layer, Graphics g) {
			MenuData data = MenuData.sharedData;
			Image[] images = data.images;

			g.drawImage(images[148 + 98], layer.center(), 5);
		}
	};

	private OnDrawListener onDrawMenuButton = new OnDrawListener() {
		public void onDraw(Layer layer, Graphics g) {
			MenuData data = MenuData.sharedData;
			Image[] images = data.images;

			Point c = layer.center();

			// Stays highlighted after release when it is the chosen item, while the other buttons
			// clear away.
			boolean isSelected = layer.touching() || _selection == layer.tagAsInt();

			g.drawImage(images[98 + (isSelected ? 1 : 0)], c, 5);
			
			g.setColor(Color.White);
			// Label image at 100 plus the tag, drawn 8 pixels right of center over the button
			// frame.
			g.drawImage(images[100 + layer.tagAsInt()], c.x + 8, c.y, 5);
		}
	};

	private OnTouchesListener onTouchesEndedMenuButton = new OnTouchesListener() {
		public void onTouches(Layer layer) {
			switch (layer.tagAsInt()) {
			case 4://exit
				IEngine.backPressed();
				break;
			case 3:
				// With no local replays a message is shown and the menu stays. Otherwise control
				// falls through into default like the other items.
				if(Content.localReplays().size() == 0)
				{
					layer.view().addLayerAsPopup(new DialogLayer(MenuData.sharedData.messages[211], 1));
					break;
				}

			default:
				_selection = layer.tagAsInt();
				// Navigation happens later, in onTimeout, once layers() is empty.
				clearLayers(true);
				break;
			}
		}
	};

	private OnDrawListener onDrawSNS = new OnDrawListener() {
		public void onDraw(Layer layer, Graphics g) {
			MenuData data = MenuData.sharedData;
			Image[] images = data.images;

			switch (layer.tagAsInt()) {
				case 3: 
				case 4: 
					// Tags 3 and 4 use images 250 and 251; tag 5 uses 276.
					g.drawImage(images[247 + layer.tagAsInt()], layer.center(), 5);
					break;
				case 5:
					g.drawImage(images[247+29], layer.center(), 5);
					break;
				default: break;
			}
		}
	};

	private OnTouchesListener onTouchesEndedSNS = new OnTouchesListener() {
		public void onTouches(Layer layer) {
			switch (layer.tagAsInt()) {
				// Tags 3, 4 and 5 open urls[0], urls[1] and urls[3] through a VIEW intent started
				// as a new task.
				case 3: { Intent viewIntent =   new Intent("android.intent.action.VIEW", Uri.parse(BaseData.sharedData.urls[0]));
				viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
				IEngine.activity.startActivity(viewIntent); break;
				}
				case 4: { Intent viewIntent =   new Intent("android.intent.action.VIEW", Uri.parse(BaseData.sharedData.urls[1]));
				viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
				IEngine.activity.startActivity(viewIntent);    break;
				}
				case 5: { Intent viewIntent =   new Intent("android.intent.action.VIEW", Uri.parse(BaseData.sharedData.urls[3]));
				viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				IEngine.activity.startActivity(viewIntent);    break;
				}				
			}
		}
	};


	private OnDrawListener onDrawFunc = new OnDrawListener() {
		public void onDraw(Layer layer, Graphics g) {
			MenuData data = MenuData.sharedData;
			Image[] images = data.images;

			Point c = layer.center();
			switch (layer.tagAsInt()) {
				case 0://INFO
					// Tag 0 uses images 105 and 106 and tag 1 uses 107 and 108, the second of each
					// pair while touched.
					g.drawImage(images[105 + (layer.touching() ? 1 : 0)], c, 5);
					break;
				case 1:
					g.drawImage(images[107 + (layer.touching() ? 1 : 0)], c, 5);
					break;
				default: break;
			}
		}
	};
	
	
	private OnTouchesListener onTouchesEndedFunc = new OnTouchesListener() {
		public void onTouches(Layer layer) {
			switch (layer.tagAsInt()) {
			case 0://INFO
				// Unlike the menu items, the next screen is added immediately. _selection stays
				// -1, so when onTimeout later finds no children it matches no case and only
				// removes this layer.
				clearLayers(true);
				((BackgroundLayer) view().findLayer("BackgroundLayer")).swap(3);
				view().addLayer(new HelpLayer());				
				break;
			case 1:
				clearLayers(true);
				((BackgroundLayer) view().findLayer("BackgroundLayer")).swap(3);
				view().addLayer(new OptionsLayer());
				break;
			}
		}
	};
	
	private OnDrawListener onDrawAdmobFunc = new OnDrawListener() {
		public void onDraw(Layer layer, Graphics g) {
			Point c = layer.center();
			// Shrinks the drawing to 80 percent so the icon fits the 12-pixel-wide button.
			g.scale(0.8f, 0.8f);

			g.drawImage(BaseData.sharedData.images[29], c, 5);
		}
	};

	private OnTouchesListener onTouchesAdmobFunc = new OnTouchesListener() {
		public void onTouches(Layer layer) {
			// Closing removes both the banner and its own close button.
			_admobLayer.removeFromParent(true);
			admobExitBtn.removeFromParent(true);
		}
	};
	
	/**
	 * -1 means nothing chosen yet; otherwise it holds the tag of the menu button pressed.
	 */
	int _selection;
	private Advertisement _admobLayer;
	private Button admobExitBtn;

	public MenuLayer(boolean gcShown) {
		_selection = -1;
		setFrame(0, 0, 480, 320);

		{
			Layer logo = new Layer();
			logo.setFrame(10, 10, 191, 123);
			logo.setDrawListener(onDrawLogo);
			logo.setTransition(32);
			logo.setTransitionLatency(0.5f);
			logo.setTransitionDuration(0.5f);
			addLayer(logo);
		}

		int y = 30;
		float offset = 45; 

		for(int i = 0; i < MENU_COUNT; i++) {
			Button layer = new Button();
			layer.setTagAsInt(i);
			layer.setFrame(346, y, 134, 41);
			layer.setDrawListener(onDrawMenuButton);
			layer.setTouchesEndedListener(onTouchesEndedMenuButton);
			layer.setTransition(33);
			layer.setTransitionDuration(0.5f);
			layer.setTransitionLatency(i*0.1f);
			addLayer(layer);
			y += offset;
		}

		for(int i = 0; i < 3; i++) {
			Button b = new Button();
			b.setTagAsInt(i + 3);
			b.setFrame(10 + i * 40, 278, 34, 34);
			b.setDrawListener(onDrawSNS);
			b.setTouchesEndedListener(onTouchesEndedSNS);
			b.setTransition(36);
			b.setTransitionDuration(0.3f);
			b.setTransitionLatency(1 + i * 0.1f);

			addLayer(b);
		}
		for(int i = 0; i < 2; i++) {
			Button b = new Button();
			b.setTagAsInt(i);
			b.setFrame(335+i*70, 263, 64, 51);
			b.setDrawListener(onDrawFunc);
			b.setTouchesEndedListener(onTouchesEndedFunc);
			b.setTransition(36);
			b.setTransitionDuration(0.3f);
			b.setTransitionLatency(1 + i * 0.1f);

			addLayer(b);
		}
		//Admob Add
		_admobLayer = new Advertisement();
		// Right-aligned 30 pixels in from the screen edge with its bottom at the screen bottom,
		// using the configured ad width and a fixed height of 24.
		_admobLayer.setFrame(IEngine.screenWidth - IEngine.admobWidth - 30, IEngine.screenHeight - IEngine.admobHeight , IEngine.admobWidth,24);
		_admobLayer.setTransition(36);
		_admobLayer.setTransitionDuration(0.3f);
		// The doubled plus is a unary plus, so the latency is 1.1 seconds.
		_admobLayer.setTransitionLatency(1.0f +  + 0.1f);
		addLayer(_admobLayer);
		
	    admobExitBtn = new Button();
		admobExitBtn.setTagAsInt(0);
		// In the 480x320 frame this places the close button at x 468, y 290, in the bottom-right
		// corner.
		admobExitBtn.setFrame(width() - 12, height() - 30, 12, 30);
		
		admobExitBtn.setDrawListener(onDrawAdmobFunc);
		admobExitBtn.setTouchesEndedListener(onTouchesAdmobFunc);

		admobExitBtn.setTransition(36);
		admobExitBtn.setTransitionDuration(0.3f);
		admobExitBtn.setTransitionLatency(0.1f + 0.6f);

		addLayer(admobExitBtn);
		
		// Menu music restarts each time a MenuLayer is built.
		Sound.sharedSound.playBGM(0, true);
	}

	public void onStateChanged() {
		switch (state()) {
		case 2: {
			BackgroundLayer backgroundLayer = (BackgroundLayer)view().findLayer("BackgroundLayer");
			// Sub-screens reached from here set the background to index 3, so on state 2 any index
			// of 3 or more is swapped back to one from randomWithRange(0, 2).
			if(backgroundLayer._index >= 3) {
				backgroundLayer.swap(IMath.randomWithRange(0, 2));
			}			
		}
		
			break;
		case 4:
			if(VersionData.sharedData().migrationMessage != null)
			{
				// The migration message is cleared after being shown, so it appears only once.
				view().addLayerAsPopup(new DialogLayer(VersionData.sharedData().migrationMessage, 1));
				VersionData.sharedData().migrationMessage = null;
			}
			break;
		}
	}

	public void onTimeout() {
		// Acts only after clearLayers has left no children, which is why choices are deferred to
		// this callback.
		if(layers().size() == 0) {
			switch(_selection) {
			case 0:
				// Once the campaign dialog has been answered, menu item 0 goes straight online;
				// otherwise dialog message 273 with two choices decides.
				if(Option.sharedOption.campaignChecked == true)
				{
					BackgroundLayer backLoadingLayer = (BackgroundLayer) view().findLayer("BackgroundLayer");
					backLoadingLayer.swap(3);
					BaseData base = BaseData.sharedData;
					Battlenet.connect(view(), base.serverName, base.serverPort);
				}
				else
				{

					DialogLayer dialogLayer = new DialogLayer(MenuData.sharedData.messages[273], 2);
					dialogLayer.setSelectListener(onSelectOnlineBeforeCampaign);
					view().addLayerAsPopup(dialogLayer);
				}
				
				break;
			case 1:
				view().addLayer(new CampaignLayer(0));
				break;
			case 2:
				view().addLayer(new EnterCustomGameLayer());
				break;
			case 3:
				{BackgroundLayer backgroundLayer = (BackgroundLayer)view().findLayer("BackgroundLayer");
					backgroundLayer.swap(3);
					view().addLayer(new ReplaysLayer());	
				}
				break;
			}
			_admobLayer.removeFromParent(true);
            admobExitBtn.removeFromParent(true);

			removeFromParent(false);
		}
	}

	public void onDraw(Graphics g) {
		int encoded = RTSApplication.sharedApplication().getContentsVersionNumber();
		
		// version number is encoded as three decimal digits
		String s = String.format("Ver. %d.%d.%d", (encoded / 100) % 10, (encoded / 10) % 10, encoded % 10);

		g.setColor(Color.Grey);
		// One-pixel shadow offset; at height 320 the text sits at y 258, 62 pixels above the
		// bottom.
		g.drawString(s, 21, height() - 50 - 12 + 1);
		g.setColor(Color.White);
		g.drawString(s, 20, height() - 50 - 12);
	}
}
