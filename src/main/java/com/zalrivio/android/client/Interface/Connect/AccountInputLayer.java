/*
 * Asks for an account name in a dialog, then sends a create request when the account id is 0 or a
 * rename request otherwise. Both the text field's done callback and the confirm button run done,
 * and Battlenet answers through the networkDelegate registered in the constructor. A reply of 0
 * closes the dialog and requests the account list again. Any other code stores a state in
 * _process, which onDraw turns into the message above the field. _closed makes replies that arrive
 * after the dialog has closed do nothing.
 */
package com.zalrivio.android.client.Interface.Connect;

import com.zalrivio.android.client.Data.BaseData;
import com.zalrivio.android.client.Data.MenuData;
import com.zalrivio.android.client.Interface.Common.CommonInterface;
import com.zalrivio.android.client.Network.Battlenet;
import com.zalrivio.android.client.Network.NetworkDelegate;
import com.zalrivio.android.client.Sound.Sound;
import com.zalrivio.android.igame.graphics.Graphics;
import com.zalrivio.android.igame.layer.Button;
import com.zalrivio.android.igame.layer.Layer;
import com.zalrivio.android.igame.layer.TextField;
import com.zalrivio.android.igame.types.Color;
import com.zalrivio.android.igame.view.IEngine;

public class AccountInputLayer extends Layer implements TextField.Delegate {

    /**
     * accountId 0 means a new account; a nonzero id is the account to rename, and name prefills
     * the field.
     */
    public AccountInputLayer(int accountId, String name) {

        _accountId = accountId;

        setFrame(80, 5, 320, 150);

        setTransition(40);
        setTransitionDuration(0.25F);

        _textField = new TextField();
        _textField.setFrame(40, 70, width() - 80, 16);
        _textField.setTextAlignment(17);
        _textField.setDelegate(this);
        _textField.setReturnKeyType(6);
        _textField.setText(name);
        _textField.setPlaceholder(MenuData.sharedData.messages[68]);
        _textField.setAutoFocus(true);
        _textField.setAutoClose(true);
        _textField.setMaxCharacters(16);
        addLayer(_textField);

        Button button = new Button();
        button.setTagAsInt(0);
        // Two 42-wide buttons are centered 30 units either side of the middle; with width 320 they
        // sit at x 109 and 169. Tag 0 is confirm and tag 1 is cancel, and the tag also picks base
        // image 1 or 2.
        button.setFrame(width() / 2 - 30 - 21, height() - 55,  42, 42);
        button.setDrawListener(onDrawButton);
        button.setTouchesEndedListener(onTouchesEndedButton);
        addLayer(button);

        button = new Button();
        button.setTagAsInt(1);
        button.setFrame(width() / 2 + 30 - 21, height() - 55,  42, 42);
        button.setDrawListener(onDrawButton);
        button.setTouchesEndedListener(onTouchesEndedButton);
        addLayer(button);

        Battlenet.addDelegate(networkDelegate, (short) 402, (short) 403);
    }

    @Override
    public void onDraw(Graphics graphics) {

        CommonInterface.drawDialog(graphics, bounds());

        String msg = null;
        switch (_process) {

            case ACCOUNT_INPUT_PROCESS_NAME_EXISTS:
                msg = MenuData.sharedData.messages[83];
                break;

            case ACCOUNT_INPUT_PROCESS_TOO_MANY:
                msg = MenuData.sharedData.messages[84];
                break;

            case ACCOUNT_INPUT_PROCESS_UNABLED:
                msg = MenuData.sharedData.messages[85];
                break;

            case ACCOUNT_INPUT_PROCESS_BLOCK_CURSE:
                msg = BaseData.sharedData.messages[8];
                break;

            case ACCOUNT_INPUT_PROCESS_INIT:
                // Before any reply, renaming shows message 68, the same text as the placeholder,
                // and creating shows message 135.
                msg = MenuData.sharedData.messages[_accountId != 0 ? 68 : 135];
                break;

            default:
                break;
        }

        graphics.drawFormatString(msg, 40, 10, width() - 80, 50, 5);

        CommonInterface.drawTextField(graphics, _textField.frame());
    }

    @Override
    public void changed(TextField textField) {

    }

