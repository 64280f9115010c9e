/*
 * Builds the options screen: an exit button, a title banner, a framed box with six option rows,
 * Init, Clear and About buttons, and an ad strip that can be closed. Rows 0–2 hold seek bars that
 * turn a touch position into a 0–100 value in the shared Option object. Rows 3 and 4 hold on/off
 * button pairs and row 5 holds two language buttons, all told apart by integer tags that one draw
 * listener and one touch listener switch on. The listeners read Option when they draw and call
 * refresh after changing it. Option is saved when the layer's state becomes 0, and onTimeout steps
 * _seq, the frame index of the language-button animations.
 */
package com.zalrivio.android.client.Interface.Menu;

import com.zalrivio.android.client.Content.Content;
import com.zalrivio.android.client.Data.BaseData;
import com.zalrivio.android.client.Data.MenuData;
import com.zalrivio.android.client.Data.Option;
import com.zalrivio.android.client.Interface.Common.CommonInterface;
import com.zalrivio.android.client.Interface.Common.DialogLayer;
import com.zalrivio.android.client.Interface.Popup.RegisterC2DMLayer;
import com.zalrivio.android.client.Sound.Sound;
import com.zalrivio.android.igame.graphics.Graphics;
import com.zalrivio.android.igame.image.Image;
import com.zalrivio.android.igame.layer.Advertisement;
import com.zalrivio.android.igame.layer.Button;
import com.zalrivio.android.igame.layer.Layer;
import com.zalrivio.android.igame.types.Color;
import com.zalrivio.android.igame.types.Point;
import com.zalrivio.android.igame.types.Rect;
import com.zalrivio.android.igame.utils.IMath;
import com.zalrivio.android.igame.view.IEngine;

public class OptionsLayer extends Layer {

	/**
	 * Number of option rows; the box height is split evenly between them and the tags of the row
	 * widgets come from the row index.
	 */
	public static final int MENU_MAX_COUNT = 6;
	/**
	 * Parity picks the language the next language-button tap sets: even sets "de" and odd sets
	 * "en". It is incremented after every tap, so taps alternate.
	 */
	public int languageOptions;
	
