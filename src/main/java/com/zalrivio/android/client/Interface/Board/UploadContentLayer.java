/*
 * Uploads a byte array in pieces while a dimmed full-screen overlay shows a spinning image, then
 * asks the server to save the upload as content of the given type and reports the result to the
 * Delegate. The constructor sends the first piece. Each successful upload reply sends the next
 * piece from _pos until the data is used up, and the save reply ends the exchange. Replies are
 * matched on a per-instance key, and any failure cancels, shows an error dialog and removes the
 * layer.
 */
package com.zalrivio.android.client.Interface.Board;

import com.zalrivio.android.client.Data.BaseData;
import com.zalrivio.android.client.Data.MenuData;
import com.zalrivio.android.client.Interface.Common.DialogLayer;
import com.zalrivio.android.client.Network.Battlenet;
import com.zalrivio.android.client.Network.NetworkDelegate;
import com.zalrivio.android.igame.graphics.Graphics;
import com.zalrivio.android.igame.layer.Layer;
import com.zalrivio.android.igame.types.Color;
import com.zalrivio.android.igame.view.EAGLView;

public class UploadContentLayer extends Layer {
	public static interface Delegate {
		void uploadCompleted(UploadContentLayer layer, int contentId, int contentType);
		void uploadCancelled(UploadContentLayer layer, int contentType);
	}
	
	/**
	 * A shared counter gives each instance a distinct key, so replies that belong to other uploads
	 * are ignored.
	 */
	public static int key = 0;
	
	int _key;
	/**
	 * Offset of the next unsent byte; each requestUploadContent call returns the position to
	 * continue from.
	 */
	int _pos;
	
	int _seq;
	
	byte[] _data;
	int _contentType;
	
	private Delegate _delegate;
	
	public UploadContentLayer(byte[] data, int contentType, Delegate delegate) {
		_key = key++;
		
		_data = data;
		_contentType = contentType;
		_delegate = delegate;
		
		setFrame(0.0f, 0.0f, 480.0f, 320.0f);
		
		setTransition(32);
		setTimeoutDuration(0.05f);
		setTransitionDuration(0.25f);
		
		// The delegate is registered for codes 302 and 303 before the first request, so the first
		// reply reaches networkDelegate.
		Battlenet.addDelegate(networkDelegate, (short) 302, (short) 303);
		_pos = Battlenet.requestUploadContent(_key, _data, _pos);
	}
	
	@Override
	public void onTimeout() {
		_seq++;
		refresh();
	}
	
	@Override
	public void onDraw(Graphics g) {
		g.setColor(Color.f(0.0f, 0.0f, 0.0f, 0.5f));
		g.drawRect(bounds(), true);
		
		g.setColor(Color.White);
		g.translate(width()/2.0f, height()/2.0f);
		// _seq advances on every timeout. At _seq 20 the angle value is 400 % 360 = 40, so the
		// image turns in steps of 20 and wraps around.
		g.rotate(_seq*20%360);
		g.drawImage(BaseData.sharedData.images[0], 0.0f, 0.0f, 5);
	}
	
	/******************************************************************************************************************
	 * NetworkDelegate
	 ******************************************************************************************************************/
	
	private NetworkDelegate networkDelegate = new NetworkDelegate() {
		@Override
		public void receiveUploadContent(int rtn, int key) {
			if (key == _key) {
				EAGLView view = view();
				// A reply that arrives while the layer is not attached to a view is ignored, and
				// the delegate stays registered.
				if (view != null) {
					if (rtn == 0) {
						// Example: with 1000 bytes, once a request returns position 1000, the next
						// successful reply sends the save request instead of another piece.
						if (_pos < _data.length) {
							_pos = Battlenet.requestUploadContent(_key, _data, _pos);
						} else {
							Battlenet.requestSaveContent(_key, _contentType);
						}
					} else {
						Battlenet.removeDelegate(networkDelegate);
						if (_delegate != null) {
							_delegate.uploadCancelled(UploadContentLayer.this, _contentType);
						}
						view.addLayer(new DialogLayer(MenuData.sharedData.messages[240], 1));
						removeFromParent(true);
					}
				}
			}
		}
		
		@Override
		public void receiveSaveContent(int rtn, int key, int contentId, int contentType) {
			if (key == _key) {
				EAGLView view = view();
				if (view != null) {
					if (rtn == 0) {
						if (_delegate != null) {
							_delegate.uploadCompleted(UploadContentLayer.this, contentId, contentType);
						}
						// After a successful save, the contents of this type are requested again.
						Battlenet.requestContents(_contentType);
					} else {
						if (_delegate != null) {
							_delegate.uploadCancelled(UploadContentLayer.this, _contentType);
						}
						view.addLayer(new DialogLayer(MenuData.sharedData.messages[240], 1));
					}
					
					// Both outcomes unregister and close, so no later replies reach this layer.
					Battlenet.removeDelegate(networkDelegate);
					removeFromParent(true);
				}
			}
		}
	};
}