    @Override
    public void backPressed(TextField textField) {

        IEngine.backPressed();
    }

    @Override
    public void done(TextField textField) {

        // A name that is empty after trimming sends nothing, so blank or whitespace-only input is
        // ignored.
        String name = textField.text().trim();
        if (name.length() == 0) {
            return;
        }

        if (_accountId != 0) {
            Battlenet.requestChangeAccount(_accountId, name);
        }
        else {
            Battlenet.requestCreateAccount(name);
        }

        // _process is not reset here, so an earlier error message stays until the next reply.
        refresh();
    }

    @Override
    public void keyboardDidHide() {

    }

    @Override
    public void keyboardDidShow() {

    }

    int _accountId;
    TextField _textField;

    /**
     * Holds one of the ACCOUNT_INPUT_PROCESS_ values below; it starts at 0, the INIT state.
     */
    int _process;
    /**
     * Set when the dialog closes itself, by success or by cancel, so later replies are dropped.
     */
    boolean _closed;
    public static final int ACCOUNT_INPUT_PROCESS_INIT = 0;
    public static final int ACCOUNT_INPUT_PROCESS_NAME_EXISTS = 1;
    public static final int ACCOUNT_INPUT_PROCESS_TOO_MANY = 2;
    public static final int ACCOUNT_INPUT_PROCESS_BLOCK_CURSE = 3;
    public static final int ACCOUNT_INPUT_PROCESS_UNABLED = 4;

    private NetworkDelegate networkDelegate = new NetworkDelegate() {

        @Override
        public void receiveCreateAccount(int rtn) {

            if (_closed) {
                return;
            }

            // Create replies: 0 succeeds, 1, 2 and 4 each have their own message, and any other
            // code, including 3, shows the UNABLED message.
            switch (rtn) {

                case 0:
                    // _closed is set before removal so a second reply cannot remove the layer or
                    // request the list again.
                    _closed = true;
                    removeFromParent(true);
                    Battlenet.requestAccounts();
                    break;

                case 1:
                    _process = ACCOUNT_INPUT_PROCESS_NAME_EXISTS;
                    refresh();
                    break;

                case 2:
                    _process = ACCOUNT_INPUT_PROCESS_TOO_MANY;
                    refresh();
                    break;

                case 4:
                    _process = ACCOUNT_INPUT_PROCESS_BLOCK_CURSE;
                    refresh();
                    break;

                default:
                    _process = ACCOUNT_INPUT_PROCESS_UNABLED;
                    refresh();
                    break;
            }
        }

        @Override
        public void receiveChangeAccount(int rtn) {

            if (_closed) {
                return;
            }

            // Change replies map differently: 3, not 4, means BLOCK_CURSE, and 2 has no case of
            // its own, so it falls through to UNABLED.
            switch (rtn) {

                case 0:
                    _closed = true;
                    removeFromParent(true);
                    Battlenet.requestAccounts();
                    break;

                case 1:
                    _process = ACCOUNT_INPUT_PROCESS_NAME_EXISTS;
                    refresh();
                    break;

                case 3:
                    _process = ACCOUNT_INPUT_PROCESS_BLOCK_CURSE;
                    refresh();
                    break;

                default:
                    _process = ACCOUNT_INPUT_PROCESS_UNABLED;
                    refresh();
                    break;
            }
        }
    };

    private Layer.OnDrawListener onDrawButton = new Layer.OnDrawListener() {

        @Override
        public void onDraw(Layer layer, Graphics graphics) {

            if (layer.touching()) {
                graphics.setColor(Color.l(0.5F));
            }
            graphics.drawImage(BaseData.sharedData.images[1 + layer.tagAsInt()], layer.center(), 5);
        }
    };

    private Layer.OnTouchesListener onTouchesEndedButton = new Layer.OnTouchesListener() {

        @Override
        public void onTouches(Layer layer) {

            Sound.sharedSound.playEffect(2, 1);

            // Confirm reuses done, so it goes through the same empty-name check as the text field;
            // cancel closes without sending any request.
            if (layer.tagAsInt() == 0) {
                done(_textField);
            }
            else {
                _closed = true;
                removeFromParent(true);
            }
            refresh();
        }
    };
}
