/*
 * Shows one account as a dialog card with its picture, name, record, level and rank, plus buttons
 * to log in, open a modify menu and, when allowed, delete. The Account is kept as the layer's tag,
 * and every handler reads it back with tag(), so all buttons act on the account drawn. Login and
 * confirmed deletion send Battlenet requests with the account id. The modify button opens a
 * three-item popup above itself: the first two items open a SignUpLayer or request items, and
 * every item closes the popup.
 */
package com.zalrivio.android.client.Interface.Connect;

import com.zalrivio.android.client.Content.Content;
import com.zalrivio.android.client.Data.BaseData;
import com.zalrivio.android.client.Data.MenuData;
import com.zalrivio.android.client.Interface.Common.CommonInterface;
import com.zalrivio.android.client.Interface.Common.DialogLayer;
import com.zalrivio.android.client.Network.Battlenet;
import com.zalrivio.android.client.Sound.Sound;
import com.zalrivio.android.client.User.Account;
import com.zalrivio.android.igame.graphics.Graphics;
import com.zalrivio.android.igame.image.Image;
import com.zalrivio.android.igame.layer.Button;
import com.zalrivio.android.igame.layer.Layer;
import com.zalrivio.android.igame.types.Color;
import com.zalrivio.android.igame.types.Point;

public class AccountLayer extends Layer {

    /**
     * deletable decides whether the third button, delete, is added; without it only login and
     * modify exist.
     */
    public AccountLayer(Account account, boolean deletable) {

        // The account is read back from tag() in onDraw and in the login and delete handlers, so
        // replacing the tag changes what they act on.
        setTag(account);

        setFrame(80, 70, 320, 180);

        Button button = new Button();
        button.setFrame(40, 120, 92, 40);
        button.setDrawListener(onDrawLogin);
        button.setTouchesEndedListener(onTouchesEndedLogin);
        addLayer(button);

        button = new Button();
        button.setFrame(212, 124, 32, 32);
        button.setDrawListener(onDrawModify);
        button.setTouchesEndedListener(onTouchesEndedModify);
        addLayer(button);

        if (deletable) {

            button = new Button();
            button.setFrame(248, 124, 32, 32);
            button.setDrawListener(onDrawDelete);
            button.setTouchesEndedListener(onTouchesEndedDelete);
            addLayer(button);
        }
    }

    @Override
    public void onDraw(Graphics graphics) {

        Account account = (Account)tag();

        CommonInterface.drawDialog(graphics, bounds());

        graphics.drawImage(MenuData.sharedData.images[58], 48, 28);
        // fall back to the default picture when the account has none loaded
        Image picture = Content.picture(account._pictureId);
        if (picture == null) {
            picture = MenuData.sharedData.images[117];
        }
        graphics.drawImage(picture, 54, 38, 64, 64);

        CommonInterface.drawItemBox(graphics, 140, 20, 140, 24, false);
        CommonInterface.drawItemBox(graphics, 140, 48, 140, 24, false);
        CommonInterface.drawItemBox(graphics, 140, 76, 140, 40, false);

        graphics.setColor(Color.White);
        graphics.drawTruncateString(account._name, 145, 32, 130, 4);

        // The record line is shown when either _win or _lose is nonzero, so an account with no
        // games shows no record.
        if (account._win != 0 || account._lose != 0) {

            graphics.drawString(String.format(MenuData.sharedData.messages[5], account._win, account._lose), 145, 60, 4);
        }
        // Level 0 means no level. Otherwise level picks image 212 + level - 1 and message 9 +
        // level - 1, so level 1 uses image 212 and message 9, and level must stay within both
        // tables.
        if (account._level != 0) {

            graphics.drawImage(MenuData.sharedData.images[212 + account._level - 1], 160, 96, 5);
            graphics.drawString(MenuData.sharedData.messages[9 + account._level - 1], 180, 86, 4);
        }
        // Rank 0 hides the rank line.
        if (account._rank != 0) {

            graphics.drawString(String.format(MenuData.sharedData.messages[6], account._rank), 180, 106, 4);
        }
    }

    private Layer.OnDrawListener onDrawLogin = new Layer.OnDrawListener() {

        @Override
        public void onDraw(Layer layer, Graphics graphics) {

            Point point = layer.center();
            // Image 24 is the normal button and image 25 the pressed one.
            graphics.drawImage(MenuData.sharedData.images[24 +(layer.touching() ? 1 : 0)], point, 5);
            graphics.setColor(Color.Black);
            graphics.drawString(MenuData.sharedData.messages[169], point, 5);
        }
    };

    private Layer.OnTouchesListener onTouchesEndedLogin = new Layer.OnTouchesListener() {

        @Override
        public void onTouches(Layer layer) {

            Sound.sharedSound.playEffect(2, 1);

            Account account = (Account)tag();

            // Only sends the login request with the account id; this layer changes nothing itself.
            Battlenet.requestAccountLogin(account._accountId);
        }
    };

