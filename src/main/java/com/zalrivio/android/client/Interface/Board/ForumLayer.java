/*
 * Shows a full-screen forum page: a grey content box holding a web view loaded from
 * BaseData.sharedData.urls[4], a drawn title strip, and three buttons sharing one draw listener
 * and one touch listener that switch on the button tag (0 leaves for the Battlenet menu, 1 goes
 * back, 2 goes forward). setSelection attaches the chosen page's web view to the content layer and
 * moves a WebViewDelegate onto it, so only the current view's finished loads trigger a redraw. The
 * back button first walks the web view's own history, then earlier pages.
 */
package com.zalrivio.android.client.Interface.Board;

import android.net.Uri;

import com.zalrivio.android.client.Data.BaseData;
import com.zalrivio.android.client.Data.MenuData;
import com.zalrivio.android.client.Interface.Battlenet.BattlenetMenuLayer;
import com.zalrivio.android.client.Sound.Sound;
import com.zalrivio.android.igame.graphics.Graphics;
import com.zalrivio.android.igame.layer.Button;
import com.zalrivio.android.igame.layer.Layer;
import com.zalrivio.android.igame.layer.WebView;
import com.zalrivio.android.igame.types.Color;
import com.zalrivio.android.igame.types.Point;
import com.zalrivio.android.igame.types.Rect;

public class ForumLayer extends Layer {
	int _totalPage;
	int _page;
	/**
	 * One web view per page, indexed by page number; _currentView is always the entry at _page
	 * once setSelection has run.
	 */
	WebView[] _webViews;
	WebView _currentView;
	Layer _webContentLayer;
	
	private Layer.OnDrawListener onDrawWebContentBox = 
		new Layer.OnDrawListener() {
			public void onDraw(Layer layer, Graphics g) {
				g.setColor(Color.ub(157,157,157,255));
				g.drawRect(layer.bounds(),true);
			}
		};
		
	private Layer.OnDrawListener onDrawTitle = 
		new Layer.OnDrawListener() {
			public void onDraw(Layer layer, Graphics g) {
				final Point center = layer.center();
				// Two mirrored gradients meet at the centre, fading transparent to white and back,
				// behind the title text.
				g.drawHorizontalGradientRect(Rect.make(0,0,center.x,layer.height()),Color.Transparent,Color.White,true);
				g.drawHorizontalGradientRect(Rect.make(center.x,0,center.x,layer.height()),Color.White,Color.Transparent,true);
				
				g.setFont(BaseData.sharedData.largestFont);
				
				g.setColor(Color.ui(0x424242FF));
				// The title is drawn first in dark grey one pixel down and right, then in white on
				// top, giving a drop shadow.
				g.drawString(BaseData.sharedData.messages[57], center.x+1, center.y+1, 5);
				g.setColor(Color.White);
				g.drawString(BaseData.sharedData.messages[57], center, 5);
			}
		};
		
	private Layer.OnDrawListener onDrawButton = 
		new Layer.OnDrawListener() {
			public void onDraw(Layer layer, Graphics g) {
				switch(layer.tagAsInt()) {
				case 0:
					g.drawImage(MenuData.sharedData.images[layer.touching()?3:2],layer.center(),5);
					break;
					
				case 1:
					// The back arrow is drawn only when touching it would do something: an earlier
					// page exists or the current view has history.
					if (_page > 0 || _currentView.canGoBack()) {
						g.drawImage(MenuData.sharedData.images[layer.touching()?1:0],layer.center(),5);
					}
					break;
					
				case 2:
					// With _totalPage set to 1 in the constructor, _page is 0 and length-1 is 0,
					// so this image is not drawn.
					if (_page < _webViews.length-1) {
						g.drawImage(MenuData.sharedData.images[layer.touching()?13:12],layer.center(),5);
					}
					break;
				}
			}
		};
			
