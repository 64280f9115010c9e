/*
 * Shows the player's type-1 pictures as 64x64 tiles and adds two buttons: tag 101 opens the system
 * image picker, and tag 102 removes type-1 selections. A picked image goes through several steps.
 * onActivityResult loads it and downscales it if either side exceeds 512. It writes the image as a
 * JPEG to a timestamped file and stores that path in temporaryPath. A 0.1-second timer then runs
 * uploadPicture, which reads the file, opens an UploadContentLayer and deletes the file. In
 * single-select mode an extra empty tile lets the user pick "nothing".
 */
package com.zalrivio.android.client.Interface.Board;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import com.zalrivio.android.client.Content.Content;
import com.zalrivio.android.client.Data.MenuData;
import com.zalrivio.android.client.Interface.Battlenet.BattlenetMenuLayer;
import com.zalrivio.android.client.Interface.Common.CommonInterface;
import com.zalrivio.android.client.Interface.Common.DialogLayer;
import com.zalrivio.android.client.Interface.Content.PictureCellLayer;
import com.zalrivio.android.client.Network.Battlenet;
import com.zalrivio.android.client.Network.NetworkDelegate;
import com.zalrivio.android.client.RTS.RTSGameActivity;
import com.zalrivio.android.client.RTS.Utilities;
import com.zalrivio.android.client.Sound.Sound;
import com.zalrivio.android.igame.IO.FileSupport;
import com.zalrivio.android.igame.graphics.Graphics;
import com.zalrivio.android.igame.image.Image;
import com.zalrivio.android.igame.layer.Button;
import com.zalrivio.android.igame.layer.Layer;
import com.zalrivio.android.igame.types.Color;
import com.zalrivio.android.igame.types.Point;
import com.zalrivio.android.igame.types.Rect;
import com.zalrivio.android.igame.utils.UITimer;
import com.zalrivio.android.igame.view.EAGLView;
import com.zalrivio.android.igame.view.IEngine;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class SelectPictureLayer extends SelectContentLayer {

	/**
	 * Either side above this limit triggers downscaling: a 1024x768 image is passed to
	 * compressBitmap with width 480 and height 320.
	 */
	private static final int MAX_PICTURE_SIZE = 512;
	
	public SelectPictureLayer(SelectContentLayer.Delegate owner) {
		super(owner);
		
		_listBox.setLayout(3);
		_listBox.setPadding(5);

		Button button = new Button();
		button.setTagAsInt(101);
		// Both 33x33 buttons sit 5 above the bottom edge; the second starts at 43, which is 5 + 33
		// + 5.
		button.setFrame(5, height() - 5 - 33, 33, 33);
		button.setDrawListener(onDrawSubMenu);
		button.setTouchesEndedListener(onTouchesEndedSubMenu);
		addLayer(button);
		
		button = new Button();
		button.setTagAsInt(102);
		button.setFrame(43, height() - 5 - 33, 33, 33);
		button.setDrawListener(onDrawSubMenu);
		button.setTouchesEndedListener(onTouchesEndedSubMenu);
		addLayer(button);

		// Unlike the sibling layers, this constructor tolerates a null selection from the owner.
		if (_delegate.selectedContents() != null) {
			for (Content content : _delegate.selectedContents()) {
				if (content._contentType == 1)
					_selectedContents.add(content);
			}
		}
		
		Battlenet.addDelegate(networkDelegate, (short) 304);
		Battlenet.requestContents(1);
	}
	
	@Override
	public void onStateChanged() {
		super.onStateChanged();
		
		// When the state becomes 4 while the BattlenetMenuLayer reports ladder processing, message
		// 278 is shown as a popup and this layer removes itself.
		if (state() == 4) {
			BattlenetMenuLayer menu = (BattlenetMenuLayer)view().findLayer("BattlenetMenuLayer");
			if (menu != null && menu.ladderProcessing()) {
				DialogLayer dialog = new DialogLayer(MenuData.sharedData.messages[278], 1);
				view().addLayerAsPopup(dialog);
				removeFromParent(true);
			}
		}
	}
	
	@Override
	protected int getContentType() {
		return 1;
	}

	private NetworkDelegate networkDelegate = new NetworkDelegate() {
		
		@Override
		public void receiveContents(int rtn, Content[] contents, int contentType) {
			if (rtn != 0 || contentType != 1) {
				
			} else {
				_listBox.clearLayers(false);
				
				if (contents != null) {
					for (Content content : contents) {
						// Pictures are fixed 64x64 tiles, not the full-width 38-high rows used by
						// the other select layers.
						PictureCellLayer pic_layer = new PictureCellLayer(Rect.make(0, 0, 64, 64), content, true);
						pic_layer.setDrawCoverListener(onDrawCoverContent);
						pic_layer.setTouchesEndedListener(onTouchesEndedContent);
						pic_layer.setPreview(false);
						_listBox.addLayer(pic_layer);
					}
				}
				// Empty cell for clearing the selection in single-select mode
				if (!_delegate.multiSelectable()) {
					// The null content is drawn by onDrawCoverContent as a bare border and is
					// passed to addSelectedContent when touched.
					PictureCellLayer pic_layer = new PictureCellLayer(Rect.make(0, 0, 64, 64), null, true);
					pic_layer.setDrawCoverListener(onDrawCoverContent);
					pic_layer.setTouchesEndedListener(onTouchesEndedContent);
					pic_layer.setPreview(false);
					_listBox.addLayer(pic_layer);
				}
			}
		}
	};
	
	private OnDrawListener onDrawSubMenu = new OnDrawListener() {
		
		@Override
		public void onDraw(Layer layer, Graphics g) {
			Point center = layer.center();
			
			// A pressed button gets a dimmed colour set before its image is drawn.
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
	
	private Runnable showGallery = new Runnable() {
		
		@Override
		public void run() {

			// The request code 0 given to the listener is checked again in onActivityResult, so
			// results of other activities are ignored.
			Intent intent = new Intent(Intent.ACTION_PICK);
			intent.setType("vnd.android.cursor.dir/image");

            IEngine.activity.startActivityWithDelegate(intent, new OnActivityResultListener(0));
			
		}
	};
	
	private OnTouchesListener onTouchesEndedSubMenu = new OnTouchesListener() {
		
		@Override
		public void onTouches(Layer layer) {
			Sound.sharedSound.playEffect(2, 1.0f);
			
			switch (layer.tagAsInt()) {
			case 101:
				// The gallery is opened from a 0.1-second one-shot timer instead of directly
				// inside the touch handler.
				UITimer.sharedTimer().startOneShot("GalleryPickerTimer", 0.1f, showGallery);
				break;
			case 102:
				removeSelection(1);
				
				break;
				
			default:
				break;
			}
			
			// refresh runs after every button, including unknown tags.
			refresh();
		}
	};
	
	private OnDrawListener onDrawCoverContent = new OnDrawListener() {
		
		@Override
		public void onDraw(Layer layer, Graphics g) {
			PictureCellLayer pic_layer = (PictureCellLayer)layer;
			
			if (pic_layer.content() != null) {
				Content content = pic_layer.content();
				
				// Falls back to a stock image when no thumbnail exists for the content id.
				Image thumbnail = Content.thumbnail(content._contentId);
				if (thumbnail == null)
					thumbnail = MenuData.sharedData.images[117];
				
				// The thumbnail is drawn, inset by 2 on each side, only while the tile is touched
				// or selected; the tag number is drawn either way.
				if (layer.touching() || _selectedContents.contains(content)) {
					CommonInterface.drawItemBorder(g, layer.bounds(), true);
					
					// image
					g.drawImage(thumbnail, 2, 2, layer.width() - 4, layer.height() - 4);
				}
				
				drawTagNumber(g, content, layer.bounds());
			
			} else {
				// The empty clearing tile shows only a border, which is highlighted while touched.
				CommonInterface.drawItemBorder(g, layer.bounds(), layer.touching());
			}
			
		}
	};
	
	private OnTouchesListener onTouchesEndedContent = new OnTouchesListener() {
		
		@Override
		public void onTouches(Layer layer) {
			Sound.sharedSound.playEffect(2, 1.0f);
			
			PictureCellLayer pic_layer = (PictureCellLayer)layer;
			
			addSelectedContent(pic_layer.content());
			refresh();
		}
	};
	
	
	private Runnable uploadPicture = new Runnable() {
		
		@Override
		public void run() {
			// temporaryPath holds a file only after a successful save. If no view is attached,
			// nothing is read and the file stays in place.
			if (temporaryPath != null) {
				EAGLView view = view();
				if (view != null) {
					byte[] data = null;
					try {
						data = FileSupport.readResourceAsBytes(temporaryPath);
					} catch (IOException e) {
						data = null;
					}

					if (data != null)
						view.addLayer(new UploadContentLayer(data, 1, null));

					// The temporary file is deleted even when reading it failed.
					FileSupport.removeFile(temporaryPath);
				}
			}
		}
	};
	
	/**
	 * This field is set by onActivityResult and read by uploadPicture; a failed save resets it to
	 * null.
	 */
	String temporaryPath = null;

	private class OnActivityResultListener implements RTSGameActivity.OnActivityResultListener {
		/**
		 * Reported by activityRequestCode and compared in onActivityResult, so only results for
		 * this request are handled.
		 */
		int requestCode;

		public OnActivityResultListener(int code) {
			requestCode = code;
			
		}
		
		@Override
		public int activityRequestCode() {
			
			return requestCode;
		}

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
			
            // Cancelled or failed picks fall through with temporaryPath left unchanged.
            if (requestCode == this.requestCode && resultCode == Activity.RESULT_OK && data != null) {
            	
            	
            	Uri imageFileUri = data.getData();
            	
            	boolean success = false;
            	
            	try {
            		// The name is appended with no separator, so applicationFilesDir must already
            		// end with one; the millisecond timestamp keeps repeated picks from reusing a
            		// name.
            		temporaryPath = IEngine.applicationFilesDir + String.format("rts_capture_%s.jpg", String.valueOf(System.currentTimeMillis()));
            		
            		OutputStream outStream = null;
            		
            		Bitmap image = MediaStore.Images.Media.getBitmap(IEngine.activity.getContentResolver(), imageFileUri);            		
            		
            		if (image != null) {
            			// Landscape or square images get a 480x320 target. An image counts as
            			// portrait only when its height is strictly greater than its width, so
            			// 768x1024 gets 320x480.
            			if (image.getHeight() > MAX_PICTURE_SIZE || image.getWidth() > MAX_PICTURE_SIZE) {
            				int height = 320;
            				int width = 480;
            				if (image.getHeight() > image.getWidth()) {
            					height = 480;
            					width = 320;
            				}
            				image = Utilities.compressBitmap(image, width, height);
            			}
            			outStream = null;
            			ByteArrayOutputStream myBaos = null;
            			
            			try {				
            				outStream = new FileOutputStream(temporaryPath);
            				myBaos = new ByteArrayOutputStream(); 
            			
            				// The bitmap is encoded in memory at JPEG quality 100, then the whole
            				// byte array is written to the file.
            				image.compress(Bitmap.CompressFormat.JPEG, 100, myBaos);
            			
            				myBaos.close();    			

            				byte[] photo = myBaos.toByteArray();
            			
            				outStream.write(photo);
            				// success stays false when getBitmap returns null or any write fails,
            				// which clears temporaryPath below.
            				success = true;
            			} catch(IOException er) {
            				success = false;
            			} finally {    			
            				if (myBaos != null)
            					try {
            						myBaos.close();
            					} catch (IOException e) { }
            				if (outStream != null)
            					try {
            						outStream.close();
            					} catch (IOException e) { }
            			}
            			
            		}
            	} catch (IOException e) {
            		success = false;
            	}
            	
            	// The upload is deferred through a 0.1-second one-shot timer that runs
            	// uploadPicture.
            	if (success) {
            		UITimer.sharedTimer().startOneShot("UploadPickedFileTimer", 0.1f, uploadPicture);
            	} else {
            		temporaryPath = null;
            	}
            	
            }
        }
	};
	

}
