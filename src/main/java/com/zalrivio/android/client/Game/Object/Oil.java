/*
 * An oil resource that stays on the map after gathering, because gatherAll always yields at least
 * one unit and never unlocates it. A player can use it only when every tile of its footprint holds
 * an enabled ground refinery owned by that player. Its animation stays on the last frame while a
 * refinery stands on its anchor tile. Otherwise it cycles through the remaining frames.
 */
package com.zalrivio.android.client.Game.Object;

import com.zalrivio.android.client.Data.GameData;
import com.zalrivio.android.client.Game.Control.Player;
import com.zalrivio.android.client.Game.Map.Map;
import com.zalrivio.android.client.Game.Map.Terrain;

public class Oil extends Resource
{
    public Oil (int group, int index, int amount, int ix, int iy)
    {
        super (group, index, amount, ix, iy);
    }

    @Override
    public void fog (int allience)
    {
        new FogOil (this, allience);
    }

    @Override
    public int kind () { return OIL; }

    /**
     * An empty well still yields 1. With _amount 0 this returns 1, and gather then sets _amount to
     * 0 while the oil stays located.
     */
    @Override
    public int gatherAll () { return Math.max (_amount, 1); }

    @Override
    public boolean isEnabled (Player player)
    {
        if (_located == true) {
            Map map = Map._sharedMap;
            // The footprint runs from (_ix - _width, _iy - _height) to (_ix, _iy) inclusive, so a
            // width of 2 covers three columns.
            int x1 = _ix - _width;
            int y1 = _iy - _height;

            map.unmarkObjects ();
            for (int iy = y1; iy <= _iy; iy++) {
                for (int ix = x1; ix <= _ix; ix += 1) {
                    Terrain terrain = map.terrain (ix, iy);
                    Terrain.ObjectEntry entry = terrain._objects;

                    while (entry != null) {
                        if ((entry.obj.compare (MASK_GROUND_REFINERY) == true) &&
                            (player == ((Unit)entry.obj)._player) &&
                            (((Unit)entry.obj).isEnabled () == true))
                            break;
                        entry = entry.next;
                    }
                    // The inner scan breaks on a match. A null entry therefore means this tile has
                    // no enabled refinery of the player, and one such tile is enough to refuse.
                    if (entry == null) return false;
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public void execute ()
    {
        Terrain.ObjectEntry entry = Map._sharedMap.terrain (_ix, _iy)._objects;
        int length = GameData.sharedData.resources[OIL].levels[_level].animations[_shape].length;

        while (entry != null) {
            if (entry.obj.compare (MASK_GROUND_REFINERY) == true) {
                _frame = length - 1;
                break;
            }
            entry = entry.next;
        }
        if (entry == null) {
            // With no refinery present, the last frame is left out of the cycle. With 4 frames,
            // _frame goes 0, 1, 2, 0, and a pinned frame 3 moves on to 1. A single-frame animation
            // stays at 0.
            _frame = (length > 1) ? (_frame + 1) % (length - 1) : 0;
        }
    }
}
