/*
 * Shows a patch prompt that compares the installed version with the server's version and lets the
 * user start the update or exit. Pressing start either opens the binary download link, when there
 * are no patch files, or requests the patch files one at a time through the network delegate. Each
 * completed file triggers the next request, and after the last one the downloaded temporary files
 * are moved over their targets. A completion or error dialog is then shown, and either dialog ends
 * by returning to the menu and closing the network connection. The download flags decide which
 * buttons are drawn and which message and progress bar appear.
 */
package com.zalrivio.android.client.Interface.Connect;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.zalrivio.android.client.Data.BaseData;
import com.zalrivio.android.client.Data.MenuData;
import com.zalrivio.android.client.Data.VersionData;
import com.zalrivio.android.client.Interface.Common.CommonInterface;
import com.zalrivio.android.client.Interface.Common.DialogLayer;
import com.zalrivio.android.client.Interface.Menu.BackgroundLayer;
import com.zalrivio.android.client.Interface.Menu.MenuLayer;
import com.zalrivio.android.client.Network.Battlenet;
import com.zalrivio.android.client.Network.NetworkDelegate;
import com.zalrivio.android.client.Sound.Sound;
import com.zalrivio.android.igame.IO.FileSupport;
import com.zalrivio.android.igame.graphics.Graphics;
import com.zalrivio.android.igame.image.Image;
import com.zalrivio.android.igame.layer.Button;
import com.zalrivio.android.igame.layer.Layer;
import com.zalrivio.android.igame.types.Color;
import com.zalrivio.android.igame.types.Point;
import com.zalrivio.android.igame.types.Rect;
import com.zalrivio.android.igame.utils.IMath;
import com.zalrivio.android.igame.utils.UITimer;
import com.zalrivio.android.igame.view.IEngine;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PatchLayer extends Layer {
	
	int					_version;
	String				_binaryUrl;
	int					_dataSize;
    /**
     * Maps each server-side patch key to the local path its file is installed at; the key is also
     * what is passed to the patch request.
     */
    HashMap<String, String>  _patchPathes;

	/**
	 * Last size reported by the network delegate; the progress bar divides it by the expected data
	 * size.
	 */
	int					_downloadedSize;
	boolean				_downloading;
	boolean				_cancellable;
    /**
     * Download order of the patch keys, built in the constructor; it is only created when at least
     * one patch path exists.
     */
    List<String>  _patchOrder;
	/**
	 * Index into the download order of the file currently being requested.
	 */
	int					_currentFile;

	public PatchLayer(int version, String binaryUrl, int dataSize, HashMap<String, String> patchPathes) {
		// super::init
		setFrame(120.0f, 80.0f, 240.0f, 160.0f);
		setTransition(32);
		setTransitionDuration(0.25f);
		
		// initialize member
		_version				= version;
		_binaryUrl				= binaryUrl;
		_dataSize				= dataSize;
        _patchPathes			= patchPathes;

        Log.v("zalriVio", "PatchLayer ==================================================start");
        Log.v("zalriVio", "_version::"+_version);
        Log.v("zalriVio", "_binaryUrl::"+_binaryUrl);
        Log.v("zalriVio", "_dataSize::"+_dataSize);
        Log.v("zalriVio", "_dataSize::"+_dataSize);
        Log.v("zalriVio", "_patchPathes::" + _patchPathes);
        Log.v("zalriVio", "PatchLayer ==================================================end");

		
		// add buttons
		float x = width() / 3.0f;
		// With the 240 by 160 frame, x is 80, so the two 50-wide buttons start at 55 and 135 and
		// are centred at 80 and 160; y is 125, leaving 5 points below the 30-high buttons.
		float y = height() - 5.0f - 30.0f;
		for (int i = 0; i < 2; ++i) {
			Button button = new Button();
			button.setTagAsInt(i);
			if (i == 0) {
				// The start button gets a name so it can be removed by name once downloading
				// begins, leaving only the cancel button.
				button.setName("StartButton");
			}
            button.setFrame((i * x) + x - 25.0f, y, 50.0f, 30.0f);

			button.setDrawListener(onDrawButton);
			button.setTouchesEndedListener(onTouchesEndedButton);
			addLayer(button);
		}
        Layer layer = new Layer();
		// Height is 160 - 78 = 82, which leaves a gap between the message box and the buttons
		// where the progress bar is drawn.
		layer.setFrame(10, 25, width()-20, height()-25-5-30-4-10-4);
		layer.setDrawListener(onDrawMessage);
		addLayer(layer);

        // sort patch files to set version.xmf to last
        if (_patchPathes.size() > 0) {
            _patchOrder = new ArrayList<String>(_patchPathes.size());
            for (String key : _patchPathes.keySet()) {
                if (key != null) {
                    // Entries whose local path contains the version file are appended, while all
                    // others are inserted at the front, so the version file is downloaded and
                    // moved last.
                    if (_patchPathes.get(key).contains("version.xmf")) {
                        _patchOrder.add(key);
                    }
                    else {
                        _patchOrder.add(0, key);
                    }
                }
            }
        }

		// register delegate
		Battlenet.addDelegate(networkDelegate, (short) 101);
	}

	/**************************************************
	 *
	 * event methods 
	 *
	 **************************************************/	
	// event methods
	@Override
	public void onDraw(Graphics graphics) {
		Rect bounds = bounds();

		CommonInterface.drawTitleDialog(graphics, bounds, MenuData.sharedData.messages[186]);
		
		// transport graphics for drawing progress bar
		if (_downloading) {
			// Moves the origin to 72 points left of centre, 49 points above the bottom edge, which
			// is just above the buttons; drawing is then at half scale.
			graphics.translate((bounds.width / 2) - 72.0f, bounds.height - 5.0f - 30.0f - 4.0f - 10.0f);
			graphics.scale(0.5f, 0.5f);

			Image image;
			image = MenuData.sharedData.images[73];
			graphics.drawImage(image, 0, 0);

			image = MenuData.sharedData.images[74];
			// Fill width is the downloaded fraction of the image width, clamped to at least 5 and
			// at most the full width; for example a 200-wide image with 500 of 1000 bytes gives
			// 100.
			int size = (int)Math.min(Math.max((image.width() * _downloadedSize / _dataSize), 5.0f), image.width());
			graphics.drawImage(image, Rect.make(6.0f, 5.0f, size, image.height()), Rect.make(0.0f, 0.0f, size, image.height()));
		}
	}

	/**************************************************
	 *
	 * private methods 
	 *
	 **************************************************/	
	// private methods
	private void closeWithUpdated(int updated) {
		// The argument selects the outcome: 0 installs the files and shows the success dialog, 1
		// shows the failure dialog, and 2 leaves for the menu.
		switch (updated) {
			case 0:
				// update succeeded
				// move downloaded temporary files into place.
				for(String srcpath : _patchOrder) {
					// Temporary name is the patch key with path separators turned into underscores
					// plus ".tmp", so "data/a.bin" becomes "data_a.bin.tmp".
					String tmpPath = FileSupport.fileResourcePath(String.format("%s.tmp", srcpath.replace(File.separatorChar, '_')));
					String destpath = FileSupport.fileResourcePath(_patchPathes.get(srcpath));

					File resourceDir = new File(tmpPath).getAbsoluteFile().getParentFile();
					// The destination must lie inside the directory that holds the temporary file;
					// otherwise the failure path runs and no further files are moved.
					if (resourceDir == null || !isWithin(resourceDir, new File(destpath))) {
						closeWithUpdated(1);
						return;
					}

					// The old file is removed before renaming, and a failed rename also switches
					// to the failure dialog and stops the loop.
					FileSupport.removeFile(destpath);
					if (!new File(tmpPath).renameTo(new File(destpath))) {
						closeWithUpdated(1);
						return;
					}
                }

				// show completion dialog.
				DialogLayer completedDialog = new DialogLayer(MenuData.sharedData.messages[188], 1);
				completedDialog.setSelectListener(onSelectDialogCompleted);
				view().addLayerAsPopup(completedDialog);
				break;
				
			case 1:
				_downloading = false;
				DialogLayer errorDialog = new DialogLayer(MenuData.sharedData.messages[189], 1);
				errorDialog.setSelectListener(onSelectDialogFail);
				view().addLayerAsPopup(errorDialog);
				break;
				
			case 2:
				// Called with the background layer's name, which is looked up right after, so that
				// layer has to still exist for the cast and swap below.
				view().remainLayers("BackgroundLayer", true);
				
				// fade background to random type
				BackgroundLayer bgLayer = (BackgroundLayer) view().findLayer("BackgroundLayer");
				bgLayer.swap(IMath.randomWithRange(0, 2));
				
				// to menu layer
				view().addLayer(new MenuLayer(false));

				// close battlenet
				Battlenet.close();
				break;
		}
	}

	/**
	 * Compares canonical paths, adding a trailing separator to the base so that "/res" does not
	 * match "/resources/x"; an I/O error while resolving counts as outside.
	 */
	private static boolean isWithin(File base, File target) {
		try {
			String basePath = base.getCanonicalPath();
			String targetPath = target.getCanonicalPath();
			String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			return targetPath.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	/**************************************************
	 *
	 * listener 
	 *
	 **************************************************/	
	// listener
	private OnDrawListener onDrawButton = new OnDrawListener() {
		
		
		@Override
		public void onDraw(Layer layer, Graphics graphics) {
			// Buttons are hidden while a download is running and cannot be cancelled.
			if (!_downloading || _cancellable) {
				Point point = layer.center();
                
				switch (layer.tagAsInt()) {
					case 0:
					{
						// ok
						Image image = BaseData.sharedData.images[16 + (layer.touching() ? 1 : 0)];
						graphics.drawImage(image, point, 5);

						graphics.setColor(Color.Black);
						graphics.drawString(MenuData.sharedData.messages[79], point, 5);
						break;
					}
						
					case 1:
					{
						// cancel
						Image image = BaseData.sharedData.images[15 + (layer.touching() ? 2 : 0)];
						graphics.drawImage(image, point, 5);
						
						graphics.setColor(Color.Black);
						// During a download the second button shows a cancel label; before it, the
						// exit label.
						if (_downloading) {
							graphics.drawString(BaseData.sharedData.messages[11], point, 5);
						} else {
							// exit 
							graphics.drawString(MenuData.sharedData.messages[80], point, 5);
						}
						break;
					}
				}
				
				graphics.setFont(Graphics.DEFAULT_FONT);
			}
		}
	};
	
	private OnTouchesListener onTouchesEndedButton = new OnTouchesListener() {
		
		
		@Override
		public void onTouches(Layer layer) {
			Sound.sharedSound.playEffect(2, 1.0f);

			if (layer.tagAsInt() == 0) {
				// With no patch files but a binary link, the link is opened in a new task and the
				// process exits instead of patching in place.
				if (_patchPathes.size() == 0 && _binaryUrl != null) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(_binaryUrl));
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					IEngine.application.startActivity(intent);
					System.exit(0);
				} else {
					// download.
					layer.view().removeLayers("StartButton", true);

					_downloading  = true;
					_cancellable  = true;
					_currentFile = 0;
                    // Starts with the first entry of the order; each later request is made from
                    // the completion runnable.
                    Battlenet.requestPatch(_patchOrder.get(_currentFile));

				}
			} else {
				// ignore attempting cancel during downloading
				if (_downloading && !_cancellable) {
					return;
				}
				
				closeWithUpdated(2);
			}
			
			layer.refresh();
		}
	};
	
	private DialogLayer.OnSelectListener onSelectDialogFail = new DialogLayer.OnSelectListener() {
		
		
		@Override
		public void onSelect(DialogLayer layer) {
			// turn to start scene
			closeWithUpdated(2);
		}
	};

	private DialogLayer.OnSelectListener onSelectDialogCompleted = new DialogLayer.OnSelectListener() {
		
		
		@Override
		public void onSelect(DialogLayer layer) {
			// reset all data interface
			VersionData.destroy();
			// All three data sets are destroyed and then reloaded in the same order so that the
			// newly installed files are read.
			BaseData.destroy();
			MenuData.destroy();
			
			VersionData.load();
			BaseData.load();
			MenuData.load();
			
			closeWithUpdated(2);
		}
	};
		
	private Runnable downloadCompleted = new Runnable() {
		@Override
		public void run() {
			// Advances while more keys remain; for three files, indices 0 and 1 request the next
			// file and index 2 installs everything.
			if (_currentFile < _patchPathes.size()-1) {
				// to download another file.
				_currentFile++;
                Battlenet.requestPatch(_patchOrder.get(_currentFile));
			} else {
				closeWithUpdated(0);
			}
		}
	}; 
	
	private NetworkDelegate networkDelegate = new NetworkDelegate() {
		
		
		@Override
		public void receivePatch(String srcpath, int size, boolean completed) {
			// received invalid data
			if (size <= 0) {
				// A non-positive size is treated as a failed transfer.
				closeWithUpdated(1);
				return;
			}
			
			// just downloading 
			_downloadedSize = size;
			
			if (completed) {
				// The next step runs from a short one-shot timer instead of directly inside the
				// network callback.
				UITimer.sharedTimer().startOneShot("DownloadCompletedTimer", 0.1f, downloadCompleted);
			}
			
			refresh();
		}
	};

	private Layer.OnDrawListener onDrawMessage = new Layer.OnDrawListener() {

		@Override
		public void onDraw(Layer layer, Graphics graphics) {
			Color color;
			String message;

			CommonInterface.drawInnerBox(graphics, layer.bounds());

			if (!_downloading) {
				int currver = VersionData.sharedData().version;
				// Each version number is split into three digits, so 123 is shown as 1, 2, 3; only
				// the last three decimal digits are used.
				message = String.format(MenuData.sharedData.messages[187], 
						(currver / 100) % 10, (currver / 10) % 10, (currver) % 10, 
						(_version / 100) % 10, (_version / 10) % 10, (_version) % 10);
			} else {
				int currver = VersionData.sharedData().version;
				message = String.format(MenuData.sharedData.messages[190], 
						(currver / 100) % 10, (currver / 10) % 10, (currver) % 10, 
						(_version / 100) % 10, (_version / 10) % 10, (_version) % 10);
			}

			color = Color.White;


			graphics.setColor(color);

			graphics.drawFormatString(message, 5.0f, 5.0f, layer.width() - 10.0f, layer.height() - 10.0f);
		}
	};
}