	public OptionsLayer() 
	{	
		// Fixed 480x320 frame; every child below is placed in these coordinates.
		setFrame(0,0,480,320);
		setTransition(32);
		setTransitionDuration(0.25f);
		
		Button exitLayer = new Button();
		exitLayer.setFrame(1,1, 47,47);
		exitLayer.setDrawListener(onDrawExit);
		exitLayer.setTouchesEndedListener(onTouchesEndedExit);
		addLayer(exitLayer);
		
		Layer titleLayer = new Layer();
		titleLayer.setFrame(105,10,269,30);
		titleLayer.setDrawListener(onDrawTitle);
		addLayer(titleLayer);
		
		Layer layerBox = new Layer();
		// The box fills everything under the 50-pixel header, so it is 480x270.
		layerBox.setFrame(0,50,width(),height()-50);
		layerBox.setDrawListener(onDrawBox);
										
		float y = 10;
		// The 60 reserved pixels are the 10-pixel top margin plus room for the bottom buttons.
		// Example: (270 - 60) / 6 = 35, so rows start at y = 10, 45, … 185 and end at 220, the
		// bottom of the inner box drawn by onDrawBox.
		float height = (layerBox.height() - 60) / MENU_MAX_COUNT;
		for (int i = 0; i < MENU_MAX_COUNT; i++) 
		{		
			Layer layer = new Layer();
			layer.setTagAsInt(i);
			// Centres each 300-wide row: (480 - 300) / 2 = 90.
			layer.setFrame((layerBox.width()-300)/2,y,300,height);
			layer.setDrawListener(onDrawOption);
			layer.setTransition(32);
			layer.setTransitionDuration(0.5f);
			// Row i starts 0.1 s later than the row before, so the rows slide in one after
			// another.
			layer.setTransitionLatency(i * 0.1f);
			
			// The seek bar's tag equals the row index, and onDrawSeekBar and onTouchesSeekBar map
			// 0, 1 and 2 to BGM volume, effect volume and touch sensitivity.
			if (i < 3) 
			{	
				Layer seekBar = new Layer();
				seekBar.setTouchBoxing(false);
				seekBar.setTagAsInt(i);
				seekBar.setFrame(120,0,160,height);
				seekBar.setDrawListener(onDrawSeekBar);
				seekBar.setTouchesBeganListener(onTouchesBeganSeekBar);
				seekBar.setTouchesMovedListener(onTouchesMovedSeekBar);
				seekBar.setTouchesEndedListener(onTouchesEndedSeekBar);
				layer.addLayer(seekBar);				
			}					
			
			else if(i == 5) {
				Button selectLanguageLeftButton = new Button();
				// For i = 5 this gives tags 5 (left) and 6 (right), the language cases in
				// onDrawButtonEnabled and onTouchesEndedEnabled.
				selectLanguageLeftButton.setTagAsInt(2 * (i - 3) + KButtonDistLeft);
				selectLanguageLeftButton.setFrame(120,(height-18)/2,45,18);
				selectLanguageLeftButton.setDrawListener(onDrawButtonEnabled);
				selectLanguageLeftButton.setTouchesEndedListener(onTouchesEndedEnabled);
				layer.addLayer(selectLanguageLeftButton);

				Button selectLanguageRightButton = new Button();
				selectLanguageRightButton.setTagAsInt(2 * (i - 3) + KButtonDistRight);
				selectLanguageRightButton.setFrame(230,(height-18)/2,45,18);
				selectLanguageRightButton.setDrawListener(onDrawButtonEnabled);
				selectLanguageRightButton.setTouchesEndedListener(onTouchesEndedEnabled);
				layer.addLayer(selectLanguageRightButton);
			}
			
			else 
			{			
				Button enableButton = new Button();
				// Row 3 gives tags 0 and 1 (vibration on/off) and row 4 gives tags 2 and 3 (push
				// notifications on/off). The factor 2 keeps each row's pair apart.
				enableButton.setTagAsInt(2 * (i - 3));
				enableButton.setFrame(120,(height-18)/2,45,18);
				enableButton.setDrawListener(onDrawButtonEnabled);
				enableButton.setTouchesEndedListener(onTouchesEndedEnabled);
				layer.addLayer(enableButton);				
				
				Button disableButton = new Button();
				disableButton.setTagAsInt(2 * (i - 3) + KButtonDistLeft);
				disableButton.setFrame(175,(height-18)/2,45,18);
				disableButton.setDrawListener(onDrawButtonEnabled);
				disableButton.setTouchesEndedListener(onTouchesEndedEnabled);
				layer.addLayer(disableButton);
			}

			layerBox.addLayer(layer);

			// Seeds the parity from the current language: 1 when it is "de", so the next tap picks
			// "en", and 2 otherwise, so it picks "de". Every pass stores the same value.
			if(Option.sharedOption.getSupportLanguage().equalsIgnoreCase("de")){
				languageOptions = 1;
			}
			else languageOptions = 2;
				
			// Rows are stacked with no gap, each starting where the previous one ended.
			y += height;
		}
				
		
	    Button initButton = new Button();
	    initButton.setTag(0);
	    // Bottom-left of the box with a 5-pixel margin: y = 270 - 5 - 33 = 232.
	    initButton.setFrame(10,layerBox.height() - 5 - 33,90,33);
	    initButton.setDrawListener(onDrawButtonInit);
	    initButton.setTouchesEndedListener(onTouchesEndedInit);
	    layerBox.addLayer(initButton);
	    
	    Button clearButton = new Button();
	    clearButton.setTag(0);
	    // Mirrors the Init button at bottom-right: x = 480 - 90 - 5 = 385.
	    clearButton.setFrame(layerBox.width() - 90 - 5,layerBox.height() - 5 - 33,90,33);
	    clearButton.setDrawListener(onDrawButtonClear);
	    clearButton.setTouchesEndedListener(onTouchesEndedClear);
	    layerBox.addLayer(clearButton);
	    
	    
	    addLayer(layerBox);
	    
	    //Admob layer
		_admobLayer = new Advertisement();
		// The ad strip and its close button use the same transition, duration and latency, so they
		// slide in together.
		_admobLayer.setFrame(30, 0, IEngine.admobWidth, IEngine.admobHeight);
		_admobLayer.setTransition(40);
		_admobLayer.setTransitionDuration(0.3f);
		_admobLayer.setTransitionLatency(0.70000005f);
		addLayer(_admobLayer);
	
		// Kept in a field because its own touch handler removes both it and _admobLayer.
		admobExitBtn = new Button();
		admobExitBtn.setTagAsInt(0);
		admobExitBtn.setFrame(0,0,12,50);
		admobExitBtn.setDrawListener(onDrawAdmobFunc);
		admobExitBtn.setTouchesEndedListener(onTouchesAdmobFunc);
		admobExitBtn.setTransition(40);
		admobExitBtn.setTransitionDuration(0.3f);
		admobExitBtn.setTransitionLatency(0.70000005f);
		addLayer(admobExitBtn);

	    Button aboutButton = new Button();
	    aboutButton.setTag(0);
	    // Top-right corner of the box, 5 pixels down.
	    aboutButton.setFrame(layerBox.width() -60,5,60,33);
	    aboutButton.setDrawListener(onDrawButtonAboutInit);
	    aboutButton.setTouchesEndedListener(onTouchesEndedAboutInit);
	    layerBox.addLayer(aboutButton);
	}

