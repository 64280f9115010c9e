/*
 * Shows the help screen as one web view per entry of MenuData.helpPages. Every view starts loading
 * when the screen is built, but only the current page's view is attached under a grey content box
 * below a 50-pixel button bar. The home, previous and next buttons share one draw listener and one
 * touch listener and tell themselves apart by tag. setSelection changes which view is attached and
 * moves the load delegate to it, so each finished load redraws the layer and the previous button
 * can appear once in-page history exists.
 */
package com.zalrivio.android.client.Interface.Menu;

import android.util.Log;

import com.zalrivio.android.client.Data.BaseData;
import com.zalrivio.android.client.Data.MenuData;
import com.zalrivio.android.client.Sound.Sound;
import com.zalrivio.android.igame.graphics.Graphics;
import com.zalrivio.android.igame.image.Image;
import com.zalrivio.android.igame.layer.Button;
import com.zalrivio.android.igame.layer.Layer;
import com.zalrivio.android.igame.layer.WebView;
import com.zalrivio.android.igame.types.Color;
import com.zalrivio.android.igame.types.Point;
import com.zalrivio.android.igame.types.Rect;
import com.zalrivio.android.igame.utils.IMath;

public class HelpLayer extends Layer {

	/**
	 * One web view per help page, indexed like helpPages and tagged with that same index.
	 */
	WebView[] _webViews;
	/**
	 * The attached view: the only one holding a WebViewDelegate, and the one whose history the
	 * previous button checks.
	 */
	WebView _currentView;
	int _totalPage;
	int _page;
	Layer _webContentLayer;
	
	private OnDrawListener onDrawWebContentBox = new OnDrawListener(){
		public void onDraw(Layer layer, Graphics g){
			g.setColor(Color.ub(0x9d, 0x9d, 0x9d, 0xff));
			g.drawRect(layer.bounds(), true);
		}
	};
	
	private OnDrawListener onDrawTitle = new OnDrawListener() {
		public void onDraw(Layer layer, Graphics g) {
			MenuData data = MenuData.sharedData;
			MenuData.HelpPage[] pages = data.helpPages;
			MenuData.HelpPage page = pages[_page];
			Point c = layer.center();
	
			float h = layer.height();
			
			// Two half-width gradients meet at the center, giving a band that is white in the
			// middle and fades to transparent at both edges.
			g.drawHorizontalGradientRect(Rect.make(0, 0, c.x, h), Color.Transparent, Color.White, true);
			g.drawHorizontalGradientRect(Rect.make(c.x, 0, c.x, h), Color.White, Color.Transparent, true);
	
			BaseData base = BaseData.sharedData;
			
			g.setFont(base.largestFont);
			
			// shadow pass offset by one pixel
			g.setColor(Color.ui(0x424242FF));
			// Same string drawn one pixel down and right in dark grey before the white copy at the
			// center.
			g.drawString(page.name, c.x + 1, c.y + 1, 5);
			g.setColor(Color.White);
			g.drawString(page.name, c, 5);
		}
	};
	
	private OnDrawListener onDrawButton = new OnDrawListener() {
		public void onDraw(Layer layer, Graphics g) {
			MenuData data = MenuData.sharedData;
			Image[] images = data.images;
	
			switch (layer.tagAsInt()) {
			case 0:
				// The home button is always drawn; while it is touched the following image index
				// is used, the same pattern as the other two buttons.
				g.drawImage(images[2 + (layer.touching() ? 1 : 0)], layer.center(), 5);
				break;
			case 1:
				// Previous is drawn only when there is somewhere to go back to, either history
				// inside the current page or an earlier page.
				if(_page > 0 || _currentView.canGoBack())
					g.drawImage(images[0 + (layer.touching() ? 1 : 0)], layer.center(), 5);
				break;
			case 2:
				// Next is hidden on the last page.
				if(_page < _webViews.length - 1)
					g.drawImage(images[12 + (layer.touching() ? 1: 0)], layer.center(), 5);
				break;
			}
		}
	};

