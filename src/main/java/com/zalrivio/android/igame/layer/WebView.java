/*
 * Embeds an Android WebView as an engine layer drawn at the layer's screen frame. Layer state
 * drives the lifecycle. In state 4 it computes the frame, attaches the view inside a full-screen
 * RelativeLayout, enables JavaScript and zoom, and installs new clients. States 1 and 3 detach it.
 * The inner clients report page start, failure and finish to an optional Delegate, send tel: and
 * Google Maps links to other activities, and confirm JavaScript alerts without showing them.
 */
package com.zalrivio.android.igame.layer;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.zalrivio.android.igame.types.Point;
import com.zalrivio.android.igame.types.Rect;
import com.zalrivio.android.igame.view.IEngine;

public class WebView extends Layer {
    public interface Delegate {
        void onPageLoadStarted(WebView webView);

        void onPageLoadFailed(WebView webView);

        void onPageLoadFinished(WebView webView);
    }

    /**
     * Created once and kept across detach, so the loaded page and its back history survive a
     * dismiss.
     */
    private android.webkit.WebView component;
    private RelativeLayout helper;
    /**
     * Set by applyFrame and read by addToView, which state 4 calls in that order.
     */
    private Rect uiFrame;
    private boolean attached;
    private Delegate delegate;

    public WebView() {
        super();
        component = new android.webkit.WebView(IEngine.activity);
        component.setBackgroundColor(Color.WHITE);
        component.setPadding(0, 0, 0, 0);
    }

    public void setDelegate(Delegate d) {
        delegate = d;
    }

    @Override
    public void onStateChanged() {
        switch (state()) {
            case 1:
                //fall through
            case 3:
                dismiss();
                break;
            case 4:
                applyFrame();
                addToView();
                break;
            default:
                break;
        }
        super.onStateChanged();
    }

    @Override
    public void onMessage(int messageID, final Object param) {
        switch (messageID) {
            // Only message 3 recomputes the frame here; the result is used at the next attach.
            case 3:
                applyFrame();
                break;
            default:
                break;
        }
        super.onMessage(messageID, param);
    }

    @Override
    public void submitFrame(Rect frame) {
        super.submitFrame(frame);
        applyFrame();
    }

    public void setBackgroundColor(int color) {
        component.setBackgroundColor(color);
    }

    public void setEnabled(boolean b) {
        component.setEnabled(b);
    }

    /**
     * Also called by MyWebViewClient for every link it does not send elsewhere.
     */
    public void loadUrl(String url) {
        component.loadUrl(url);
    }

    public boolean canGoBack() {
        return this.component.canGoBack();
    }

    public void goBack() {
        this.component.goBack();
    }

    private void applyFrame() {
        Rect frame = bounds();
        Point point = new Point();
        convertToViewSpace(point);
        frame.offset(point.x, point.y);
        uiFrame = IEngine.convertToUIFrame(frame);
    }

    private void addToView() {
        if (attached) {
            removeFromView();
        }
        RelativeLayout.LayoutParams cmpParam; // Web view
        FrameLayout.LayoutParams helperParam; // Container
        component.setVisibility(View.VISIBLE);
        helperParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
        helper = new RelativeLayout(IEngine.application);
        helper.setBackgroundColor(0x10101010);

        cmpParam = new RelativeLayout.LayoutParams((int) uiFrame.width, (int) uiFrame.height);
        // Each value is cast to int before subtracting. Example: screenHeight 1920, y 200.7 and
        // height 600.9 give a bottom margin of 1920 − 600 − 200 = 1120.
        cmpParam.setMargins((int) uiFrame.x,
                (int) uiFrame.y,
                IEngine.screenWidth - (int) uiFrame.width - (int) uiFrame.x,
                IEngine.screenHeight - (int) uiFrame.height - (int) uiFrame.y);

        component.setMinimumWidth((int) uiFrame.width);
        component.setMinimumHeight((int) uiFrame.height);

        helper.addView(component, cmpParam);
        IEngine.addView(helper, helperParam);
        // Settings and clients are applied at each attach, after the view is placed in the
        // container.
        WebSettings settings = component.getSettings();
        settings.setPluginsEnabled(true);
        settings.setJavaScriptEnabled(true);
        settings.setBuiltInZoomControls(true);
        component.setWebViewClient(new MyWebViewClient());
        component.setWebChromeClient(new MyWebChromeClient());
        attached = true;
    }

    private void removeFromView() {
        // Clearing the clients stops page callbacks from reaching the delegate once the view is
        // detached.
        component.setWebViewClient(null);
        component.setWebChromeClient(null);
        component.setVisibility(View.GONE);
        if (helper != null) {
            IEngine.removeView(helper);
            helper.removeAllViews();
            helper = null;
        }
        attached = false;
    }

    public void dismiss() {
        removeFromView();
    }

    /**
     * Reads delegate when each callback fires, so a delegate set after attaching still gets
     * events.
     */
    private final class MyWebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(android.webkit.WebView webview, String url, Bitmap favicon) {
            super.onPageStarted(webview, url, favicon);
            if (delegate != null) {
                delegate.onPageLoadStarted(WebView.this);
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(android.webkit.WebView view, String url) {
            if (url.startsWith("tel:")) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri
                        .parse(url));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                IEngine.activity.startActivity(intent);
            } else if (url.startsWith("http://maps.google.com/maps")) {
                Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri
                        .parse(url));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                IEngine.activity.startActivity(intent);
            } else {
                loadUrl(url);
            }
            return (true);
        }

        @Override
        public void onReceivedError(android.webkit.WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            if (delegate != null) {
                // A load error reaches the delegate as onPageLoadFailed; error code and
                // description are not passed on.
                delegate.onPageLoadFailed(WebView.this);
            }
        }

        @Override
        public void onPageFinished(android.webkit.WebView view, String url) {
            super.onPageFinished(view, url);
            if (delegate != null) {
                delegate.onPageLoadFinished(WebView.this);
            }
        }
    }

    private final class MyWebChromeClient extends WebChromeClient {
        @Override
        public boolean onJsAlert(android.webkit.WebView view, String url, String message, final JsResult result) {
            // Confirms right away and returns true, so no alert dialog is shown and the page
            // script carries on.
            result.confirm();
            return true;
        }
    }
}