	/**
	 * Offsets added to a row's base tag 2 * (i - 3) so that the two buttons in a row get different
	 * tags.
	 */
	private static final int KButtonDistLeft = 1;
	private static final int KButtonDistRight = 2;

	@Override
	public void onStateChanged() 
	{
		super.onStateChanged();
		
		// Writes the settings to storage whenever the layer's state changes to 0.
		if (state() == 0) {
			Option.sharedOption.save();
		}
	}
	
	@Override
	public void onTimeout() 
	{
		super.onTimeout();
		
		// Steps _seq through the frames of animations[0] and wraps to 0. With 4 frames it runs 0,
		// 1, 2, 3, 0. The same index is also used for animations[1] when drawing.
		if (_seq < MenuData.sharedData.animations[0].length - 1) {
			_seq++;
		} else {
			_seq = 0;
		}
		
		// Redraws so the language buttons show the new frame.
		refresh();
	}	
	
	private Layer.OnDrawListener onDrawBox = new Layer.OnDrawListener()
	{
		public void onDraw(Layer layer, Graphics graphics)
		{
			CommonInterface.drawOuterBox(graphics, layer.bounds());
			// The inner box is 320 wide and centred at x = 80, spanning y 10 to 220 around the
			// 300-wide rows.
			CommonInterface.drawInnerBox(graphics, (layer.width()-320)/2, 10, 320, layer.height()-60);
		}
	};		
	
	private Layer.OnDrawListener onDrawTitle = new Layer.OnDrawListener()
    {
        public void onDraw(Layer layer, Graphics graphics)
        {  	
        	Point center = layer.center();
        	
        	// Two half-width gradients fade from transparent at the edges to white at the centre
        	// behind the title.
        	graphics.drawHorizontalGradientRect(Rect.make(0,0,center.x,layer.height()), Color.Transparent, Color.White, true);
        	graphics.drawHorizontalGradientRect(Rect.make(center.x,0,center.x,layer.height()), Color.White, Color.Transparent, true);
        	
        	graphics.setFont(BaseData.sharedData.largestFont);
        	graphics.setColor(Color.ui(0x424242FF));
        	// Draws the title once in dark gray, offset by one pixel as a shadow, then in white on
        	// top.
        	graphics.drawString(BaseData.sharedData.messages[24], center.x+1, center.y+1, 5);    
            
            graphics.setColor(Color.White);
            graphics.drawString(BaseData.sharedData.messages[24], center, 5);   
        }
    };	
	
	private Layer.OnDrawListener onDrawExit = new Layer.OnDrawListener()
	{
		public void onDraw(Layer layer, Graphics graphics)
		{
			Image[] images = MenuData.sharedData.images;
			
			// Image 2 is the normal state and image 3 is the pressed state.
			graphics.drawImage(images[(layer.touching() ? 1 : 0) + 2], layer.center(), 5);
		}
	};
	
	private Layer.OnTouchesListener onTouchesEndedExit = new Layer.OnTouchesListener()
	{
		public void onTouches(Layer layer)
		{
			Sound.sharedSound.playEffect(2, 1.0f);
																			
			// Reduces the view to the layer named BackgroundLayer, gives that layer a random
			// background, then returns to the menu. The cast expects that layer to be present.
			layer.view().remainLayers("BackgroundLayer", true);
			BackgroundLayer backLayer = (BackgroundLayer)layer.view().findLayer("BackgroundLayer");
			backLayer.swap(IMath.randomWithRange(0, 2));			
			layer.view().addLayer(new MenuLayer(false));		
		}
	};	
	
