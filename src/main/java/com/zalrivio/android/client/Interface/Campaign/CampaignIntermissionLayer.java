/*
 * Shows a campaign stage's intro screen. The stage map image fills the background, the stage name
 * sits in a top box, and the objectives text scrolls inside a clipped lower box. Each timer tick
 * advances a counter, and the layer removes itself after 100 ticks. A touch removes every layer in
 * the view. When the layer's state becomes 0 it marks the campaign as checked in the options and
 * adds a GameLayer for the same campaign state. Messages 0 and 1 reload and drop the map image.
 */
package com.zalrivio.android.client.Interface.Campaign;

import com.zalrivio.android.client.Data.BaseData;
import com.zalrivio.android.client.Data.Option;
import com.zalrivio.android.client.Game.State.CampaignState;
import com.zalrivio.android.client.Interface.Game.GameLayer;
import com.zalrivio.android.client.Sound.Sound;
import com.zalrivio.android.igame.graphics.Graphics;
import com.zalrivio.android.igame.image.Image;
import com.zalrivio.android.igame.layer.Layer;
import com.zalrivio.android.igame.types.Color;
import com.zalrivio.android.igame.types.Font;
import com.zalrivio.android.igame.view.EAGLView;

public class CampaignIntermissionLayer extends Layer {
	private static final int TIMEOUT = 100;
	CampaignState _campaignState;
	Image _stageImage;
	float _scroll;
	float _maxScroll;
	int _seq;
	
	public CampaignIntermissionLayer(CampaignState campaignState) {
		_campaignState = campaignState;
		_stageImage = _campaignState.mapImage(_campaignState._stage);

		setCovered(true);
		setFrame(0.0f,0.0f,480.0f,320.0f);
		setTransition(32);
		setTransitionDuration(0.25f);
		setTimeoutDuration(0.05f);

		// Height of the objectives text wrapped to the inner box width (480 - 140 = 340). It is
		// compared with the 100 px visible box height to decide whether to scroll.
		_maxScroll = Graphics.formatStringSize(
			_campaignState.stageData(_campaignState._stage)._objectives,
			Graphics.DEFAULT_FONT,
			width()-120.0f-20.0f).height;
			
		Sound.sharedSound.playBGM(0,true);
	}
	
	@Override	
	public void onMessage(int message,Object param) {
		switch(message) {
		case 0 :
			// Reloads the image only if message 1 dropped it, so a repeated message 0 does not
			// reload it.
			if (_stageImage == null) {
				_stageImage = _campaignState.mapImage(_campaignState._stage);
			}
			break;
		case 1 :
			_stageImage = null;
			break;
		}
	}
	
	@Override
	public void onTimeout() {
		_seq++;
		if (_seq >= TIMEOUT) {
			removeFromParent(true);
		} else if (_maxScroll > 100.0f) {
			if (_scroll < _maxScroll) {
				_scroll+=1.0f;
			} else {
				_scroll = -100.0f;
			}
			refresh();
		}
	}
	
	@Override
	public void onDraw(Graphics graphics) {
		graphics.drawImage(_stageImage,bounds());		
		graphics.setColor(Color.f(0.0f,0.0f,0.0f,0.7f));		
		graphics.drawRoundRect(60.0f,20.0f,width()-120.0f,40.0f,10.0f,true);
		graphics.drawRoundRect(60.0f,height()-20.0f-120.0f,width()-120.0f,120.0f,10.0f,true);
		CampaignState.Stage data = _campaignState.stageData(_campaignState._stage);
		graphics.setColor(Color.White);		
		graphics.setFont(BaseData.sharedData.largestFont);
		graphics.drawString(data._name,width()/2.0f,40.0f,5);
		Font font = Graphics.DEFAULT_FONT;
		graphics.setFont(font);
		// Clip the scrolling objectives text to the lower box
		graphics.setStencilMode(1);
		graphics.drawRect(70.0f,height()-20.0f-120.0f+10.0f,width()-120.0f-20.0f,100.0f,true);
		graphics.setStencilMode(0);
		// Text is shifted up by _scroll. At _scroll = -100 the height would be 0, so it is floored
		// at one font line.
		graphics.drawFormatString(data._objectives,70.0f,height()-20.0f-120.0f+10.0f-_scroll,width()-120.0f-20.0f,Math.max(100.0f+_scroll,font.height()));
	}

	@Override
	public void onTouchesEnded() {
		for (Layer i : view().layers()) {
			// Passes true only for this layer.
			i.removeFromParent(i == this);
		}
	}

	@Override
	public void onStateChanged() {
		if (state() == 0) {
			EAGLView view = view();
			if (view != null) {
				// Saves the options only the first time the flag is set.
				if (!Option.sharedOption.campaignChecked) {
					Option.sharedOption.campaignChecked = true;
					Option.sharedOption.save();
				}
				view.addLayer(new GameLayer(_campaignState));
			}
		}
	}
}
