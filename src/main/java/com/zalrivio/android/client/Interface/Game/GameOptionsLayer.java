/*
 * Builds and runs an in-game options panel: three slider rows (background music volume, effect
 * volume, touch sensitivity) and one row of ON/OFF buttons for vibration, plus an OK button that
 * removes the panel. The constructor only lays out child layers and attaches listener fields to
 * them. Drawing and touch callbacks read or write the shared Option and BaseData singletons, and
 * each child's integer tag selects which setting or text it handles. Option values are saved when
 * the layer's state changes to 0.
 */
package com.zalrivio.android.client.Interface.Game;

import com.zalrivio.android.client.Data.BaseData;
import com.zalrivio.android.client.Data.Option;
import com.zalrivio.android.client.Sound.Sound;
import com.zalrivio.android.igame.graphics.Graphics;
import com.zalrivio.android.igame.layer.Button;
import com.zalrivio.android.igame.layer.Layer;
import com.zalrivio.android.igame.types.Color;
import com.zalrivio.android.igame.types.Point;
import com.zalrivio.android.igame.types.Rect;

public class GameOptionsLayer extends Layer {
	
	public GameOptionsLayer() {
		this.setFrame(85.0f, 35.0f, 310.0f, 250.0f);
		
		this.setTransition(40);
		this.setTransitionDuration(0.25f);
		
		// Container
		Layer container = new Layer();
		// The container is inset 5 on every side, so it measures 300 by 240 inside the 310 by 250
		// frame.
		container.setFrame(5.0f, 5.0f, this.width() - 10.0f, this.height() - 10.0f);
		container.setDrawListener(onDrawBox);
		
		// Control
		float optionHeight = (container.height() - 5.0f - 30.0f - 5.0f - 2.0f - 5.0f) / 4.0f;
		float top = 5.0f;
		
		for (int i = 0; i < 4; i++) {
			Layer option = new Layer();
			// onDrawOption uses this tag to pick the row label, messages[25 + i].
			option.setTag(new Integer(i));
			option.setFrame((container.width() - 300.0f) / 2.0f, top, 300.0f, optionHeight);
			option.setDrawListener(onDrawOption);
			option.setTransition(32);
			option.setTransitionDuration(0.5f);
			// Staggers the row animations, so row 3 starts 0.3 seconds after row 0.
			option.setTransitionLatency(0.1f * i);
			
			if (i < 3) {
				Layer seekBar = new Layer();
				seekBar.setTouchBoxing(false);
				// Tags 0, 1 and 2 select BGM volume, effect volume and touch sensitivity in both
				// onDrawSeekBar and onTouchesSeekBar.
				seekBar.setTagAsInt(i);
				seekBar.setFrame(120.0f, 0.0f, 160.0f, optionHeight);
				seekBar.setDrawListener(onDrawSeekBar);
				seekBar.setTouchesBeganListener(onTouchesBeganSeekBar);
				seekBar.setTouchesMovedListener(onTouchesMovedSeekBar);
				seekBar.setTouchesEndedListener(onTouchesEndedSeekBar);
				
				option.addLayer(seekBar);
			}
			else {
				Button enableButton = new Button();
				// Only i = 3 reaches this branch, so the buttons get tags 0 (ON) and 1 (OFF), the
				// cases that onDrawButtonEnabled and onTouchesEndedEnabled switch on.
				enableButton.setTag(new Integer((i - 3) * 2));
				enableButton.setFrame(120.0f, (optionHeight - 20.0f) / 2.0f, 45.0f, 20.0f);
				enableButton.setDrawListener(onDrawButtonEnabled);
				enableButton.setTouchesEndedListener(onTouchesEndedEnabled);
				
				option.addLayer(enableButton);
				
				Button disableButton = new Button();
				disableButton.setTag(new Integer((i - 3) * 2 + 1));
				disableButton.setFrame(175.0f, (optionHeight - 20.0f) / 2.0f, 45.0f, 20.0f);
				disableButton.setDrawListener(onDrawButtonEnabled);
				disableButton.setTouchesEndedListener(onTouchesEndedEnabled);
				
				option.addLayer(disableButton);
			}
			
			container.addLayer(option);
			top += optionHeight;
		}
		
		// OK Button
		Button okButton = new Button();
		// Puts the 30-high button at y 205, inside the 40-high OK box that onDrawBox draws from y
		// 200.
		okButton.setFrame((container.width() - 50.0f) / 2.0f, container.height() - 5.0f - 30.0f, 50.0f, 30.0f);
		okButton.setDrawListener(onDrawButton);
		okButton.setTouchesEndedListener(onTouchesEndedButton);
		
		container.addLayer(okButton);
		
		this.addLayer(container);
	}
	
