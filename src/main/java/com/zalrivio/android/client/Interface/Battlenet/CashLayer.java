/*
 * Small layer showing the user's cash and, when nonzero, the reserved amount beneath it, each
 * formatted from menu message strings. The constructor registers a network delegate so that a cash
 * update triggers refresh. Each draw reads the current values from Battlenet, so nothing is cached
 * here.
 */
package com.zalrivio.android.client.Interface.Battlenet;

import com.zalrivio.android.client.Data.MenuData;
import com.zalrivio.android.client.Network.Battlenet;
import com.zalrivio.android.client.Network.NetworkDelegate;
import com.zalrivio.android.igame.graphics.Graphics;
import com.zalrivio.android.igame.layer.Layer;
import com.zalrivio.android.igame.types.Color;

public class CashLayer extends Layer {
    private NetworkDelegate networkDelegate = new NetworkDelegate() {
        @Override
        public void receiveUpdateCash() { CashLayer.this.refresh(); }
    };
    
    public CashLayer() {
        setFrame(50.0f, 9.0f, 84.0f, 31.0f);
        Battlenet.addDelegate(networkDelegate, (short) 206);
    }
    
    @Override
    public void onDraw(Graphics g) {
        int cash = Battlenet.userCash();
        int reserved = Battlenet.userCashReserverd();
        
        g.drawImage(MenuData.sharedData.images[39], 0, 0);
        g.setColor(Color.ui(0xFFE075FF));
    
        g.drawString(String.format(MenuData.sharedData.messages[261], cash), 80.0f, 7.0f, 6);
    
        // The reserved row appears only for a nonzero amount, with a second background image drawn
        // 16 pixels lower.
        if (reserved != 0) {
            g.setColor(Color.White);
            g.drawImage(MenuData.sharedData.images[39], 0, 16);
            g.drawString(String.format(MenuData.sharedData.messages[262], reserved), 80.0f, 23.0f, 6);
        }
    }
}
