/*
 * A dimmed full-screen waiting overlay with an optional centred message and a cancel button.
 * Cancelling removes the overlay and then either hands control to the listener given to
 * setCancelListener or, when none is set, closes both network links and shows a CloseLayer, whose
 * state change leads back to the main menu.
 */
package com.zalrivio.android.client.Interface.Connect;

import com.zalrivio.android.client.Data.BaseData;
import com.zalrivio.android.client.Interface.Common.WaitingLayer;
import com.zalrivio.android.client.Network.Battlenet;
import com.zalrivio.android.client.Network.Bluetooth;
import com.zalrivio.android.client.Sound.Sound;
import com.zalrivio.android.igame.graphics.Graphics;
import com.zalrivio.android.igame.image.Image;
import com.zalrivio.android.igame.layer.Button;
import com.zalrivio.android.igame.layer.Layer;
import com.zalrivio.android.igame.types.Color;
import com.zalrivio.android.igame.types.Point;

public class ConnectLayer extends WaitingLayer {
	public interface Delegate {
		public void onCancel();
	}
	
	/**
	 * Optional; while it is null, cancelling takes the built-in shutdown path.
	 */
	Delegate _listener;
	
	/**
	 * Drawn only when it is non-null and non-empty.
	 */
	String _msg;
	
	public ConnectLayer() {
		setFrame(0,0,480,320);
		
		Button button = new Button();
		button.setFrame(215,270,50,30);
		button.setTransition(768);
		button.setTransitionDuration(0.25f);
		button.setDrawListener(onDrawCancel);
		button.setTouchesEndedListener(onTouchesEndedCancel);
		addLayer(button);
	}
	
	public void setCancelListener(Delegate listener) {
		_listener = listener;
	}
	
	public void setMessage(String msg) {
		_msg = msg;
	}
	
	private Layer.OnDrawListener onDrawCancel = new Layer.OnDrawListener() {
		
		@Override
		public void onDraw(Layer sender, Graphics g) {
			Point pt = sender.center();
			
			int index = 16;
			
			if (sender.touching() == true) {
				index++;
			}
			
			Image img = BaseData.sharedData.images[index];
			g.drawImage(img, pt, 5);
			
			g.setColor(Color.Black);
			g.drawString(BaseData.sharedData.messages[11], pt, 5);
		}
	};
	
	private Layer.OnTouchesListener onTouchesEndedCancel = new Layer.OnTouchesListener() {
		
		@Override
		public void onTouches(Layer sender) {
			Sound.sharedSound.playEffect(2, 1.0f);
			

			// The overlay removes itself in both branches, before the listener or the shutdown
			// path runs.
			removeFromParent(true);
			
			if (_listener != null) {
				_listener.onCancel();
			} else {
				Battlenet.close();
				Bluetooth.close();
				
				view().addLayer(new CloseLayer(BaseData.sharedData.messages[0]));
			}
		}
	};

	@Override
	public void onDraw(Graphics g) {
		// A half-transparent black fill dims everything behind. The message box is 300 wide,
		// centred horizontally and starting 30 below centre. super.onDraw runs last, so its
		// drawing lands over the dim fill.
		g.setColor(Color.f(0,0,0,0.5f));
		g.drawRect(bounds(), true);
		
		g.setColor(Color.White);
		if (_msg != null && _msg.length() > 0) {
			Point pt = center();
			g.drawFormatString(_msg, pt.x-150, pt.y+30.0f, 300, 45, 5);
		}
		
		super.onDraw(g);
	}

}