	private Layer.OnDrawListener onDrawOption = new Layer.OnDrawListener()
	{
		public void onDraw(Layer layer, Graphics graphics)
		{
			graphics.setFont(BaseData.sharedData.largeFont);
			// Row 5 draws its label plus the name of the current language in the right half. Other
			// rows use messages 25–29 by row index.
			if(layer.tagAsInt() == 5) {
				graphics.drawString(BaseData.sharedData.messages[42], 0, layer.height()/2, 4);
				if(Option.sharedOption.getSupportLanguage().equalsIgnoreCase("de")){
		    		graphics.drawString(BaseData.sharedData.messages[44], layer.width()/2 + 20, layer.height()/2, 4);
		    	}
				else graphics.drawString(BaseData.sharedData.messages[43], layer.width()/2 + 20, layer.height()/2, 4);
			} else {
				graphics.drawString(BaseData.sharedData.messages[layer.tagAsInt() + 25], 0, layer.height()/2, 4);
			}
		}
	};	
	
	private Layer.OnDrawListener onDrawSeekBar = new Layer.OnDrawListener()
	{
		public void onDraw(Layer layer, Graphics graphics)
		{
			float width;
			
			switch (layer.tagAsInt()) {
				// The filled width is proportional to the setting. Example: a 160-wide bar at
				// volume 50 fills 80 pixels.
				case 0: width = layer.width() * Option.sharedOption.bgmVolume / 100.0f; break;				
				case 1: width = layer.width() * Option.sharedOption.effectVolume / 100.0f; break;
				case 2: width = layer.width() * Option.sharedOption.touchSensitivity / 100.0f; break;
				default: return;
			}
			
			Image[] images = BaseData.sharedData.images;
			graphics.drawImage(images[13], layer.center(), 5);
			// The 4-pixel track image is clipped to the filled width and centred vertically. It is
			// drawn over the background image 13.
			graphics.drawImage(images[14], Rect.make(0, (layer.height()-4)/2, width, 4), Rect.make(0, 0, width, 4));
			// The knob sits at the fill end, shifted 3 pixels right.
			graphics.drawImage(images[12], 3 + width, layer.height()/2, 5);
		}
	};	
	
	private Layer.OnTouchesListener onTouchesBeganSeekBar = new Layer.OnTouchesListener()
	{
		public void onTouches(Layer layer) {
			// Began and moved pass false. Only the ended touch passes true, so the effect-volume
			// preview sound plays once, on release.
			onTouchesSeekBar(layer, false);
		}
	};
	
	private Layer.OnTouchesListener onTouchesMovedSeekBar = new Layer.OnTouchesListener()
	{
		public void onTouches(Layer layer) {
			onTouchesSeekBar(layer, false);
		}
	};	
	
	private Layer.OnTouchesListener onTouchesEndedSeekBar = new Layer.OnTouchesListener()
	{
		public void onTouches(Layer layer) {
			onTouchesSeekBar(layer, true);
		}
	};
	
	private void onTouchesSeekBar(Layer layer, boolean end)
	{
		// The touch position in the seek bar's own coordinates, so x = 0 is its left edge.
		Point point = layer.touch().point(layer);
		
		// Example: x = 40 on a 160-wide bar gives 25. Touches past either edge are clamped to 0 or
		// 100 below.
		int percent = (int)(point.x * 100 / layer.width());
		
		if (percent < 0) {
			percent = 0;
		} else if (percent > 100) {
			percent = 100;
		}
		
		switch (layer.tagAsInt()) {
			case 0:					
				Option.sharedOption.setBGMVolume(percent);
				break;				
			case 1:			
				Option.sharedOption.setEffectVolume(percent);
				// Plays a sample at the new volume only when the finger lifts.
				if(end) Sound.sharedSound.playEffect(2, 1.0f);
				break;
			case 2:				
				Option.sharedOption.setTouchSensitivity(percent);
				break;
		}
		
		refresh();
	}
	
	private Layer.OnDrawListener onDrawButtonInit = new Layer.OnDrawListener()
	{
		public void onDraw(Layer layer, Graphics graphics)
		{	
			Point center = layer.center();
			Image[] images = MenuData.sharedData.images;
			
			graphics.drawImage(images[(layer.touching() ? 1 : 0) + 28], center, 5);	
			graphics.setColor(Color.Black);
			graphics.drawString(BaseData.sharedData.messages[30], center, 5);
		}
	};
	
