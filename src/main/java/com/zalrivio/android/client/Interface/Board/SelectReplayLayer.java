/*
 * Lists the player's type-2 contents as replay rows. Two buttons either open a ReplayPickerLayer
 * popup (tag 101) or remove type-2 selections (tag 102). The picker reports its choice through
 * replayPicker. replayPicker reads the replay buffer and opens an UploadContentLayer that is
 * tagged with the ReplayContent and has this layer as its delegate. When the upload completes,
 * uploadCompleted moves the local replay file to the path derived from the server's content id and
 * type. Touching a row adds its content to the selection and refreshes the layer.
 */
package com.zalrivio.android.client.Interface.Board;

import com.zalrivio.android.client.Content.Content;
import com.zalrivio.android.client.Content.ReplayContent;
import com.zalrivio.android.client.Data.MenuData;
import com.zalrivio.android.client.Interface.Common.DialogLayer;
import com.zalrivio.android.client.Interface.Content.ReplayCellLayer;
import com.zalrivio.android.client.Network.Battlenet;
import com.zalrivio.android.client.Network.NetworkDelegate;
import com.zalrivio.android.client.Sound.Sound;
import com.zalrivio.android.igame.IO.FileSupport;
import com.zalrivio.android.igame.graphics.Graphics;
import com.zalrivio.android.igame.layer.Button;
import com.zalrivio.android.igame.layer.Layer;
import com.zalrivio.android.igame.types.Color;
import com.zalrivio.android.igame.types.Point;
import com.zalrivio.android.igame.types.Rect;

import java.io.File;
import java.io.IOException;

public class SelectReplayLayer extends SelectContentLayer implements ReplayPickerLayer.Delegate, UploadContentLayer.Delegate {

	public SelectReplayLayer(SelectContentLayer.Delegate owner) {
		super(owner);

		// _picker is a field initializer, so it already exists when the constructor body runs and
		// can take this as its delegate.
		_picker.setDelegate(this);
		
		_listBox.setLayout(2);
		_listBox.setPadding(2);

		Button button = new Button();
		button.setTagAsInt(101);
		button.setFrame(5, height() - 5 - 33, 33, 33);
		button.setDrawListener(onDrawSubMenu);
		button.setTouchesEndedListener(onTouchesEndedSubButton);
		addLayer(button);
		
		button = new Button();
		button.setTagAsInt(102);
		button.setFrame(43, height() - 5 - 33, 33, 33);
		button.setDrawListener(onDrawSubMenu);
		button.setTouchesEndedListener(onTouchesEndedSubButton);
		addLayer(button);

		// selectedContents() must not be null here; only type-2 items are copied into the local
		// selection.
		for (Content content : _delegate.selectedContents()) {
			if (content._contentType == 2)
				_selectedContents.add(content);
		}
		
		Battlenet.addDelegate(networkDelegate, (short) 304);
		Battlenet.requestContents(2);
	}
	
	@Override
	protected int getContentType() {
		return 2;
	}
	
	private NetworkDelegate networkDelegate = new NetworkDelegate() {

		@Override
		public void receiveContents(int rtn, Content[] contents, int contentType) {
			// Rejected replies and other content types are ignored, since the sibling select
			// layers share listener code 304.
			if (rtn != 0 || contentType != 2) {
				
			} else {
				// Clearing first makes each accepted reply replace the rows rather than add to
				// them.
				_listBox.clearLayers(false);
					
				if (contents != null) {
					for (Content content : contents) {
						ReplayCellLayer cell = new ReplayCellLayer(Rect.make(0, 0, _listBox.width(), 38), content);
						cell.setDrawCoverListener(onDrawCoverContent);
						cell.setTouchesEndedListener(onTouchesEndedContent);
						cell.setPreview(false);
						_listBox.addLayer(cell);
					}
				}
			}
		}
	};
		
	
	private OnDrawListener onDrawSubMenu = new OnDrawListener() {
		
		@Override
		public void onDraw(Layer layer, Graphics g) {
			Point center = layer.center();
			
			if (layer.touching()) {
				g.setColor(Color.l(0.5f));
			}
			
			switch (layer.tagAsInt()) {
			case 101:
				g.drawImage(MenuData.sharedData.images[142], center, 5);
				break;
				
			case 102:
				g.drawImage(MenuData.sharedData.images[35], center, 5);
				break;
			}
		}
	};
	
	private OnTouchesListener onTouchesEndedSubButton = new OnTouchesListener() {
		
		@Override
		public void onTouches(Layer layer) {
			Sound.sharedSound.playEffect(2, 1.0f);
			
			switch (layer.tagAsInt()) {
			case 101:
				// The same picker instance is shown on every press of this button.
				layer.view().addLayerAsPopup(_picker);
				break;

			case 102:
				// Removes the selections of this layer's type, 2.
				removeSelection(2);
				
				break;
				
			default:
				break;
			}
			
			refresh();
		}
	};
	
	private OnDrawListener onDrawCoverContent = new OnDrawListener() {
		
		@Override
		public void onDraw(Layer layer, Graphics g) {
			ReplayCellLayer content_layer = (ReplayCellLayer)layer;
			drawTagNumber(g, content_layer.content(), layer.bounds());
		}
	};
	
	private OnTouchesListener onTouchesEndedContent = new OnTouchesListener() {
		
		@Override
		public void onTouches(Layer layer) {
			Sound.sharedSound.playEffect(2, 1.0f);
			
			ReplayCellLayer content_layer = (ReplayCellLayer)layer;
			
			addSelectedContent(content_layer.content());
			refresh();
		}
	};
	
	/**
	 * This is a single picker reused for every popup; it reports back through replayPicker.
	 */
	ReplayPickerLayer _picker = new ReplayPickerLayer();
	
	@Override
	public void replayPicker(ReplayPickerLayer picker, ReplayContent content) {
		byte[] data = null;
		
		try {
			// An IOException while reading the buffer is treated like missing data and leads to
			// the message-240 dialog.
			data = content.buffer().data();
		} catch (IOException e) {
			data = null;
		}
		
		if (data != null) {
			UploadContentLayer upload_layer = new UploadContentLayer(data, content._contentType, this);
			// Tagging the upload with the ReplayContent lets uploadCompleted locate the local file
			// later.
			upload_layer.setTag(content);
			// Both the upload layer and the error dialog are added to the picker's view.
			picker.view().addLayer(upload_layer);
			
		} else {
			picker.view().addLayer(new DialogLayer(MenuData.sharedData.messages[240], 1));
		}
	}
	
	@Override
	public void uploadCompleted(UploadContentLayer upload_layer, int contentID, int contentType) {
		
		// The tag is null for uploads not started by replayPicker, and then nothing is moved.
		ReplayContent content = (ReplayContent)upload_layer.tag();
		if (content != null) {
			String src_path = content.path();
			// The destination is built from the server-assigned contentID and type, so the local
			// file takes the name used for downloaded content.
			String dst_path = FileSupport.fileResourcePath(Content.subpath(contentID, contentType));
			
			File file = new File(src_path);
			file.renameTo(new File(dst_path));
		}
	}
	
	@Override
	public void uploadCancelled(UploadContentLayer upload_layer, int contentType) {
		
	}

}
