/*
 * Full-screen about viewer that keeps one WebView per entry of MenuData's about pages, all loading
 * their URLs when the layer is built. setSelection attaches only the chosen page's WebView under
 * the content layer and detaches the rest, moving a load delegate to it. Three tagged buttons
 * share one draw listener and one touch listener that switch on the tag: exit, previous and next.
 * The title strip shows the name of the current page. The previous button first steps back through
 * the current WebView's history before changing page.
 */
package com.zalrivio.android.client.Interface.Menu;

import com.zalrivio.android.client.Data.BaseData;
import com.zalrivio.android.client.Data.MenuData;
import com.zalrivio.android.client.Sound.Sound;
import com.zalrivio.android.igame.graphics.Graphics;
import com.zalrivio.android.igame.layer.Button;
import com.zalrivio.android.igame.layer.Layer;
import com.zalrivio.android.igame.layer.WebView;
import com.zalrivio.android.igame.types.Color;
import com.zalrivio.android.igame.types.Point;
import com.zalrivio.android.igame.types.Rect;
import com.zalrivio.android.igame.utils.IMath;

public class AboutCoverLayer extends Layer {
    /**
     * One WebView per about page, indexed like MenuData.sharedData.aboutPages; only the selected
     * one has a parent.
     */
    WebView[] _webViews;
    int _totalPage;
    int _page;
    /**
     * Grey-filled area below the 50-pixel button row that hosts the selected WebView.
     */
    Layer _webContentLayer;
    /**
     * WebView of the selected page; the only one with a WebViewDelegate set.
     */
    WebView _currentView;

    private Layer.OnDrawListener onDrawWebContentBox = new Layer.OnDrawListener() {

        @Override
        public void onDraw(Layer control, Graphics g) {
            g.setColor(Color.ub(157, 157, 157, 255));
            g.drawRect(control.bounds(), true);
        }
    };

    private Layer.OnDrawListener onDrawTitle = new Layer.OnDrawListener() {

        @Override
        public void onDraw(Layer control, Graphics g) {
            MenuData.AboutPage[] data = MenuData.sharedData.aboutPages;
            // Indexes the page data by _page, so the title follows every setSelection call.
            MenuData.AboutPage item = data[_page];
            Point pos = control.center();

            g.drawHorizontalGradientRect(Rect.make(0, 0, pos.x, control.height()), Color.Transparent, Color.White, true);
            g.drawHorizontalGradientRect(Rect.make(pos.x, 0, pos.x, control.height()), Color.White, Color.Transparent, true);

            g.setFont(BaseData.sharedData.largestFont);
            g.setColor(Color.ui(0x424242ff));
            // The name is drawn twice, dark and offset one pixel, then white on top, giving a drop
            // shadow over a white band that fades out towards both edges.
            g.drawString(item.name, pos.x + 1, pos.y + 1, 5);
            g.setColor(Color.White);
            g.drawString(item.name, pos, 5);
        }
    };

    private Layer.OnDrawListener onDrawButton = new Layer.OnDrawListener() {

        @Override
        public void onDraw(Layer control, Graphics g) {
            switch (control.tagAsInt()) {
                case 0: {
                    Point pos = control.center();
                    g.drawImage(MenuData.sharedData.images[(control.touching() ? 1 : 0) + 2], pos, 5);
                }
                break;
                case 1: {
                    // The prev button is drawn only when there is somewhere to go back to: an
                    // earlier page or history in the current WebView.
                    if (_page > 0 || _currentView.canGoBack()) {
                        Point pos = control.center();
                        g.drawImage(MenuData.sharedData.images[(control.touching() ? 1 : 0) + 0], pos, 5);
                    }
                }
                break;
                case 2: {
                    // The next button is hidden on the last page.
                    if (_page < _webViews.length - 1) {
                        Point pos = control.center();
                        g.drawImage(MenuData.sharedData.images[(control.touching() ? 1 : 0) + 12], pos, 5);
                    }
                }
                break;
            }
        }
    };

