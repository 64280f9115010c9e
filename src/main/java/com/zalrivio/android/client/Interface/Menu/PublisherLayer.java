/*
 * Plays a publisher splash animation on a white background, read from "datas/publisher.xmf",
 * advancing one frame on each 0.1-second timeout. When the frames run out, or loading failed, it
 * drops the data and adds a background layer and the main menu. When c2dmStatus is -1 it also adds
 * the push-registration popup, then removes itself. Message 0 reloads the data and message 1
 * releases it.
 */
package com.zalrivio.android.client.Interface.Menu;

import com.zalrivio.android.client.Data.Option;
import com.zalrivio.android.client.Interface.Popup.RegisterC2DMLayer;
import com.zalrivio.android.igame.IO.Buffer;
import com.zalrivio.android.igame.IO.FileSupport;
import com.zalrivio.android.igame.graphics.Graphics;
import com.zalrivio.android.igame.image.Image;
import com.zalrivio.android.igame.layer.Layer;
import com.zalrivio.android.igame.types.Color;
import com.zalrivio.android.igame.types.Point;
import com.zalrivio.android.igame.utils.IMath;
import com.zalrivio.android.igame.view.EAGLView;

import java.io.IOException;

public class PublisherLayer extends Layer {
	
	private class PublisherData
	{
		Image[] images;
		byte[][][] animation;
	}

	/**
	 * Null when the file is absent or failed to load, or after destroy. onTimeout and onDraw both
	 * check for this.
	 */
	PublisherData publisherData;
	int seq;
	
	public PublisherLayer() {							
		setFrame(0, 0, 480, 320);
		setTimeoutDuration(0.1f);			
		
		load();
	}
	
	private void load()
	{
		// Loads only when nothing is held, so repeated load messages do not read the file again.
		if (publisherData == null) {
			String path = FileSupport.existingResourcePath("datas/publisher.xmf");
			
			if (path != null) {
				try {
					publisherData = new PublisherData();
					
					Buffer buffer = new Buffer(path);
					
					Image image = buffer.readRootImage();
					
					publisherData.images = buffer.readDerivedImage1D(image);		
					publisherData.animation = buffer.readByte3D();
					
				} catch (IOException ex) {									
					// A read failure leaves the data null, so the first timeout goes straight to
					// the menu.
					publisherData = null;
				}
			}
		}
	}	
	
	private void destroy()
	{
		publisherData = null;
				
		// Asks the runtime to reclaim the released images right away.
		System.gc();
		System.runFinalization();		
	}
	
	@Override
	public void onMessage(int what, Object data)
	{
		switch (what) {
			case 0: load(); break;
			case 1: destroy(); break;
		}
	}
	
	@Override 
	public void onTimeout()
	{
		// The null check comes first so the length is never read when there is no data. With 20
		// frames, seq shows 0–19 and the timeout that would make it 20 ends the splash.
		if (publisherData == null || ++seq >= publisherData.animation.length) {
			destroy();					
			
			EAGLView view = view();
				
			view.addLayer(new BackgroundLayer(IMath.randomWithRange(0, 2)));
			view.addLayer(new MenuLayer(false));	
			
			if (Option.sharedOption.c2dmStatus == -1) {				
				view.addLayer(new RegisterC2DMLayer(true));
			}
				
			removeFromParent(true);
			return;
		}	
		
		refresh();
	}
	
	@Override
	public void onDraw(Graphics graphics)
	{
		graphics.setColor(Color.White);
		graphics.drawRect(bounds(), true);
		
		if (publisherData != null) {		
			Point center = center();
			
			// Each frame entry holds its draw data at index 0.
			byte[] animation = publisherData.animation[seq][0];
			
			graphics.drawAnimation(animation, publisherData.images, center);
		}
	}	
}
