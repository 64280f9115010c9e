/*
 * A one-line ticker that scrolls text leftwards on a timer and asks its Delegate for each new
 * string. startNext loads the next string, or stops when none is returned. The text width is
 * measured lazily in onDraw. Each 0.05-second tick moves the text until it has fully left the box.
 */
package com.zalrivio.android.client.Interface.Common;

import com.zalrivio.android.igame.graphics.Graphics;
import com.zalrivio.android.igame.layer.Layer;
import com.zalrivio.android.igame.types.Color;

public class SlidingTextBox extends Layer {
    public interface Delegate {
        String nextText();
        void slidingTextDidFinishSlide();
    }
    
    Delegate _delegate;
    String _text;
    Color _textColor;
    /**
     * _contentWidth is 0 until measured, and _sx is the text's current left x.
     */
    float _contentWidth, _sx;
    boolean _running;
    
    public SlidingTextBox(Delegate delegate) {
        _delegate = delegate;
        _text = "";
        _textColor = Color.White;
        
        setTimeoutDuration(0.05f);
    }
    
    @Override
    public void onTimeout() {
        if (_running) {
            if (_contentWidth > 0) {
                // The text moves 1 pixel per tick, or 5 while touched. A 200-wide box with
                // 300-pixel text runs from 200 down past -300, about 500 ticks or 25 seconds. The
                // delegate is called on every tick after that until it calls startNext or stop.
                _sx -= touching() ? 5 : 1;
                if (_sx < -_contentWidth) {
                    _delegate.slidingTextDidFinishSlide();
                }
            }
    
            refresh();
        }
    }

    @Override
    public void onDraw(Graphics g) {
        super.onDraw(g);
        
        g.reset();
        g.setStencilMode(1);
        g.drawRect(bounds(), true);
        
        g.setStencilMode(0);
        
        if (_running) {
            // Measurement needs a Graphics object, so it happens on the first draw after startNext
            // resets the width to 0. Until then, onTimeout leaves the text still.
            if (_contentWidth == 0) {
                _contentWidth = g.formatStringSize(_text, 2.1474836E9f).width;
            }
            
            g.setColor(_textColor);
            g.drawFormatString(_text, _sx, 0, 2.1474836E9f, height(), 4);
        }
    }

    public void startNext() {
        // A null or empty result from the delegate clears running. Otherwise the text restarts
        // from the right edge and is re-measured on the next draw.
        _text = null;
        
        String text = _delegate.nextText();
        if (text != null && text.length() > 0) {
            _running = true;
            _text = text;
            _sx = width();
            _contentWidth = 0;
        } else {
            _running = false;
        }
    }
    
    public void stop() {
        _running = false;
    }
}
