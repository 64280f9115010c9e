/*
 * Plays a frame animation read from the datas/development.xmf resource, advancing one frame per
 * 0.1-second timeout, then frees the data and replaces itself with a PublisherLayer. If the file
 * is missing or fails to read, the first timeout moves on straight away.
 */
package com.zalrivio.android.client.Interface.Menu;

import com.zalrivio.android.igame.IO.Buffer;
import com.zalrivio.android.igame.IO.FileSupport;
import com.zalrivio.android.igame.graphics.Graphics;
import com.zalrivio.android.igame.image.Image;
import com.zalrivio.android.igame.layer.Layer;
import com.zalrivio.android.igame.types.Color;
import com.zalrivio.android.igame.types.Point;
import com.zalrivio.android.igame.view.EAGLView;

import java.io.IOException;

public class LogoLayer extends Layer {
	
	private class LogoData{
		
		Image[] images;
		byte[][] animation;
	}

	LogoData logoData;
	int seq;
	
	public LogoLayer() {
		setFrame(0, 0, 480, 320);

		setTimeoutDuration(0.1f);

		load();
	}
	
	private void load() {
		// Loads only when nothing is held, so message 0 reloads only after a destroy.
		if(logoData == null) {	
			String logoPath = FileSupport.existingResourcePath("datas/development.xmf");
		
			if(logoPath != null) {
			
				try {
					logoData = new LogoData();
					Buffer buffer = new Buffer(logoPath);
					Image image = buffer.readRootImage();
					
					logoData.images = buffer.readDerivedImage1D(image);		
					logoData.animation = buffer.readByte2D();
					
				} catch (IOException exception) {
					// A partial read leaves nothing drawable, so the data is dropped and the next
					// timeout skips ahead.
					logoData = null;	
				}	
			}
		}
	}
	
	private void destroy() {
		logoData = null;
		
		System.gc();
		System.runFinalization();
	}
	
	public void onMessage(int message, Object argument) {
		switch(message) {
		case 0:
			load();
			break;
		case 1:
			destroy();
			break;
		}
	}

	public void onTimeout() {
		// seq is incremented before the check. With 10 frames, frame 0 shows first, frames 1 to 9
		// follow, and the tenth timeout ends the layer.
		if(logoData == null || ++seq >= logoData.animation.length) {
			
			destroy();
			
			EAGLView eaglView = view();
			eaglView.addLayer(new PublisherLayer());
			removeFromParent(true);
		}
		else
			refresh();
	}

	public void onDraw(Graphics g) {

		// The white fill is drawn even when there is no animation data.
		g.setColor(Color.White);
		g.drawRect(bounds(), true);
		
		if(logoData != null) {
			Point c = center();
			byte[] sequence = logoData.animation[seq];
			g.drawAnimation(sequence, logoData.images, c);
		}
	}
}