    private Layer.OnTouchesListener onTouchesEndedButton = new Layer.OnTouchesListener() {

        @Override
        public void onTouches(Layer control) {
            switch (control.tagAsInt()) {
                case 0: {
                    // Clears the view back to its background layer. The layer looked up by that
                    // name is then cast and given a random image from 0 to 2 before the about menu
                    // is added.
                    control.view().remainLayers("BackgroundLayer", true);
                    BackgroundLayer bgLayer = (BackgroundLayer) control.view().findLayer("BackgroundLayer");
                    bgLayer.swap(IMath.randomWithRange(0, 2));

                    control.view().addLayer(new AboutLayer());
                }
                break;
                case 1: {
                    // These checks mirror the draw conditions, so a hidden prev or next button
                    // does nothing when touched.
                    if (_page > 0 || _currentView.canGoBack()) {
                        Sound.sharedSound.playEffect(2, 1);
                        // In-page history comes before page order: back navigates the WebView
                        // until it has no history, then moves to the previous page.
                        if (_currentView.canGoBack()) {
                            _currentView.goBack();
                        } else {
                            setSelection(_page - 1, false);
                        }
                    }
                }
                break;
                case 2: {
                    if (_page < _webViews.length - 1) {
                        Sound.sharedSound.playEffect(2, 1);
                        setSelection(_page + 1, false);
                    }
                }
                break;
            }
        }
    };

    public AboutCoverLayer(int nKind) {
        setFrame(0, 0, 480, 320);

        Button exitLayer = new Button();
        exitLayer.setTagAsInt(0);
        exitLayer.setFrame(1, 1, 47, 47);
        exitLayer.setDrawListener(onDrawButton);
        exitLayer.setTouchesEndedListener(onTouchesEndedButton);
        addLayer(exitLayer);

        Button prevLayer = new Button();
        prevLayer.setTagAsInt(1);
        prevLayer.setFrame(52, 1, 47, 47);
        prevLayer.setDrawListener(onDrawButton);
        prevLayer.setTouchesEndedListener(onTouchesEndedButton);
        addLayer(prevLayer);

        Button nextLayer = new Button();
        nextLayer.setTagAsInt(2);
        nextLayer.setFrame(432, 1, 47, 47);
        nextLayer.setDrawListener(onDrawButton);
        nextLayer.setTouchesEndedListener(onTouchesEndedButton);

        Layer titleLayer = new Layer();
        titleLayer.setFrame(105, 10, 269, 30);
        titleLayer.setDrawListener(onDrawTitle);
        addLayer(titleLayer);

        _webContentLayer = new Layer();
        // With the 480x320 frame, content fills (0, 50, 480, 270) under the button row.
        _webContentLayer.setFrame(0, 50, width(), height() - 50);
        _webContentLayer.setDrawListener(onDrawWebContentBox);
        addLayer(_webContentLayer);

        MenuData.AboutPage[] data = MenuData.sharedData.aboutPages;

        _totalPage = data.length;
        _page = 0;

        _webViews = new WebView[_totalPage];
        for (int i = 0; i < _totalPage; i++) {
            _webViews[i] = new WebView();
            _webViews[i].setFrame(_webContentLayer.bounds());
            _webViews[i].setTagAsInt(i);
            _webViews[i].setCovered(true);
            _webViews[i].setBackgroundColor(-1);

            MenuData.AboutPage item = data[i];
            String url = item.url;
            // Every URL is loaded up front, so switching pages later shows an already loaded view
            // rather than starting a new load.
            _webViews[i].loadUrl(url);
        }

        addLayer(nextLayer);

        // Forced because _page is already 0, so opening at page 0 would otherwise attach no
        // WebView and leave _currentView null.
        setSelection(nKind, true);
    }

    private void setSelection(int page, boolean force) {
        // Reselecting the current page does nothing unless forced.
        if (page != _page || force) {
            _page = page;

            for (int i = 0; i < _totalPage; i++) {
                if (page == i) {
                    if (_webViews[i].parent() == null) {
                        _webContentLayer.addLayer(_webViews[i]);
                    }

                    if (_currentView != null) {
                        // The previous view's delegate is cleared so its page loads no longer
                        // trigger refresh.
                        _currentView.setDelegate(null);
                    }

                    _currentView = _webViews[i];

                    _currentView.setDelegate(new WebViewDelegate());
                } else {
                    // Every other page's WebView is detached, so only one sits under the content
                    // layer.
                    _webViews[i].removeFromParent(true);
                }
            }
        }
    }

    private class WebViewDelegate implements WebView.Delegate {

        @Override
        public void onPageLoadStarted(WebView control) {
        }

        @Override
        public void onPageLoadFailed(WebView control) {
        }

        @Override
        public void onPageLoadFinished(WebView control) {
            // Redraws once a page finishes loading, so the prev button reflects the WebView's new
            // back history.
            refresh();
        }
    }
}
