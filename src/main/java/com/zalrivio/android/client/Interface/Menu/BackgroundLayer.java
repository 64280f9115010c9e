/*
 * Draws one full-screen background loaded from datas/backgrounds/NN.png and cross-fades to another
 * when swap is called. onTimeout advances the fade by wall-clock time and, after 1000 ms, makes
 * the new image current. onMessage can drop both images (message 1) and reload the current one on
 * demand (message 0).
 */
package com.zalrivio.android.client.Interface.Menu;

import com.zalrivio.android.igame.IO.FileSupport;
import com.zalrivio.android.igame.graphics.Graphics;
import com.zalrivio.android.igame.image.Image;
import com.zalrivio.android.igame.image.RootImage;
import com.zalrivio.android.igame.layer.Layer;
import com.zalrivio.android.igame.types.Color;

import java.io.IOException;

public class BackgroundLayer extends Layer{
	int _index;
	Image _currentImg;
	Image _nextImg;
	private static final int SWAP_BACKGROUND_DURATION = 1000;
	long _swapStarted;
	long _swapUpdated;
	
	public BackgroundLayer(int index) {		
		this.setFrame(0, 0, 480, 320);		
		this.setCovered(true);
		
		_index = index;
		_currentImg = loadBackgroundImage(index);
	}
	
	private Image loadBackgroundImage(int index){
		Image img = null;		
		try{
			// %02d pads the index, so index 3 loads 03.png. On IOException this returns null and
			// leaves _index as it was.
			img = new RootImage(FileSupport.existingResourcePath(String.format("datas/backgrounds/%02d.png", index)), 0);
			_index = index;
		}catch(IOException e){
		}
		
		return img;
	}

	@Override
	public void onMessage(int msg, Object param) {
		switch(msg){
		case 0:
			// Reloads only if message 1 or a failed load left the current image null.
			if(_currentImg == null)
				_currentImg = loadBackgroundImage(_index);
			break;
		case 1:
			_currentImg = _nextImg = null;
			break;
		}
	}

	public void swap(int index){
		// Requesting the index already shown does nothing. If loading fails, _nextImg stays null
		// and no fade runs.
		if(index != _index){
			_index = index;
			_nextImg = loadBackgroundImage(index);
			
			_swapStarted = _swapUpdated = System.currentTimeMillis();
		}
	}

	@Override
	public void onTimeout() {
		if(_nextImg != null){	
			_swapUpdated = System.currentTimeMillis();
			if(_swapUpdated - _swapStarted >= SWAP_BACKGROUND_DURATION){
				_currentImg = _nextImg;
				_nextImg = null;
			}
			this.refresh();
		}
	}

	@Override
	public void onDraw(Graphics g) {
		g.drawImage(_currentImg, this.bounds());
		if(_nextImg != null){
			// fade the next background in over the current one
			g.setColor(Color.a((_swapUpdated - _swapStarted)/(float)SWAP_BACKGROUND_DURATION));
			g.drawImage(_nextImg, this.bounds());
		}
	}
}