    private Layer.OnDrawListener onDrawModify = new Layer.OnDrawListener() {

        @Override
        public void onDraw(Layer layer, Graphics graphics) {

            // Pressed modify and delete buttons draw their image with Color.l(0.5F) set.
            if (layer.touching()) {
                graphics.setColor(Color.l(0.5F));
            }
            graphics.drawImage(MenuData.sharedData.images[34], layer.center(), 5);
        }
    };

    private Layer.OnTouchesListener onTouchesEndedModify = new Layer.OnTouchesListener() {

        @Override
        public void onTouches(Layer layer) {

            // convertToViewSpace updates point in place from button to view coordinates. The
            // menu's top-left therefore sits 103 units above the button's origin, and the 98-high
            // menu ends 5 units above it.
            Point point = Point.make(0, -103);
            layer.convertToViewSpace(point);

            Layer menuLayer = new Layer();
            menuLayer.setFrame(point.x, point.y, 120, 98);
            menuLayer.setDrawListener(onDrawModifyMenu);
            menuLayer.setTouchesCancelledListener(onTouchesCancelledModifyMenu);
            menuLayer.setTransition(800);
            menuLayer.setTransitionDuration(0.25F);

            // Three 26-high items start at y 10, 36 and 62 and end at 88, leaving a 10-unit margin
            // at the bottom of the 98-high menu; each item's tag is its index.
            int y = 10;
            for (int i = 0; i < 3; i++) {

                Button button = new Button();
                button.setTagAsInt(i);
                button.setFrame(10, y, 100, 26);
                button.setDrawListener(onDrawModifyMenuItem);
                button.setTouchesEndedListener(onTouchesEndedModifyMenuItem);
                menuLayer.addLayer(button);
                y += 26;
            }
            layer.view().addLayerAsPopup(menuLayer);
        }
    };

    private Layer.OnDrawListener onDrawModifyMenu = new Layer.OnDrawListener() {

        @Override
        public void onDraw(Layer layer, Graphics graphics) {

            CommonInterface.drawDialog(graphics, layer.bounds());
        }
    };

    private Layer.OnTouchesListener onTouchesCancelledModifyMenu = new Layer.OnTouchesListener() {

        @Override
        public void onTouches(Layer layer) {

            // Removing the popup here closes it without running any item handler.
            layer.removeFromParent(true);
        }
    };

    private Layer.OnDrawListener onDrawModifyMenuItem = new Layer.OnDrawListener() {

        @Override
        public void onDraw(Layer layer, Graphics graphics) {

            if (layer.touching()) {
                CommonInterface.drawItemBox(graphics, layer.bounds(), true);
            }

            String str = null;
            // Tags 0 and 1 use menu messages 86 and 87, and tag 2 uses base message 11.
            switch (layer.tagAsInt()) {

                case 0:
                    str = MenuData.sharedData.messages[86];
                    break;

                case 1:
                    str = MenuData.sharedData.messages[87];
                    break;

                case 2:
                    str = BaseData.sharedData.messages[11];
                    break;
            }

            graphics.drawString(str, layer.center(), 5);
        }
    };

    private Layer.OnTouchesListener onTouchesEndedModifyMenuItem = new Layer.OnTouchesListener() {

        @Override
        public void onTouches(Layer layer) {

            Sound.sharedSound.playEffect(2, 1);

            // Tag 0 opens a SignUpLayer with 1 in the view, tag 1 requests items, and tag 2 does
            // nothing here; all three then remove the popup that is this button's parent.
            switch (layer.tagAsInt()) {

                case 0:
                    layer.view().addLayer(new SignUpLayer(1));
                    break;

                case 1:
                    Battlenet.requestItems(1, true);
                    break;
            }

            ((Layer)layer.parent()).removeFromParent(true);
        }
    };

    private Layer.OnDrawListener onDrawDelete = new Layer.OnDrawListener() {

        @Override
        public void onDraw(Layer layer, Graphics graphics) {

            if (layer.touching()) {
                graphics.setColor(Color.l(0.5F));
            }
            graphics.drawImage(MenuData.sharedData.images[35], layer.center(), 5);
        }
    };

    private Layer.OnTouchesListener onTouchesEndedDelete = new Layer.OnTouchesListener() {

        @Override
        public void onTouches(Layer layer) {

            Account account = (Account)tag();

            // The account name is formatted into message 88; nothing is sent until the dialog
            // reports a selection to onSelectDialog.
            DialogLayer dialogLayer = new DialogLayer(String.format(MenuData.sharedData.messages[88], account._name), 2);
            dialogLayer.setSelectListener(onSelectDialog);
            layer.view().addLayerAsPopup(dialogLayer);
        }
    };

    private DialogLayer.OnSelectListener onSelectDialog = new DialogLayer.OnSelectListener() {

        @Override
        public void onSelect(DialogLayer layer) {

            // Only selection 0 sends the delete request; any other choice leaves the account
            // untouched.
            if (layer.selection() == 0) {

                Account account = (Account)tag();
                Battlenet.requestDeleteAccount(account._accountId);
            }
        }
    };
}