	private Layer.OnTouchesListener onTouchesEndedInit = new Layer.OnTouchesListener()
	{
		public void onTouches(Layer layer)
		{
			Sound.sharedSound.playEffect(2, 1.0f);
																			
			// Resets the options, and refresh redraws every bar and button from the reset values.
			Option.sharedOption.clear();			
			refresh();
		}
	};
	
	
	private Layer.OnDrawListener onDrawButtonAboutInit = new Layer.OnDrawListener()
	{
		public void onDraw(Layer layer, Graphics graphics)
		{	
			Point center = layer.center();
			Image[] images = MenuData.sharedData.images;
			
			graphics.drawImage(images[(layer.touching() ? 1 : 0) + 28], center, 5);	
			graphics.setColor(Color.Black);
			// Uses fixed strings rather than the message table, chosen by the current language.
			if(Option.sharedOption.getSupportLanguage().equalsIgnoreCase("de")) graphics.drawString("Über" , center, 5);
			else graphics.drawString("About", center, 5);										
		}
	};
	
	private Layer.OnTouchesListener onTouchesEndedAboutInit = new Layer.OnTouchesListener()
	{
		public void onTouches(Layer layer)
		{
			Sound.sharedSound.playEffect(2, 1.0f);
																			
			// Removes this layer's children, switches the background to index 3 and opens the
			// About screen.
			clearLayers(true);
			BackgroundLayer backgroundLayer = (BackgroundLayer)view().findLayer("BackgroundLayer");						
			backgroundLayer.swap(3);			
			layer.view().addLayer(new AboutLayer());																			
		}
	};
	
	private Layer.OnDrawListener onDrawButtonClear = new Layer.OnDrawListener()
	{
		public void onDraw(Layer layer, Graphics graphics)
		{	
			Point center = layer.center();
			Image[] images = MenuData.sharedData.images;
			
			graphics.drawImage(images[(layer.touching() ? 1 : 0) + 28], center, 5);	
			graphics.setColor(Color.Black);
			graphics.drawString(BaseData.sharedData.messages[31], center, 5);			
		}
	};
	
	private Layer.OnTouchesListener onTouchesEndedClear = new Layer.OnTouchesListener()
	{
		public void onTouches(Layer layer)
		{
			Sound.sharedSound.playEffect(2, 1.0f);
			
			// Asks for confirmation first. The answer is handled by onSelectDialogClearCache.
			DialogLayer dialogLayer = new DialogLayer(BaseData.sharedData.messages[13], 2);
			dialogLayer.setSelectListener(onSelectDialogClearCache);
			layer.view().addLayerAsPopup(dialogLayer);			
		}
	};
	
	private DialogLayer.OnSelectListener onSelectDialogClearCache = new DialogLayer.OnSelectListener()
	{
		public void onSelect(DialogLayer dialogLayer)
		{
			// Only choice 0 clears. The count returned by clearFiles is divided by 1024 before
			// formatting, so 2048 is shown as 2.0.
			if (dialogLayer.selection() == 0) {
				int clearedSize = Content.clearFiles();
				dialogLayer.view().addLayerAsPopup(new DialogLayer(String.format(BaseData.sharedData.messages[14], clearedSize / 1024.0f), 1));
			}
						
			// The question dialog is closed whichever choice was made.
			dialogLayer.removeFromParent(true);
		}		
	};		
	
