/*
 * A marker for a unit of a given data index, owned by a player, that shows whether the unit can be
 * placed at its position. It is on the map only while referenced: retainTarget counts up and
 * locates it, and releaseTarget counts down and unlocates it at zero. Drawing shades each tile
 * around the footprint by whether that tile is locatable, fading at the border. It then draws the
 * unit's cursor animation, tinted by whether the whole footprint is locatable.
 */
package com.zalrivio.android.client.Game.Object;

import com.zalrivio.android.client.Data.GameData;
import com.zalrivio.android.client.Game.Control.Player;
import com.zalrivio.android.client.Game.Map.Map;
import com.zalrivio.android.igame.graphics.Graphics;
import com.zalrivio.android.igame.image.Image;
import com.zalrivio.android.igame.types.Color;
import com.zalrivio.android.igame.types.Point;
import com.zalrivio.android.igame.types.Rect;

public class UnitLocation extends GameObject
{
    private static final int LOCATING_CURSOR_RANGE = 1;

    public Player _player;
    public Unit _unit;
    public int _index;
    public int _type;

    private int referenceCount;

    public UnitLocation (int index, Unit unit, Player player, int ix, int iy)
    {
        GameData.UnitData data;

        _player = player;
        _index = index;
        data = GameData.sharedData.units[_index];
        _width = data.width;
        _height = data.height;
        // The type is chosen from the unit data's type mask: air gives 30, ground gives 21, and
        // anything else gives 8. Air is tested first, so a type carrying both masks gets 30.
        if (compare (data.type, MASK_AIR) == true) {
            _type = 30;
        } else if (compare (data.type, MASK_GROUND) == true) {
            _type = 21;
        } else {
            _type = 8;
        }

        // The constructor only stores the position. The marker is placed on the map later, by
        // retainTarget.
        _ix = ix;
        _iy = iy;
    }

    @Override
    public void retainTarget ()
    {
        // Each retain re-locates at the stored position. Every retain needs a matching release,
        // because only the release that brings the count to 0 or below unlocates.
        referenceCount++;
        locate (_ix, _iy);
    }

    @Override
    public void releaseTarget ()
    {
        if (--referenceCount <= 0)
            unlocate ();
    }

    @Override
    public int type () { return _type; }

    @Override
    public int display (boolean enabled)
    {
        Player player = Map._sharedMap._control.focusPlayer ();

        // Only shown to the owning player, or when no player has focus.
        return ((player != null) && (player != _player)) ? 0 : 1;
    }

    @Override
    public boolean isVisible (int allience) { return _located; }

    @Override
    public int spriteWidth () { return GameData.sharedData.units[_index].spriteWidth; }

    @Override
    public int spriteTop () { return GameData.sharedData.units[_index].spriteTop; }

    @Override
    public int spriteBottom () { return GameData.sharedData.units[_index].spriteBottom; }

    public int index () { return _index; }

    /**
     * Tests the whole footprint with the unit data's type and size in one call. drawBody, by
     * contrast, tests each tile alone with zero size.
     */
    public boolean isLocatableOnScreen ()
    {
        GameData.UnitData data = GameData.sharedData.units[_index];

        return Map._sharedMap.isLocatable (_unit,
                                           data.type,
                                           _ix,
                                           _iy,
                                           data.width,
                                           data.height,
                                           -2,
                                           0);
    }

    @Override
    public void drawBody (Graphics g)
    {
        boolean enabled;
        Color color;
        GameData.UnitData data = GameData.sharedData.units[_index];
        Rect area = Rect.make (0.0f, 0.0f, 0.0f, 0.0f);
        // The shaded grid reaches LOCATING_CURSOR_RANGE tiles past the footprint on each side.
        // With _width 2 at _ix 10, columns 7 to 11 are drawn.
        int x1 = _ix - _width - LOCATING_CURSOR_RANGE;
        int x2 = _ix + LOCATING_CURSOR_RANGE;
        int y1 = _iy - _height - LOCATING_CURSOR_RANGE;
        int y2 = _iy + LOCATING_CURSOR_RANGE;

        area.width = 32.0f;
        area.height = 32.0f;
        for (int ix = x1; ix <= x2; ix++) {
            for (int iy = y1; iy <= y2; iy++) {
                // Each tile is tested on its own, with zero width and height.
                enabled = Map._sharedMap.isLocatable (_unit, data.type, ix, iy, 0, 0, -2, 0);

                if (enabled == true)
                    g.setColor (Color.ui (0xff54ff));
                else
                    g.setColor (Color.ui (0xff003cff));

                Color c1 = Color.White;
                Color c2 = Color.White;
                Color c3 = Color.White;
                Color c4 = Color.White;

                // Outer-ring corners are made transparent so the gradient fades at the grid's
                // edge. The first row clears c1 and c2 and the left column clears c1 and c3, so c1
                // is top-left, c2 top-right, c3 bottom-left and c4 bottom-right.
                if (ix == x1) {
                    c1 = Color.Transparent;
                    c3 = Color.Transparent;
                } else if (ix == x2) {
                    c2 = Color.Transparent;
                    c4 = Color.Transparent;
                }
                if (iy == y1) {
                    c1 = Color.Transparent;
                    c2 = Color.Transparent;
                } else if (iy == y2) {
                    c3 = Color.Transparent;
                    c4 = Color.Transparent;
                }

                // Tiles are 32 units square. Each tile is drawn twice: once with the corner
                // colours at quarter alpha and the last argument true, then again with the full
                // colours and false.
                area.x = ix * 32;
                area.y = iy * 32;
                g.drawGradientRect(area, Color.alphaBlend (c1, 0.25f), Color.alphaBlend (c2, 0.25f), Color.alphaBlend (c3, 0.25f), Color.alphaBlend (c4, 0.25f), true);
                g.drawGradientRect(area, c1, c2, c3, c4, false);
            }
        }
        // The cursor tint follows the whole-footprint check, and its frame follows the map frame
        // counter.
        color = isLocatableOnScreen () == true ? Color.ui (0xff54c0) : Color.ui (0xff003cc0);
        g.setColor (color);
        g.drawAnimation (data.cursor[Map._sharedMap._frame % data.cursor.length],
                         GameData.sharedData.objectAnimationImageEntry,
                         GameData.sharedData.objectAnimationFilter,
                         _player,
                         x (),
                         y ());
    }

    /**
     * Without an origin nothing is drawn. Otherwise a half-alpha line runs from origin to this
     * marker's base, and origin is moved there.
     */
    public void drawTargeting (Graphics g, Point origin)
    {
        if (origin != null) {
            float x = x ();
            float y = y () + spriteBottom ();

            g.setBlendMode (0);
            g.setColor (Color.alphaBlend (GameData.sharedData.allienceColor, 0.5f));
            g.drawLine (origin.x, origin.y, x, y);
            origin.x = x;
            origin.y = y;
        }
    }

    public void drawConfirm (Graphics g)
    {
        // The confirm image appears only while the full footprint is locatable.
        if (isLocatableOnScreen () == true) {
            float x = x ();
            float y = y ();
            Image image = GameData.sharedData.images[30];

            g.setBlendMode (0);
            g.setColor (Color.White);
            g.drawImage (image, x, y, 5);
        }
    }
}
