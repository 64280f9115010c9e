/*
 * Full-screen page layer with a short covered transition; hasPrev and prev both report false,
 * meaning no previous page to return to.
 */
package com.zalrivio.android.client.Interface.Battlenet;

import com.zalrivio.android.igame.layer.Layer;

public class TabPageLayer extends Layer {
    public TabPageLayer() {
        setFrame(0.0f, 0.0f, 480.0f, 238.0f);
        setTransition(32);
        setTransitionDuration(0.1f);
        setCovered(true);
    }
    
    public boolean hasPrev() {
        return false;
    }
    
    public boolean prev() {
        return false;
    }
}