	private Layer.OnDrawListener onDrawButtonEnabled = new Layer.OnDrawListener()
	{
		public void onDraw(Layer layer, Graphics graphics)
		{						
			Point center = layer.center();
			
			if (layer.touching()) {
				// Pressed buttons are drawn with blend mode 4 as touch feedback.
				graphics.setBlendMode(4);
			}			
						
			switch (layer.tagAsInt()) {
				
				// 진동 켜짐
				case 0:
					// The "on" button shows the lit base image 11 when vibration is enabled. Case
					// 1 inverts the test, so exactly one button of the pair is lit.
					graphics.drawImage(BaseData.sharedData.images[10 + (Option.sharedOption.vibrationEnabled ? 1 : 0)], center, 5);		
					graphics.drawImage(BaseData.sharedData.images[22 + (Option.sharedOption.vibrationEnabled ? 1 : 0)], center, 5);
					break;
				// 진동 꺼짐
				case 1:
					graphics.drawImage(BaseData.sharedData.images[10 + (Option.sharedOption.vibrationEnabled ? 0 : 1)], center, 5);
					graphics.drawImage(BaseData.sharedData.images[24 + (Option.sharedOption.vibrationEnabled ? 0 : 1)], center, 5);
					
					break;					
				
				// Push 알람 유무
				case 2:
					graphics.drawImage(BaseData.sharedData.images[10 + (Option.sharedOption.pushNotiEnabled() ? 1 : 0)], center, 5);		
					graphics.drawImage(BaseData.sharedData.images[22 + (Option.sharedOption.pushNotiEnabled() ? 1 : 0)], center, 5);
					break;
				case 3:
					graphics.drawImage(BaseData.sharedData.images[10 + (Option.sharedOption.pushNotiEnabled() ? 0 : 1)], center, 5);
					graphics.drawImage(BaseData.sharedData.images[24 + (Option.sharedOption.pushNotiEnabled() ? 0 : 1)], center, 5);
					
					break;									
				
				// 언어 (영어 <-> 독어)
				 case 5:
				 	// Both language buttons play their animation at frame _seq, which onTimeout
				 	// advances.
				 	graphics.drawAnimation(MenuData.sharedData.animations[0][_seq], MenuData.sharedData.images, layer.center());
				 	break;
				 case 6:
				 	graphics.drawAnimation(MenuData.sharedData.animations[1][_seq], MenuData.sharedData.images, layer.center());
					 break;
			}
		}
	};

	private Layer.OnTouchesListener onTouchesEndedEnabled = new Layer.OnTouchesListener()
	{
		public void onTouches(Layer layer)
		{
			Sound.sharedSound.playEffect(2, 1.0f);
																			
			switch (layer.tagAsInt()) {
				case 0: 
					Option.sharedOption.setVibrationEnabled(true);
					Sound.sharedSound.playVibration(0.1f);
					break;
				case 1: Option.sharedOption.setVibrationEnabled(false); break;
				
				case 2: 
					// Turning push on opens the registration popup unless c2dmStatus is already 2.
					// Turning it off opens the popup in unregister mode when the status is 2, and
					// otherwise only clears the local flag.
					if (Option.sharedOption.c2dmStatus != 2) {
						layer.view().addLayer(new RegisterC2DMLayer(true));
					}
					
					break;
					  
				case 3: 
					if (Option.sharedOption.c2dmStatus == 2) {
						layer.view().addLayer(new RegisterC2DMLayer(false));
					} else {											
						Option.sharedOption.setPushNotiEnbled(false);
					}						
					
					break;			
				case 5:
				case 6:
					// Both arrows toggle. Example: starting from "de" the parity is 1, so the tap
					// sets "en" and the next tap, with parity 2, sets "de".
					if (languageOptions % 2 == 0) {
						Option.sharedOption.setSupportLanguage("de");
					} else {
						Option.sharedOption.setSupportLanguage("en");
					}
					languageOptions ++;

					// Reloads BaseData and MenuData when they are loaded, so text and images drawn
					// afterwards come from freshly loaded tables.
					if (BaseData.sharedData != null) {
						BaseData.destroy();
						BaseData.load();
					}
					if (MenuData.sharedData != null) {
						MenuData.destroy();
						MenuData.load();
					}
					break;
			}
			refresh();
		}
	};
	
	private Layer.OnDrawListener onDrawAdmobFunc = new Layer.OnDrawListener()
	{
		public void onDraw(Layer layer, Graphics graphics)
		{
			Point center = layer.center();
										
			// Shrinks the close icon to 80 % before drawing it.
			graphics.scale(0.8f, 0.8f);
			graphics.drawImage(BaseData.sharedData.images[29], center, 5);			
		}
	};
	
	private Layer.OnTouchesListener onTouchesAdmobFunc = new Layer.OnTouchesListener()
	{
		public void onTouches(Layer layer) 
		{
			// Closing removes the ad and its button for as long as this layer exists.
			_admobLayer.removeFromParent(true);
			admobExitBtn.removeFromParent(true);
		}
	};
	
	private Button admobExitBtn;
	private Advertisement _admobLayer;
	/**
	 * Frame counter shared by both language-button animations.
	 */
	private int _seq;
	
}