	public void onStateChanged() {
		super.onStateChanged();
		
		// Saving happens on any state change that ends at state 0, not on each slider or button
		// touch.
		if (this.state() == 0) {
			// Save option
			Option.sharedOption.save();
		}
	}
	
	public void onDraw(Graphics graphics) {
		graphics.setColor(Color.f(1.0f, 1.0f, 1.0f, 0.5f));
		graphics.drawRoundRect(this.bounds(), 6.0f, true);
	}
	
	/**
	 * The listener fields are instance initializers, so they are assigned before the constructor
	 * body attaches them to child layers.
	 */
	private OnDrawListener onDrawBox = new OnDrawListener() {
		@Override
		public void onDraw(Layer sender, Graphics graphics) {
			// Control box
			graphics.setColor(Color.f(0.0f, 0.0f, 0.0f, 0.5f));
			graphics.drawRoundRect(0.0f, 0.0f, sender.width(), sender.height() - 5.0f - 30.0f - 5.0f - 2.0f, 6.0f, true);
			
			// OK box
			graphics.setColor(Color.f(0.0f, 0.0f, 0.0f, 0.5f));
			graphics.drawRoundRect(0.0f, sender.height() - 5.0f - 30.0f - 5.0f, sender.width(), 40.0f, 6.0f, true);
		}
	};
	
	private OnDrawListener onDrawButton = new OnDrawListener() {
		@Override
		public void onDraw(Layer sender, Graphics graphics) {
			Point c = sender.center();
			
			// Uses image 17 while the button is pressed and image 15 otherwise.
			graphics.drawImage(BaseData.sharedData.images[15 + (sender.touching() ? 2 : 0)], c, 5);
			graphics.setColor(Color.Black);
			graphics.drawString(BaseData.sharedData.messages[10], c, 5);
		}
	};
	
	private OnTouchesListener onTouchesEndedButton = new OnTouchesListener() {
		@Override
		public void onTouches(Layer sender) {
			Sound.sharedSound.playEffect(2, 1.0f);
			
			GameOptionsLayer.this.removeFromParent(true);
		}
	};
	
	private OnDrawListener onDrawOption = new OnDrawListener() {
		@Override
		public void onDraw(Layer sender, Graphics graphics) {
			// Name
			graphics.setFont(BaseData.sharedData.largeFont);
			graphics.drawString(BaseData.sharedData.messages[25 + sender.tagAsInt()], 5.0f, sender.height() / 2.0f, 4);
		}
	};
	
	private OnDrawListener onDrawSeekBar = new OnDrawListener() {
		@Override
		public void onDraw(Layer sender, Graphics graphics) {
			float value = 0;
			
			switch (sender.tagAsInt()) {
			case 0:
				// BGM Volume
				value = ((float) sender.width() * Option.sharedOption.bgmVolume) / 100.0f;
				break;
			case 1:
				// Effect Volume
				value = ((float) sender.width() * Option.sharedOption.effectVolume) / 100.0f;
				break;
			case 2:
				// Touch Sensitivity
				value = ((float) sender.width() * Option.sharedOption.touchSensitivity) / 100.0f;
				break;
			default:
				return;
			}
			
			graphics.drawImage(BaseData.sharedData.images[13], sender.center(), 5);
			// Draws only the first `value` pixels of the fill image, cropped by the same width,
			// over the track image.
			graphics.drawImage(BaseData.sharedData.images[14], Rect.make(0.0f, (sender.height() - 4.0f) / 2.0f, value, 4.0f), Rect.make(0.0f, 0.0f, value, 4.0f));
			graphics.drawImage(BaseData.sharedData.images[12], value + 3.0f, sender.height() / 2.0f, 5);
		}
	};
	
