/*
 * Places an AdMob banner AdView over the engine's view at this layer's position. The constructor
 * builds the AdView and starts loading an ad. Entering state 4 converts the layer's bounds to
 * screen coordinates and adds the banner inside a full-screen RelativeLayout, placed by margins.
 * States 1 and 3 hide the keyboard and detach it again. The attached flag and adMobLayout track
 * the one wrapper currently in the engine view, so a second attach first removes the old one.
 */
package com.zalrivio.android.igame.layer;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.zalrivio.android.igame.types.Point;
import com.zalrivio.android.igame.types.Rect;
import com.zalrivio.android.igame.utils.LogUtil;
import com.zalrivio.android.igame.view.IEngine;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

public class Advertisement extends Layer {
    private AdView component;

    private View.OnFocusChangeListener onInputTextFocusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
        }
    };

    private View.OnClickListener onInputTextClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        }
    };

    private View.OnKeyListener onInputTextKeyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Consumes a back key press on key-down while the banner has key focus; every other
            // key or action returns false and is passed on.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_BACK:
                        return true;
                }
            }
            return false;
        }
    };

    private RelativeLayout adMobLayout;
    private Rect uiFrame;
    private boolean attached;
    private boolean autoFocus;
    private boolean autoClose;

    /**
     * The ad is requested at construction, before the layer is shown; each later attach reuses
     * this AdView and builds only a new wrapper.
     */
    public Advertisement() {
        if(component == null){
            component = new AdView(IEngine.activity, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");
        }
        
        AdRequest re = new AdRequest();
        component.loadAd(re);
        component.setBackgroundColor(0x11FFFFFF);
        component.setGravity(51);
        component.setDuplicateParentStateEnabled(true);
    }

    @Override
    public void onStateChanged() {
        // State 4 must run applyFrame before addToView, because addToView reads uiFrame; the base
        // handler runs afterwards in every case.
        switch (state()) {
            case 1:
                dismiss();
                break;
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
    public void onMessage(int msg, Object param) {
        // Messages 2 and 3 recompute uiFrame only; a banner that is already attached keeps its old
        // margins until addToView runs again.
        switch (msg) {
            case 2:
                applyFrame();
                break;
            case 3:
                applyFrame();
                break;
            case 4:
                if (autoClose) {
                    resignFirstResponder();
                }
                break;
            default:
                break;
        }
        super.onMessage(msg, param);
    }

    @Override
    public void submitFrame(Rect frame) {
        super.submitFrame(frame);
        applyFrame();
    }

    public void setAutoFocus(boolean autoFocus) {
        this.autoFocus = autoFocus;
    }

    public void setAutoClose(boolean autoClose) {
        this.autoClose = autoClose;
    }

    public void setEnabled(boolean enabled) {
        component.setEnabled(enabled);
    }

    public boolean enabled() {
        return component.isEnabled();
    }

    public void becomeFirstResponder() {
        component.requestFocus();
    }

    /**
     * A zero point passed through convertToViewSpace gives the layer's origin in view space. The
     * bounds are shifted by it, and IEngine.convertToUIFrame1 maps the result into the coordinates
     * the margins use.
     */
    private void applyFrame() {
        Rect frame = bounds();
        Point point = new Point();
        convertToViewSpace(point);
        frame.offset(point.x, point.y);
        uiFrame = IEngine.convertToUIFrame1(frame);
    }

    private void addToView() {
        // Removing first keeps at most one wrapper in the engine view; without it, a repeated
        // state 4 would leave the earlier wrapper behind.
        if (attached) {
            removeFromView();
        }
        component.setVisibility(View.VISIBLE);
        FrameLayout.LayoutParams adMobParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        adMobLayout = new RelativeLayout(IEngine.application);
        adMobLayout.setBackgroundColor(0x10101010);
        // Only uiFrame's position comes from the layer; its size is replaced by the engine's fixed
        // banner size.
        uiFrame.width = IEngine.admobWidth;
        uiFrame.height = IEngine.admobHeight;
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int)uiFrame.width, (int)uiFrame.height);
        // Right and bottom margins fill the rest of the screen. Example: screen 480x800, banner
        // 320x50 at (0, 750) gives margins 0, 750, 160, 0.
        params.setMargins((int)uiFrame.x, (int)uiFrame.y, (int)(IEngine.screenWidth - uiFrame.width - uiFrame.x), (int)(IEngine.screenHeight - uiFrame.height- uiFrame.y));
        adMobLayout.addView(component, params);

        IEngine.addView(adMobLayout, adMobParam);

        component.setOnKeyListener(onInputTextKeyListener);
        component.setOnClickListener(onInputTextClickListener);
        component.setOnFocusChangeListener(onInputTextFocusChangeListener);
        attached = true;
        LogUtil.common(false, "DEVLOG", " 1.uiFrame.x:" + uiFrame.x);
        LogUtil.common(false, "DEVLOG", " 2.uiFrame.y:" + uiFrame.y);
        LogUtil.common(false, "DEVLOG", " 3.uiFrame.width:" + uiFrame.width);
        LogUtil.common(false, "DEVLOG", " 4.uiFrame.height:" + uiFrame.height);
        LogUtil.common(false, "DEVLOG", " 5.IEngine.screenWidth:" + IEngine.screenWidth);
        LogUtil.common(false, "DEVLOG", " 6.IEngine.screenHeight:" + IEngine.screenHeight);
        LogUtil.common(false, "DEVLOG", " 7.IEngine.screenWidth2:" + (int)(IEngine.screenWidth - uiFrame.width - uiFrame.x));
        LogUtil.common(false, "DEVLOG", " 8.IEngine.screenHeight2:" + (int)(IEngine.screenHeight - uiFrame.height - uiFrame.y));
    }

    /**
     * Listeners are cleared and the AdView hidden even when no wrapper exists, so this can run
     * while nothing is attached.
     */
    private void removeFromView() {
        component.setOnKeyListener(null);
        component.setOnClickListener(null);
        component.setOnFocusChangeListener(null);
        component.setVisibility(View.GONE);
        if (adMobLayout != null) {
            IEngine.removeView(adMobLayout);
            // Android views take only one parent, so emptying the old wrapper lets the next
            // addToView add the AdView to a new one.
            adMobLayout.removeAllViews();
            adMobLayout = null;
        }
        attached = false;
    }

    public void resignFirstResponder() {
        InputMethodManager mgr = (InputMethodManager)IEngine.application.getSystemService(Context.INPUT_METHOD_SERVICE);
        mgr.hideSoftInputFromWindow(component.getWindowToken(), 0);
        component.clearFocus();
    }

    public void dismiss() {
        // The keyboard is hidden before removal, while the AdView is still attached and has a
        // window token.
        resignFirstResponder();
        removeFromView();
    }

}
