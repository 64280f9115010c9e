/*
 * A fixed-size text-entry dialog with a centred text field and two image buttons. Button 0 submits
 * the field through done(), the same path the field itself calls as its TextField.Delegate. Button
 * 1 cancels. Submitting only reports to the caller's Delegate and closes when the trimmed text is
 * non-empty. Cancelling always reports and closes.
 */
package com.zalrivio.android.client.Interface.Common;

import com.zalrivio.android.client.Data.BaseData;
import com.zalrivio.android.client.Sound.Sound;
import com.zalrivio.android.igame.graphics.Graphics;
import com.zalrivio.android.igame.layer.Button;
import com.zalrivio.android.igame.layer.Layer;
import com.zalrivio.android.igame.layer.TextField;
import com.zalrivio.android.igame.types.Color;
import com.zalrivio.android.igame.view.IEngine;

public class InputTextLayer extends Layer implements TextField.Delegate {
    Delegate _delegate;
    TextField _textField;

    public InputTextLayer(Delegate delegate, String placeHoldText) {
        setFrame(80, 5, 320, 150);
        setTransition(40);
        setTransitionDuration(0.25f);
        
        _delegate = delegate;
        
        _textField = new TextField();
        // The field is inset 40 pixels on each side. drawTextField paints its background slightly
        // larger than this frame.
        _textField.setFrame(40, 70, width() - 80, 16);
        _textField.setTextAlignment(17);
        _textField.setDelegate(this);
        _textField.setReturnKeyType(6);
        _textField.setPlaceholder(placeHoldText);
        _textField.setAutoFocus(true);
        _textField.setAutoClose(true);
        addLayer(_textField);
        
        Button btn = new Button();
        btn.setTagAsInt(0);
        // The two 42x42 buttons sit 30 pixels either side of the centre line, 55 pixels above the
        // bottom.
        btn.setFrame((width() / 2) - 30 - 21, height() - 55, 42, 42);
        btn.setDrawListener(onDrawButton);
        btn.setTouchesEndedListener(onTouchesEndedButton);
        addLayer(btn);
        
        btn = new Button();
        btn.setTagAsInt(1);
        btn.setFrame((width() / 2) + 30 - 21, height() - 55, 42, 42);
        btn.setDrawListener(onDrawButton);
        btn.setTouchesEndedListener(onTouchesEndedButton);
        addLayer(btn);
    }

    public void setMaxLength(int maxLength) {
        _textField.setMaxCharacters(maxLength);
    }

    @Override
    public void onDraw(Graphics g) {
        CommonInterface.drawDialog(g, bounds());
        CommonInterface.drawTextField(g, _textField.frame());
    }
    
    public interface Delegate {
        void inputTextCancelled(InputTextLayer dlg);
        void inputTextReturn(InputTextLayer dlg, String text);
    }
    
    private OnDrawListener onDrawButton = new OnDrawListener() {
        @Override
        public void onDraw(Layer layer, Graphics g) {
            if (layer.touching()) {
                g.setColor(Color.l(0.5f));
            }
            g.drawImage(BaseData.sharedData.images[layer.tagAsInt() + 1], layer.center(), 5);
        }
    };

    private OnTouchesListener onTouchesEndedButton = new OnTouchesListener() {
        @Override
        public void onTouches(Layer layer) {
            Sound.sharedSound.playEffect(2, 1.0f);
            
            // Tag 0 submits, which may leave the dialog open if the text is blank. Any other tag
            // cancels and closes.
            if (layer.tagAsInt() == 0) {
                done(_textField);
            } else {
                _delegate.inputTextCancelled(InputTextLayer.this);
                removeFromParent(true);
            }

            refresh();
        }
    };

    @Override
    public void changed(TextField textField) {
    }

    @Override
    public void done(TextField textField) {
        // Surrounding whitespace is removed. An all-space entry counts as empty and is ignored.
        String text = textField.text().trim();
        if (text.length() > 0) {
            _delegate.inputTextReturn(this, text);
            removeFromParent(true);
        }
    }

    @Override
    public void backPressed(TextField textField) {
        // The back key is forwarded to the engine's global back handling rather than handled here.
        IEngine.backPressed();
    }

    @Override
    public void keyboardDidHide() {
    }

    @Override
    public void keyboardDidShow() {
    }
}
