/*
 * Full-screen dimming layer that hosts a popup content layer. The constructor takes over the
 * content's state listener and chains to the one it replaces. When the content reaches state 1,
 * the cover removes itself and restores the old listener. Entering state 2 sizes the cover to the
 * projection, copies the content's transition timing and adds the content as a child.
 */
package com.zalrivio.android.igame.layer;

import com.zalrivio.android.igame.graphics.Graphics;
import com.zalrivio.android.igame.types.Color;
import com.zalrivio.android.igame.types.Rect;
import com.zalrivio.android.igame.view.IEngine;

public class PopupCoverLayer extends Layer {
    private Layer contentLayer;
    private float darkness;
    private Layer.OnStateChangedListener prevStateChangedListener;

    private Layer.OnStateChangedListener onStateChangeContent = new Layer.OnStateChangedListener() {
        @Override
        public void onStateChanged(Layer layer) {
            if (layer.state() == 1) {
                PopupCoverLayer.this.removeFromParent(true);
                layer.setStateChangedListener(prevStateChangedListener);
            }
            // The replaced listener is still called, after the cover has reacted.
            if (prevStateChangedListener != null) {
                prevStateChangedListener.onStateChanged(layer);
            }
        }
    };

    public PopupCoverLayer(Layer contentLayer, float darkness) {
        this.contentLayer = contentLayer;
        this.darkness = darkness;

        setTransition(0x20);
        // XOR flips only the 0x20 bit of the content's transition and leaves its other bits.
        contentLayer.setTransition(contentLayer.transition() ^ 0x20);
        prevStateChangedListener = contentLayer.stateChangedListener;
        contentLayer.setStateChangedListener(onStateChangeContent);
    }

    @Override
    public void onMessage(int msg, Object param) {
        switch (msg) {
            case 2:
                setFrame(Rect.make(0, 0, IEngine.projectionWidth, IEngine.projectionHeight));
            default:
        }
    }

    @Override
    public void onStateChanged() {
        switch (state()) {
            case 1:
                contentLayer.removeFromParent(true);
                break;

            case 2:
                setFrame(Rect.make(0, 0, IEngine.projectionWidth, IEngine.projectionHeight));
                setTransitionDuration(contentLayer.transitionDuration());
                setTransitionLatency(contentLayer.transitionLatency());
                addLayer(contentLayer);
                break;

            default:
                break;
        }
    }

    @Override
    public void onDraw(Graphics g) {
        // darkness is the alpha of the black fill covering the whole layer.
        g.setColor(Color.f(0, 0, 0, darkness));
        g.drawRect(bounds(), true);
    }

    @Override
    public void onTouchesBegan() {
        // A touch starting on the cover expires the view's touches for the content layer, then
        // commits the content's touches-began handling.
        view().expireTouches(contentLayer);
        contentLayer.commitTouchesBegan();
    }

}