	/**
	 * Shared by the began, moved and ended seek bar listeners. It maps the touch x, in the bar's
	 * own coordinates, to 0 to 100. For example, x = 40 on a 160-wide bar gives 25. `ended` is
	 * true only for the ended listener.
	 */
	public void onTouchesSeekBar(Layer sender, boolean ended) {
		Point p = sender.touch().point(sender);
		int value = (int) (p.x * 100.0f / (float) sender.width());
		
		// Touches left or right of the bar give values below 0 or above 100, so the value is
		// clamped before it is stored.
		if (value < 0) {
			value = 0;
		}
		else if (value > 100) {
			value = 100;
		}
		
		switch (sender.tagAsInt()) {
		case 0:
			// BGM Volume
			Option.sharedOption.setBGMVolume(value);
			break;
		case 1:
			// Effect Volume
			Option.sharedOption.setEffectVolume(value);
			
			// Plays the sample sound only when the finger lifts, not on every move.
			if (ended == true) {
				// Play sample effect
				Sound.sharedSound.playEffect(2, 1.0f);
			}
			break;
		case 2:
			// Touch Sensitivity
			Option.sharedOption.setTouchSensitivity(value);
			break;
		default:
			break;
		}
	}
	
	private OnTouchesListener onTouchesBeganSeekBar = new OnTouchesListener() {
		@Override
		public void onTouches(Layer sender) {
			GameOptionsLayer.this.onTouchesSeekBar(sender, false);
		}
	};
	
	private OnTouchesListener onTouchesMovedSeekBar = new OnTouchesListener() {
		@Override
		public void onTouches(Layer sender) {
			GameOptionsLayer.this.onTouchesSeekBar(sender, false);
		}
	};
	
	private OnTouchesListener onTouchesEndedSeekBar = new OnTouchesListener() {
		@Override
		public void onTouches(Layer sender) {
			GameOptionsLayer.this.onTouchesSeekBar(sender, true);
		}
	};
	
	private OnDrawListener onDrawButtonEnabled = new OnDrawListener() {
		@Override
		public void onDraw(Layer sender, Graphics graphics) {
			Point c = sender.center();
			
			// A pressed button is drawn with blend mode 4.
			if (sender.touching() == true) {
				graphics.setBlendMode(4);
			}
			
			switch (sender.tagAsInt()) {
			case 0:
				// ON
				graphics.drawImage(BaseData.sharedData.images[10 + (Option.sharedOption.vibrationEnabled ? 1 : 0)], c, 5);
				graphics.drawImage(BaseData.sharedData.images[22 + (Option.sharedOption.vibrationEnabled ? 1 : 0)], c, 5);
				break;
			case 1:
				// OFF
				graphics.drawImage(BaseData.sharedData.images[10 + (Option.sharedOption.vibrationEnabled ? 0 : 1)], c, 5);
				graphics.drawImage(BaseData.sharedData.images[24 + (Option.sharedOption.vibrationEnabled ? 0 : 1)], c, 5);
				break;
			default:
				break;
			}
		}
	};
	
	private OnTouchesListener onTouchesEndedEnabled = new OnTouchesListener() {
		@Override
		public void onTouches(Layer sender) {
			Sound.sharedSound.playEffect(2, 1.0f);
			
			switch (sender.tagAsInt()) {
			case 0:
				// ON
				Option.sharedOption.setVibrationEnabled(true);
				
				// Play sample vibration
				Sound.sharedSound.playVibration(1.0f);
				break;
			case 1:
				// OFF
				Option.sharedOption.setVibrationEnabled(false);
				break;
			default:
				break;
			}
			
			// Redraws the layer so both buttons show the new vibration state.
			GameOptionsLayer.this.refresh();
		}
	};
}
