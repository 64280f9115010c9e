/*
 * Builds the 480x320 About screen: an exit button, a title strip, and a box holding three rows.
 * Each row draws one message line and holds a small "View" area whose touch clears this screen,
 * switches the shared background to image 3 and opens an AboutCoverLayer for that row. The exit
 * button keeps only the BackgroundLayer, swaps it to a random image and returns to OptionsLayer.
 * Options are saved when the layer's state becomes 0, and onTimeout advances a looping frame
 * counter and redraws.
 */
package com.zalrivio.android.client.Interface.Menu;

import com.zalrivio.android.client.Content.Content;
import com.zalrivio.android.client.Data.BaseData;
import com.zalrivio.android.client.Data.MenuData;
import com.zalrivio.android.client.Data.Option;
import com.zalrivio.android.client.Interface.Common.CommonInterface;
import com.zalrivio.android.client.Interface.Common.DialogLayer;
import com.zalrivio.android.client.Sound.Sound;
import com.zalrivio.android.igame.graphics.Graphics;
import com.zalrivio.android.igame.layer.Button;
import com.zalrivio.android.igame.layer.Layer;
import com.zalrivio.android.igame.types.Color;
import com.zalrivio.android.igame.types.Point;
import com.zalrivio.android.igame.types.Rect;
import com.zalrivio.android.igame.utils.IMath;

public class AboutLayer extends Layer{
	/**
	 * Number of rows built in the constructor; row i shows message 285 + i and opens
	 * AboutCoverLayer(i).
	 */
	private static final int MENU_MAX_ABOUT_COUNT = 3;
	/**
	 * Frame index advanced by onTimeout, cycling over the length of MenuData animations[0].
	 */
	private int _seq;
	
	public AboutLayer() {
		this.setFrame(0, 0, 480, 320);
		this.setTransition(32);
		this.setTransitionDuration(0.25f);
		
		Button btn = new Button();
		btn.setFrame(1, 1, 47, 47);
		btn.setDrawListener(onDrawExit);
		btn.setTouchesEndedListener(onTouchesEndedExit);
		this.addLayer(btn);
		Layer layer = new Layer();
		layer.setFrame(105, 10, 269, 30);
		layer.setDrawListener(onDrawTitle);
		this.addLayer(layer);
		
		Layer layerBox = new Layer();
		// The box fills the screen below the 50-pixel top strip, so it is 480x270 for this 480x320
		// frame.
		layerBox.setFrame(0, 50, this.width(), this.height() - 50);
		layerBox.setDrawListener(onDrawBox);
						
		float y = 10;
		// The rows share the box height minus a 60-pixel margin: (270 - 60) / 3 = 70, so rows
		// start at y = 10, 80 and 150.
		float vGap = (layerBox.height() - 60) / MENU_MAX_ABOUT_COUNT;
		for (int i = 0; i < MENU_MAX_ABOUT_COUNT; i++) {
			Layer about = new Layer();
			about.setTagAsInt(i);
			// Centres each 300-wide row in the box: (480 - 300) / 2 = 90.
			about.setFrame((layerBox.width() - 300)/2, y, 300, vGap);	
			about.setDrawListener(onDrawAbout);
			about.setTransition(32);
			about.setTransitionDuration(0.5f);
			// Staggers the row transitions by 0, 0.1 and 0.2 seconds so the rows appear one after
			// another.
			about.setTransitionLatency(0.1f * i);
			
			if(i < MENU_MAX_ABOUT_COUNT) {
				Layer detail = new Layer();
				detail.setTouchBoxing(false);
				detail.setTagAsInt(i);
				// The detail area is the right-most 50 pixels of the row (x = 250) at full row
				// height; it repeats the row index as its tag so the touch listener knows which
				// cover to open.
				detail.setFrame(about.width() - 50, 0, 50, vGap);
				detail.setDrawListener(onDrawAboutDetailPrivicy);
				detail.setTouchesEndedListener(onTouchesAboutDetailPrivicy);
				about.addLayer(detail);
			}
			
			layerBox.addLayer(about);
			
			y += vGap;
		}
		this.addLayer(layerBox);
		
	}
	
	@Override
	public void onStateChanged() {
		super.onStateChanged();
		
		// Option changes are written out once the layer reaches state 0.
		if(this.state() == 0)
			Option.sharedOption.save();
	}
	
	@Override
	public void onTimeout() {
		super.onTimeout();
		// Wraps after the last frame: with 4 frames _seq runs 0, 1, 2, 3, 0. With 0 or 1 frames it
		// stays at 0.
		if(_seq < MenuData.sharedData.animations[0].length - 1)
			_seq++;
		else
			_seq = 0;
		
		this.refresh();
	}
	
	private Layer.OnDrawListener onDrawBox = new Layer.OnDrawListener(){
		public void onDraw(Layer layer, Graphics g) {
			CommonInterface.drawOuterBox(g, layer.bounds());			
			// The inner box is x = (480 - 320) / 2 = 80, y = 10, 320x210, the same vertical span
			// as the three 70-pixel rows.
			CommonInterface.drawInnerBox(g, (layer.width() - 320)/2, 10, 320, layer.height() - 60);
		}			
	};
	
