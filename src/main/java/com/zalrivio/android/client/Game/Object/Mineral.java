/*
 * A mineral resource that is removed from the map when its last units are gathered. Its animation
 * frame cycles on every execute call, and it draws a base image beneath itself, scaled to its
 * sprite width.
 */
package com.zalrivio.android.client.Game.Object;

import com.zalrivio.android.client.Data.GameData;
import com.zalrivio.android.client.Game.Control.Player;
import com.zalrivio.android.client.Game.Map.Map;
import com.zalrivio.android.igame.graphics.Graphics;
import com.zalrivio.android.igame.image.Image;
import com.zalrivio.android.igame.types.Color;

public class Mineral extends Resource
{
    public Mineral (int group, int index, int amount, int ix, int iy)
    {
        super (group, index, amount, ix, iy);
    }

    @Override
    public void fog (int allience)
    {
        new FogMineral (this, allience);
    }

    @Override
    public int kind () { return MINERAL; }

    @Override
    public boolean isEnabled (Player player)
    {
        return _located;
    }

    @Override
    public int gatherAll ()
    {
        // Runs when a gather asks for the whole remainder. It expires the selection and unlocates
        // the mineral, then returns the remaining _amount, which gather sets to zero afterwards.
        Map._sharedMap.expireSelection (this);

        unlocate ();

        return _amount;
    }

    @Override
    public void execute ()
    {
        // The frame wraps at the frame count for the current level and shape. With 4 frames it
        // goes 0, 1, 2, 3, 0.
        _frame = (_frame + 1) % GameData.sharedData.resources[MINERAL].levels[_level].animations[_shape].length;
    }

    @Override
    public void drawBottom (Graphics g)
    {
        Image image = GameData.sharedData.images[29];
        // The scale is measured against a 32-wide sprite, so a 64-wide sprite doubles the image.
        // The height is half the width, and the offset of width * 0.25 centres the image
        // vertically on the sprite's bottom.
        float scale = spriteWidth () / 32.0f;
        float x = x ();
        float y = y () + spriteBottom ();
        float width = scale * image.width ();
        float height = width * 0.5f;

        g.setColor (Color.White);
        g.drawImage (image, x - width * 0.5f, y - width * 0.25f, width, height);
    }
}
