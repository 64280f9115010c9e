/*
 * A tappable picture layer that shows a content picture at once. It swaps in the downloaded image
 * when the network layer reports a finished download of the same content. The network delegate is
 * registered on construction and removed only when the user taps without dragging, which also
 * closes the layer.
 */
package com.zalrivio.android.client.Interface.Common;

import com.zalrivio.android.client.Content.Content;
import com.zalrivio.android.client.Network.Battlenet;
import com.zalrivio.android.client.Network.NetworkDelegate;
import com.zalrivio.android.client.Sound.Sound;
import com.zalrivio.android.igame.image.Image;
import com.zalrivio.android.igame.layer.PictureBox;

import junit.framework.Assert;

public class OnlinePictureLayer extends PictureBox {
    int _contentId;

    public OnlinePictureLayer(int contentId) {
        super(Content.picture(contentId));
        _contentId = contentId;
        
        // Registers for network messages under code 301. The registration must be undone with
        // removeDelegate, which this class does only on a tap.
        Battlenet.addDelegate(networkDelegate, (short) 301);
    }
    
    @Override
    public void onTouchesEnded() {
        super.onTouchesEnded();
        // A drag that moved the touch does not close the picture.
        if (!touch().moved()) {
            Sound.sharedSound.playEffect(2, 1.0f);
            Battlenet.removeDelegate(networkDelegate);
            removeFromParent(true);
        }
    }

    private NetworkDelegate networkDelegate = new NetworkDelegate() {
        @Override
        public void receiveDownloadContent(Content content, int remain) {
            // Only acts when nothing remains to download and the content's type is 1 with this
            // layer's id. A null content object fails the assertion.
            if (remain == 0 && content._contentType == 1 
                    && content._contentId == _contentId) {
                Image img = (Image)content.contentObject();
                if (img != null) {
                    setImage(img);
                } else {
                    Assert.assertTrue(false);
                }
            }
        }
    };
}