	private OnTouchesListener onTouchesEndedButton = new OnTouchesListener() {
		public void onTouches(Layer layer) {
			switch (layer.tagAsInt()) {
			case 0:
			{
				// Returns to the main menu: calls remainLayers with the BackgroundLayer name,
				// swaps that background to an index from randomWithRange(0, 2), and adds a new
				// MenuLayer.
				layer.view().remainLayers("BackgroundLayer", true);
				BackgroundLayer backLoadingLayer = (BackgroundLayer) layer.view().findLayer("BackgroundLayer");
				backLoadingLayer.swap(IMath.randomWithRange(0, 2));
				layer.view().addLayer(new MenuLayer(false));
			}
				break;
			case 1:
				if(_page > 0 || _currentView.canGoBack())
				{
					Sound.sharedSound.playEffect(2, 1f);
					// History inside the page comes first and the page index drops only when the
					// view can't go back. So on page 2, after one followed link, the first press
					// stays on page 2.
					if(_currentView.canGoBack())
					{
						_currentView.goBack();
					}
					else
						setSelection(_page - 1, false);
				}
				break;
			case 2:
				if(_page < _webViews.length - 1)
				{
					Sound.sharedSound.playEffect(2, 1f);
					setSelection(_page + 1, false);
				}
			default:
				break;
			}
		}
	};
	
	private class WebViewDelegate implements WebView.Delegate
	{

		@Override
		public void onPageLoadFailed(WebView sender) {
			
		}
		
		@Override
		public void onPageLoadFinished(WebView sender) {
			refresh();
		}

		@Override
		public void onPageLoadStarted(WebView sender) {
			
		}
		
	}
	public HelpLayer() {
		setFrame(0, 0, 480, 320);

		{
			Button layer = new Button();
			layer.setTagAsInt(0);
			layer.setFrame(1, 1, 47, 47);
			layer.setDrawListener(onDrawButton);
			layer.setTouchesEndedListener(onTouchesEndedButton);
			addLayer(layer);
		}

		{
			Button layer = new Button();
			layer.setTagAsInt(1);
			layer.setFrame(52, 1, 47, 47);
			layer.setDrawListener(onDrawButton);
			layer.setTouchesEndedListener(onTouchesEndedButton);
			addLayer(layer);
		}

		{
			Button layer = new Button();
			layer.setTagAsInt(2);
			layer.setFrame(432, 1, 47, 47);
			layer.setDrawListener(onDrawButton);
			layer.setTouchesEndedListener(onTouchesEndedButton);

			Layer titleLayer = new Layer();
			titleLayer.setFrame(105, 10, 269, 30);
			titleLayer.setDrawListener(onDrawTitle);
			addLayer(titleLayer);
			
			_webContentLayer = new Layer();
			// Uses the 480x320 frame set above, so the content box is 480x270 starting at y 50,
			// below the buttons and title.
			_webContentLayer.setFrame(0, 50, width(), height() - 50);
			_webContentLayer.setDrawListener(onDrawWebContentBox);
			addLayer(_webContentLayer);
			
			MenuData data = MenuData.sharedData;
			MenuData.HelpPage[] pages = data.helpPages;
			_totalPage = pages.length;
			_page = 0;
			_webViews = new WebView[_totalPage];
			
			for(int i=0; i<_totalPage; i++)
			{
				_webViews[i] = new WebView();
				// Each view fills the content box and loads its URL now, whether or not it is the
				// page shown.
				_webViews[i].setFrame(_webContentLayer.bounds());
				_webViews[i].setTagAsInt(i);
				_webViews[i].setCovered(true);
				_webViews[i].setBackgroundColor(0xffffffff);
				
				String urlString = pages[i].url;
				_webViews[i].loadUrl(urlString);
				Log.v("Active",":: helpPages URL : " + pages[i].url);
				Log.v("Active",":: URL : " + urlString);
			}	 
			// next button is added last so it stays above the web content
			addLayer(layer);
		}
		// Forced because _page is already 0; without force setSelection would return before
		// attaching the first view.
		setSelection(0, true);
	}

	/**
	 * Expects page in 0 to _totalPage - 1; both touch handlers check this range before calling.
	 */
	private void setSelection(int page, boolean force) {
		if(page == _page && !force)
		{
			return;
		}
		
		_page = page;
		for(int i=0; i<_totalPage; i++)
		{
			if(page == i)
			{
				// Attaches only when the view has no parent, so the same view is never added
				// twice.
				if(_webViews[i].parent() == null)
				{
					_webContentLayer.addLayer(_webViews[i]);
				}
				if(_currentView != null)
				{
					// Clearing the old view's delegate means only the shown view's load events
					// reach refresh.
					_currentView.setDelegate(null);
				}
				_currentView = _webViews[i];
				_currentView.setDelegate(new WebViewDelegate());
			}
			else
			{
				// Every other view is detached, leaving exactly one page inside the content box.
				_webViews[i].removeFromParent(true);
			}
		}
	}
}
