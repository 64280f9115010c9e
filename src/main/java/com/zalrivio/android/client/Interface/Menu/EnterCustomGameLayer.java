/*
 * Shows a 280x160 dialog that asks for a peer name before a Bluetooth custom game. The text field
 * starts with the saved name, or Build.HARDWARE if that is empty. Button 0 runs done() and button
 * 1 cancels back to MenuLayer. done() rejects names containing ":" and ignores blank ones.
 * Otherwise it saves a changed name, then checks the Bluetooth adapter: with no adapter the game
 * is cancelled, with Bluetooth off the system enable request opens and the dialog stays, and with
 * Bluetooth on it connects and places a RoomsLayer on the background.
 */
package com.zalrivio.android.client.Interface.Menu;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Build;

import com.zalrivio.android.client.Data.BaseData;
import com.zalrivio.android.client.Data.MenuData;
import com.zalrivio.android.client.Data.Option;
import com.zalrivio.android.client.Interface.Common.CommonInterface;
import com.zalrivio.android.client.Interface.Common.DialogLayer;
import com.zalrivio.android.client.Interface.Room.RoomsLayer;
import com.zalrivio.android.client.Network.Bluetooth;
import com.zalrivio.android.client.Sound.Sound;
import com.zalrivio.android.igame.graphics.Graphics;
import com.zalrivio.android.igame.layer.Button;
import com.zalrivio.android.igame.layer.Layer;
import com.zalrivio.android.igame.layer.TextField;
import com.zalrivio.android.igame.types.Point;
import com.zalrivio.android.igame.utils.IMath;
import com.zalrivio.android.igame.view.EAGLView;
import com.zalrivio.android.igame.view.IEngine;

public class EnterCustomGameLayer extends Layer implements TextField.Delegate{
	/**
	 * Holds the peer name; it accepts at most 16 characters and closes itself on return.
	 */
	TextField textField;
	
	public EnterCustomGameLayer() {		
		this.setFrame(100, 10, 280, 160);
		this.setTransition(40);
		this.setTransitionDuration(0.2f);
		
		textField = new TextField();
		textField.setFrame(20, 60, this.width()- 40, 16);
		textField.setTextAlignment(17);
		textField.setDelegate(this);	
		textField.setReturnKeyType(6);
		textField.setText(Option.sharedOption.peerName);		
		textField.setPlaceholder(MenuData.sharedData.messages[68]);
		textField.setAutoFocus(false);
		textField.setAutoClose(true);
		textField.setMaxCharacters(16);
		this.addLayer(textField);
				
		Button btn = new Button();
		btn.setTag(new Integer(0));
		// Buttons are 44x44, centred 30 pixels left and right of the middle: x = 140 - 52 = 88 and
		// 140 + 8 = 148, with y = 160 - 60 = 100.
		btn.setFrame(this.width()/2 - 30 - 22, this.height() - 50 - 10, 44, 44);
		btn.setDrawListener(onDrawButton);
		btn.setTouchesEndedListener(onTouchesEndedButton);
		this.addLayer(btn);
		
		btn = new Button();
		btn.setTag(new Integer(1));
		btn.setFrame(this.width()/2 + 30 - 22, this.height() - 50 - 10, 44, 44);
		btn.setDrawListener(onDrawButton);
		btn.setTouchesEndedListener(onTouchesEndedButton);
		this.addLayer(btn);
		
		// Runs after setText with the saved name, so the hardware name only fills an empty field.
		if(textField.text().length() == 0)
			textField.setText(Build.HARDWARE);
	}
	
	@Override
	public void onDraw(Graphics g) {
		CommonInterface.drawDialog(g, this.bounds());
		g.drawFormatString(MenuData.sharedData.messages[136], 10, 10, this.width() - 20, 41, 5);
		CommonInterface.drawTextField(g, textField.frame());
	}
	
	private void cancelCustomGame(){
		// Keeps the view in v before removing this layer and uses v for the background swap and
		// the new MenuLayer.
		EAGLView v = view();
		if(v != null){
			this.removeFromParent(true);
			BackgroundLayer bg0 = (BackgroundLayer)v.findLayer(BackgroundLayer.class.getSimpleName());
			bg0.swap(IMath.randomWithRange(0, 2));
			v.addLayer(new MenuLayer(false));
		}
	}
	
	private void startCustomGame(){
		this.removeFromParent(true);		
		EAGLView v = view();
		if(v != null){
			Bluetooth.connect(v);
			BackgroundLayer bg0 = (BackgroundLayer)view().findLayer(BackgroundLayer.class.getSimpleName());			
			// Switches to background 3 and places RoomsLayer inside the BackgroundLayer, not
			// directly in the view.
			bg0.swap(3);
			bg0.addLayer(new RoomsLayer());
		}
	}
	
	private Layer.OnDrawListener onDrawButton = new Layer.OnDrawListener(){
		public void onDraw(Layer layer, Graphics g) {
			Point center = layer.center();
			// Tag 0 uses image 1 and tag 1 uses image 2. While touched, the same image is drawn
			// again with blend mode 4.
			g.drawImage(BaseData.sharedData.images[1 + layer.tagAsInt()], center, 5);
			if(layer.touching()){
				g.setBlendMode(4);
				g.drawImage(BaseData.sharedData.images[1 + layer.tagAsInt()], center, 5);
			}
		}
	};
	
	private Layer.OnTouchesListener onTouchesEndedButton = new Layer.OnTouchesListener(){
		public void onTouches(Layer layer) {
			Sound.sharedSound.playEffect(2, 1.0f);
			// Tag 0 runs the same path as the keyboard return key, so both validate and save the
			// name in the same way.
			if(layer.tagAsInt() == 0){
				done(EnterCustomGameLayer.this.textField);
			}else{
				cancelCustomGame();
			}
			refresh();
		}
	};	
		
	@Override
	public void backPressed(TextField field) {
		// Passes the text field's back key to the engine's global back handling.
		IEngine.backPressed();		
	}

	@Override
	public void changed(TextField field) {
	}

	@Override
	public void done(TextField field) {
		// The name is trimmed, so a name of only spaces counts as empty and is ignored without a
		// message.
		String peerName = field.text().trim();
		if(peerName.indexOf(":") >= 0){
			EAGLView v = this.view();
			if(v != null)
				v.addLayer(new DialogLayer(BaseData.sharedData.messages[8], 1));
		}else if(peerName.length() > 0){
			// Saves only when the trimmed name differs from the stored one.
			if(peerName.equals(Option.sharedOption.peerName) == false){
				Option.sharedOption.peerName = null;
				Option.sharedOption.peerName = peerName;				
				Option.sharedOption.save();
			}

			BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
			if(adapter == null){ // Bluetooth is not supported on this device
				IEngine.activity.sendPlatformMessage(IEngine.PlatformMessage.NOT_SUPPORT_BLUETOOTH);
				cancelCustomGame();
			}else if(adapter.isEnabled() == false){ // ask the user to enable Bluetooth
				Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				// Starts the system request to enable Bluetooth and leaves this dialog open; the
				// game does not start here.
				IEngine.activity.startActivity(intent);
			}else
				startCustomGame();			
		}
	}

	@Override
	public void keyboardDidHide() {
	}

	@Override
	public void keyboardDidShow() {
	}
}