	private Layer.OnTouchesListener onTouchesEndedButton = 
		new Layer.OnTouchesListener() {
			public void onTouches(Layer layer) {
				switch (layer.tagAsInt()) {
				case 0:
					layer.view().remainLayers("BackgroundLayer",true);
					removeFromParent(true);
					ForumLayer.this.view().addLayer(new BattlenetMenuLayer(0));
					break;
					
				case 1:
					if (_page > 0 || _currentView.canGoBack()) {
						Sound.sharedSound.playEffect(2,1);
						// Web history takes priority, so page changes happen only once the current
						// view cannot go back any further.
						if (_currentView.canGoBack()) {
							_currentView.goBack();
						} else {
							setSelection(_page-1,false);
						}
					}
					break;
					
				case 2:
					if (_page < _webViews.length-1) {
						Sound.sharedSound.playEffect(2,1);
						setSelection(_page+1,false);
					}
					break;
				}
			}
		};
		
	public ForumLayer() {
		setFrame(0,0,480,320);
		
		Layer button;
		
		button = new Button();
		button.setTagAsInt(0);
		button.setFrame(1,1,47,47);
		button.setDrawListener(onDrawButton);
		button.setTouchesEndedListener(onTouchesEndedButton);
		addLayer(button);
		
		button = new Button();
		button.setTagAsInt(1);
		button.setFrame(52,1,47,47);
		button.setDrawListener(onDrawButton);
		button.setTouchesEndedListener(onTouchesEndedButton);
		addLayer(button);
		
		button = new Button();
		button.setTagAsInt(2);
		button.setFrame(432,1,47,47);
		button.setDrawListener(onDrawButton);
		button.setTouchesEndedListener(onTouchesEndedButton);
				
		Layer layer = new Layer();
		layer.setFrame(105,10,269,30);
		layer.setDrawListener(onDrawTitle);
		addLayer(layer);
		
		_webContentLayer = new Layer();
		// After setFrame the layer is 480 by 320, so the content box is 0,50,480,270, the area
		// below the button row.
		_webContentLayer.setFrame(0,50,width(),height()-50);
		_webContentLayer.setDrawListener(onDrawWebContentBox);
		addLayer(_webContentLayer);
		
		_totalPage = 1;
		_page = 0;
		_webViews = new WebView[_totalPage];
		for (int i=0; i < _totalPage; i++) {
			_webViews[i] = new WebView();
			// The web views become children of _webContentLayer, so they take its local bounds and
			// fill it.
			_webViews[i].setFrame(_webContentLayer.bounds());
			_webViews[i].setTagAsInt(i);
			_webViews[i].setCovered(true);
			_webViews[i].setBackgroundColor(-1);
			
			Uri uri = Uri.parse(BaseData.sharedData.urls[4]);
			String url = uri.toString();
			_webViews[i].loadUrl(url);
		}
		
		// The forward button is added only now, after the title and content layers.
		addLayer(button);
		// force is required here because _page is already 0, so without it the page-equality check
		// would skip the first attach.
		setSelection(0,true);
	}
	
	private void setSelection(int page, boolean force) {
		if (page != _page || force) {
			_page = page;
			
			for (int i=0; i < _totalPage; i++) {
				if (page == i) {
					if (_webViews[i].parent() == null) {
						_webContentLayer.addLayer(_webViews[i]);
					}
					
					if (_currentView != null) {
						// The previous view's delegate is cleared so a page that is no longer
						// shown stops calling refresh.
						_currentView.setDelegate(null);
					}
					
					_currentView = _webViews[i];
					_currentView.setDelegate(new WebViewDelegate());
				} else {
					_webViews[i].removeFromParent(true);
				}
			}
		}
	}
	
	private class WebViewDelegate implements WebView.Delegate {

		public void onPageLoadFailed(WebView webView) {
		}

		public void onPageLoadFinished(WebView webView) {
			// Redraws the layer so the back arrow reflects any new canGoBack state after a load.
			refresh();
		}

		public void onPageLoadStarted(WebView webView) {
		}
		
	}
}
