/*
 * Downloads a list of contents one after another inside a small dialog with a progress bar, then
 * reports to a Delegate. The constructor registers networkDelegate and requests the first content.
 * Each receiveDownloadContent reply updates the byte counters, and a reply with nothing remaining
 * schedules downloadCompleted, which requests the next content or finishes. A negative remainder
 * aborts with a dialog whose selection calls downloadsCancelled. onTimeout eases the drawn
 * progress toward the amount received.
 */
package com.zalrivio.android.client.Interface.Connect;

import com.zalrivio.android.client.Content.Content;
import com.zalrivio.android.client.Data.MenuData;
import com.zalrivio.android.client.Interface.Common.CommonInterface;
import com.zalrivio.android.client.Interface.Common.DialogLayer;
import com.zalrivio.android.client.Network.Battlenet;
import com.zalrivio.android.client.Network.NetworkDelegate;
import com.zalrivio.android.igame.graphics.Graphics;
import com.zalrivio.android.igame.image.Image;
import com.zalrivio.android.igame.layer.Layer;
import com.zalrivio.android.igame.types.Color;
import com.zalrivio.android.igame.types.Rect;
import com.zalrivio.android.igame.utils.UITimer;
import com.zalrivio.android.igame.view.EAGLView;

import java.util.List;

public class DownloadsLayer extends Layer {
	public interface Delegate {
		public void downloadsCompleted(DownloadsLayer sender, List<Content> contents);
		public void downloadsCancelled(DownloadsLayer sender, List<Content> contents);
	}
	
	List<Content> _contents;
	Delegate _delegate;
	
	/**
	 * Indexes _contents; the three sizes describe only the current content and are reset to 0
	 * before each following request.
	 */
	int _currentContent;
	int _fileSize;
	int _downloadedSize;
	/**
	 * The amount actually drawn, which lags behind _downloadedSize and is capped at it.
	 */
	int _progressEstimateSize;
	
	boolean _downloading;
	
	public DownloadsLayer(List<Content> contents, Delegate delegate) {
		setFrame(120,90,240,140);
		
		setTransition(32);
		setTransitionDuration(0.25f);
		setTimeoutDuration(0.05f);
		
		_contents = contents;
		_delegate = delegate;
		
		Layer layer = new Layer();
		layer.setFrame(10,25,width()-20,height()-25-4-10-4);
		layer.setDrawListener(onDrawMessage);
		addLayer(layer);
		
		Battlenet.addDelegate(networkDelegate,
				(short) 301);
		
		_downloading = true;
		// The list must be non-empty, because element 0 is requested at once.
		Battlenet.requestDownloadContent(_contents.get(_currentContent));
	}
	
	@Override
	public void onTimeout() {
		// Each tick raises the estimate by 1024 but caps it at _downloadedSize: an estimate of
		// 3000 with 3500 downloaded becomes 3500, not 4024.
		if (_progressEstimateSize < _downloadedSize) {
			_progressEstimateSize = Math.min(_progressEstimateSize+1024, _downloadedSize);
			refresh();
		}
	}
	
	@Override
	public void onDraw(Graphics g) {
		Rect bounds = bounds();
		
		CommonInterface.drawTitleDialog(g, bounds, MenuData.sharedData.messages[115]);
		
		g.translate(bounds.width/2.0f-72, bounds.height-4-10);
		g.scale(0.5f,0.5f);
		
		Image img = MenuData.sharedData.images[73];
		g.drawImage(img, 0, 0);
		
		Image progressImg = MenuData.sharedData.images[74];
		
		// A non-zero estimate means data arrived, so _fileSize is positive here. The fill width is
		// proportional: an image width of 200, an estimate of 2500 and a file of 10000 give x =
		// 50.
		if (_progressEstimateSize != 0) {
			int x = (int) (progressImg.width()*_progressEstimateSize/_fileSize);
			g.drawImage(progressImg, Rect.make(6,5,x,progressImg.height()), Rect.make(0,0,x,progressImg.height()));
		}
	}
	
	private Runnable downloadCompleted = new Runnable() {
		
		@Override
		public void run() {
			// Either requests the next content with counters reset, or, after the last one,
			// unregisters, notifies the delegate and removes the layer.
			if (_currentContent < _contents.size() - 1) {
				_currentContent++;
				_fileSize = 0;
				_downloadedSize = 0;
				_progressEstimateSize = 0;
				
				Battlenet.requestDownloadContent(_contents.get(_currentContent));
			} else {
				_downloading = false;
				Battlenet.removeDelegate(networkDelegate);
				_delegate.downloadsCompleted(DownloadsLayer.this, _contents);
				removeFromParent(true);
			}
		}
	};
	
	private NetworkDelegate networkDelegate = new NetworkDelegate() {
		@Override
		public void receiveDownloadContent(Content content, int remainsSize) {
		
			// Replies for any content other than the current one are ignored.
			if (_currentContent < _contents.size()) {
				
				Content compareContent = _contents.get(_currentContent);
				if (content.equals(compareContent)) {
					if (remainsSize < 0) {
						
						_downloading = false;
						Battlenet.removeDelegate(networkDelegate);
						
						EAGLView view = view();
						if (view != null) {
							
							DialogLayer dialog = new DialogLayer(MenuData.sharedData.messages[189], 1);
							dialog.setSelectListener(onSelectDialogFail);
							view.addLayerAsPopup(dialog);
						}
						
					} else {
						// The size is the largest remainder seen, which is the first reply's:
						// remainders of 10000 and then 6000 give a size of 10000 and 4000
						// downloaded. The estimate first jumps to the previous downloaded value,
						// and onTimeout then eases it upward.
						_fileSize = Math.max(remainsSize,  _fileSize);
						_progressEstimateSize = _downloadedSize;
						_downloadedSize = _fileSize - remainsSize;
						
						refresh();
						
						if (remainsSize == 0) {
							// Completion is deferred through a 0.1 one-shot timer instead of
							// running inside the network callback.
							UITimer.sharedTimer().startOneShot("DownloadCompleted", 0.1f, downloadCompleted);
						}
					}
				}
			}
		}
	};
	
	private Layer.OnDrawListener onDrawMessage = new Layer.OnDrawListener() {
		
		@Override
		public void onDraw(Layer sender, Graphics g) {
			CommonInterface.drawInnerBox(g, sender.bounds());
			
			// Passes a one-based position and the total, for example 2 and 3 for the second of
			// three contents.
			String msg = String.format(MenuData.sharedData.messages[116], _currentContent + 1, _contents.size());
			
			g.setColor(Color.White);
			g.drawFormatString(msg, 5.0f, 5.0f, sender.width() - 10.0f, sender.height() - 10.0f);
		}
	};
	
	private DialogLayer.OnSelectListener onSelectDialogFail = new DialogLayer.OnSelectListener() {
		@Override
		public void onSelect(DialogLayer sender) {
			_delegate.downloadsCancelled(DownloadsLayer.this, _contents);
			removeFromParent(true);
		}
	};

}