	private Layer.OnDrawListener onDrawTitle = new Layer.OnDrawListener(){
		public void onDraw(Layer layer, Graphics g) {
			Point center = layer.center();
			// Two mirrored gradients split at center.x fade from transparent to white and back,
			// giving a strip that is brightest in the middle.
			g.drawHorizontalGradientRect(Rect.make(0, 0, center.x, layer.height()), Color.Transparent, Color.White, true);
			g.drawHorizontalGradientRect(Rect.make(center.x, 0, center.x, layer.height()), Color.White, Color.Transparent, true);
			g.setFont(BaseData.sharedData.largestFont);
			
			// shadow pass, then the white title on top
			g.setColor(Color.ui(0x424242ff));
			// Language "de" selects the German title; any other value falls back to English. The
			// same test runs for both passes, so the shadow and the text always match.
			if(Option.sharedOption.getSupportLanguage().equalsIgnoreCase("de"))
				g.drawString("\u00dcber", center.x + 1, center.y + 1, 5);
			else
				g.drawString("About", center.x + 1, center.y + 1, 5);
			g.setColor(Color.White);
			if(Option.sharedOption.getSupportLanguage().equalsIgnoreCase("de"))
				g.drawString("\u00dcber", center.x, center.y, 5);
			else
				g.drawString("About", center.x, center.y, 5);
		}			
	};
	
	private Layer.OnDrawListener onDrawButtonClear = new Layer.OnDrawListener(){
		public void onDraw(Layer layer, Graphics g) {
			Point center = layer.center();
			g.drawImage(MenuData.sharedData.images[28 + (layer.touching() ? 1 : 0)], center, 5);
			g.setColor(Color.Black);
			g.drawString(BaseData.sharedData.messages[31], center
					, 5);
		}			
	};
	
	private Layer.OnTouchesListener onTouchesEndedClear = new Layer.OnTouchesListener(){
		public void onTouches(Layer layer) {
			Sound.sharedSound.playEffect(2, 1.0f);
			DialogLayer dlg = new DialogLayer(BaseData.sharedData.messages[13], 2);
			dlg.setSelectListener(onSelectDialogClearCache);
			layer.view().addLayerAsPopup(dlg);
		}			
	};
	
	private Layer.OnDrawListener onDrawExit = new Layer.OnDrawListener(){
		public void onDraw(Layer layer, Graphics g) {
			g.drawImage(MenuData.sharedData.images[2 + (layer.touching() ? 1 : 0)], layer.center(), 5);
		}			
	};
	
	private Layer.OnDrawListener onDrawAbout = new Layer.OnDrawListener(){
		public void onDraw(Layer layer, Graphics g) {
			g.setFont(BaseData.sharedData.largeFont);
			// Rows 0 to 2 read messages 285 to 287, left-aligned at the vertical middle of the
			// row.
			g.drawString(MenuData.sharedData.messages[285 + layer.tagAsInt()], 0, layer.height()/2, 4);
		}			
	};
	
	private Layer.OnDrawListener onDrawAboutDetailPrivicy = new Layer.OnDrawListener(){
		public void onDraw(Layer layer, Graphics g) {
			// The icon is drawn 25 pixels left of the area's centre and the label 11 pixels left
			// of it, so the two overlap horizontally.
			g.drawImage(BaseData.sharedData.images[11], layer.width()/2 - 25, layer.height()/2, 4);
			g.setFont(BaseData.sharedData.smallFont);
			g.setColor(Color.Black);
			if(Option.sharedOption.getSupportLanguage().equalsIgnoreCase("de"))
				g.drawString("Sehen", layer.width()/2 - 11, layer.height()/2, 4);
			else
				g.drawString("View", layer.width()/2 - 11, layer.height()/2, 4);
		}			
	};
	
	private Layer.OnTouchesListener onTouchesAboutDetailPrivicy = new Layer.OnTouchesListener(){
		public void onTouches(Layer layer) {
			// Tags 0 to 2 each open the matching cover; any other tag does nothing.
			switch(layer.tagAsInt()){
			case 0:
				// Clears this screen's sublayers before swapping the background and adding the
				// cover. The cast needs a BackgroundLayer registered under that name in the view.
				AboutLayer.this.clearLayers(true);
				((BackgroundLayer)AboutLayer.this.view().findLayer("BackgroundLayer")).swap(3);
				AboutLayer.this.view().addLayer(new AboutCoverLayer(0));
				break;
			case 1:
				AboutLayer.this.clearLayers(true);
				((BackgroundLayer)AboutLayer.this.view().findLayer("BackgroundLayer")).swap(3);
				AboutLayer.this.view().addLayer(new AboutCoverLayer(1));
				break;
			case 2:
				AboutLayer.this.clearLayers(true);
				((BackgroundLayer)AboutLayer.this.view().findLayer("BackgroundLayer")).swap(3);
				AboutLayer.this.view().addLayer(new AboutCoverLayer(2));
				break;
			}
		}
	};
	
	private Layer.OnTouchesListener onTouchesEndedExit = new Layer.OnTouchesListener(){
		public void onTouches(Layer layer) {
			Sound.sharedSound.playEffect(2, 1.0f);
			// Drops every layer except the one named BackgroundLayer, so this screen disappears
			// before OptionsLayer is added.
			layer.view().remainLayers(BackgroundLayer.class.getSimpleName(), true);
			BackgroundLayer bg0 = (BackgroundLayer)layer.view().findLayer(BackgroundLayer.class.getSimpleName());
			// swap ignores an index equal to the current one, so the background may stay
			// unchanged.
			bg0.swap(IMath.randomWithRange(0, 2));			
			layer.view().addLayer(new OptionsLayer());
		}
	};
	
	private DialogLayer.OnSelectListener onSelectDialogClearCache = new DialogLayer.OnSelectListener(){
		public void onSelect(DialogLayer dlg) {
			if(dlg.selection() == 0){
				int clearedSize = Content.clearFiles();
				dlg.view().addLayerAsPopup(new DialogLayer(String.format(BaseData.sharedData.messages[14],
						(float)clearedSize/(float)1024), 1));
			}
			dlg.removeFromParent(true);
		}
	};
}
