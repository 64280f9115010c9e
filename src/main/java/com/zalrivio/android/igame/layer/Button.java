/*
 * Layer that calls refresh after the base handling of each touch begin, end and cancel, so it
 * redraws whenever its touch state changes.
 */
package com.zalrivio.android.igame.layer;

public class Button extends Layer {

    @Override
    public void onTouchesBegan() {
        super.onTouchesBegan();
        refresh();
    }

    @Override
    public void onTouchesEnded() {
        super.onTouchesEnded();
        refresh();
    }

    @Override
    public void onTouchesCancelled() {
        super.onTouchesCancelled();
        refresh();
    }

}
