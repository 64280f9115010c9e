/*
 * Shared base for minerals and oil. It holds the remaining and initial amounts and picks an
 * animation level, shape and frame from the game data for the current amount. Construction reads
 * the footprint size, sets the level, places the object and creates fog copies for alliances 0 to
 * 5 and -1. Gathering lowers the amount and re-levels, and leaves full depletion to the subclass
 * gatherAll. The drawing methods render the sprite, a selection ring, a targeting line and mark, a
 * stacked icon with a count, and an info panel with a fill bar.
 */
package com.zalrivio.android.client.Game.Object;

import com.zalrivio.android.client.Data.GameData;
import com.zalrivio.android.client.Game.Control.Player;
import com.zalrivio.android.client.Game.Map.Map;
import com.zalrivio.android.client.Game.Map.Terrain;
import com.zalrivio.android.igame.graphics.Graphics;
import com.zalrivio.android.igame.image.Image;
import com.zalrivio.android.igame.layer.Layer;
import com.zalrivio.android.igame.types.Color;
import com.zalrivio.android.igame.types.Point;
import com.zalrivio.android.igame.utils.IMath;

public abstract class Resource extends Substance
{
    public static final int MINERAL = 0;
    public static final int OIL = 1;

    public int _group;
    public int _index;
    public int _amount;
    /**
     * Keeps the starting amount for the fill bar and the amount/initial text in the info panel.
     */
    public int _initial;
    public int _level;
    public int _shape;
    public int _frame;
    public boolean _occupied;

    public Resource (int group, int index, int amount, int ix, int iy)
    {
        _group = group;
        _index = index;
        _amount = amount;
        _initial = amount;

        // kind() is a subclass override called during the base constructor. This works because
        // Mineral and Oil return constants that need no subclass state.
        _width = GameData.sharedData.resources[kind ()].width;
        _height = GameData.sharedData.resources[kind ()].height;

        // Forced is true so a shape and frame are picked even when the matching level equals the
        // default _level of 0.
        resetLevel (true);
        locate (ix, iy);

        // One fog copy is made per alliance 0 to 5, plus -1. fog is overridden, so the subclass
        // fog objects receive this before the subclass constructor body has run.
        for (int i = 0; i < 6; i++)
            fog (i);
        fog (-1);
    }

    public abstract int kind ();
    protected abstract int gatherAll ();
    public abstract void execute ();
    public abstract boolean isEnabled (Player player);

    /**
     * Scans from the current level upward and takes the first level whose threshold the amount
     * meets, so the level index can only grow. Take thresholds 1000, 500, 0 with _level 0 and
     * _amount 600: level 0 fails and level 1 matches, so _level becomes 1 with a new random shape
     * and frame. Without forced, staying on the same level keeps the current shape and frame. If
     * no level matches, nothing changes.
     */
    private void resetLevel (boolean forced)
    {
        GameData.ResourceLevelData[] levels = GameData.sharedData.resources[kind ()].levels;

        for (int level = _level; level < levels.length; level++) {
            if (_amount >= levels[level].amount) {
                if ((forced == true) || (_level != level)) {
                    _level = level;
                    _shape = IMath.randomWithRange (0, levels[level].animations.length - 1);
                    _frame = IMath.randomWithRange (0, levels[level].animations[_shape].length - 1);
                }
                break;
            }
        }
    }

    public void occupy (boolean occupied) { _occupied = occupied; }

    /**
     * Returns the amount actually taken, and clears _occupied first. If _amount is 8, a request of
     * 5 returns 5 and leaves 3. A request of 8 or more returns whatever gatherAll gives and then
     * sets _amount to 0.
     */
    public int gather (int amount)
    {
        _occupied = false;

        if (_amount > amount) {
            _amount -= amount;
            resetLevel (false);
        } else {
            amount = gatherAll ();
            _amount = 0;
        }

        return amount;
    }

    public int icon () { return GameData.sharedData.resources[kind ()].icon; }

    @Override
    public int type () { return 11; }

    @Override
    public Color color () { return GameData.sharedData.resources[kind ()].color; }

    @Override
    public boolean compare (GameObject object)
    {
        // Two resources match only when the other object passes the resource mask and has the same
        // kind, so a mineral never matches oil.
        return (object.compare (MASK_RESOURCE) == true) && (((Resource) object).kind () == kind ());
    }

    @Override
    public int display (boolean enabled) { return (enabled == true) ? 3 : 0; }

    @Override
    public boolean isVisible (int allience)
    {
        // The resource is visible to an alliance if any tile of its inclusive footprint is visible
        // to it. An unlocated resource is never visible.
        if (_located == true) {
            Map map = Map._sharedMap;
            int x1 = _ix - _width;
            int y1 = _iy - _height;

            for (int iy = y1; iy <= _iy; iy++) {
                for (int ix = x1; ix <= _ix; ix += 1) {
                    Terrain terrain = map.terrain (ix, iy);

                    if (terrain.isVisible (allience) == true) return true;
                }
            }
        }
        return false;
    }

    @Override
    public int selectionOrder (int dirmask) { return (dirmask == 0xff) ? 1 : 0; }

    @Override
    public int spriteWidth () { return GameData.sharedData.resources[kind ()].spriteWidth; }

    @Override
    public int spriteBottom () { return GameData.sharedData.resources[kind ()].spriteBottom; }

    @Override
    public int spriteTop () { return GameData.sharedData.resources[kind ()].spriteTop; }

    @Override
    public void drawSelection (Graphics g, boolean enabled)
    {
        float x = x ();
        float y = y () + spriteBottom ();
        Image image = GameData.sharedData.images[17];
        // The selection image is scaled by spriteWidth / 32, drawn at half height and centred on
        // the sprite's bottom point. A disabled selection uses half alpha.
        float width = image.width () * spriteWidth () / 32.0f;
        float height = width * 0.5f;
        Color color = GameData.sharedData.neutralColor;

        if (enabled == false)
            color = Color.alphaBlend (color, 0.5f);
        g.setColor (color);
        g.drawImage (image, x - width * 0.5f, y - height * 0.5f, width, height);
    }

    @Override
    public void drawBody (Graphics g)
    {
        g.setColor (Color.White);
        g.drawAnimation (GameData.sharedData.resources[kind ()].levels[_level].animations[_shape][_frame],
                         GameData.sharedData.objectAnimationImageEntry, null, null, x (), y ());
    }

    @Override
    public void drawTargeting (Graphics g, Point origin, boolean enabled)
    {
        float x = x ();
        float y = y () + spriteBottom ();
        Color color = enabled == true ? GameData.sharedData.enemyColor : GameData.sharedData.neutralColor;

        // When an origin is given, a half-transparent line is drawn from it to this resource's
        // base, and origin is updated in place to that base point.
        if (origin != null) {
            Point target = Point.make (x, y);

            g.setColor (Color.alphaBlend (color, 0.5f));
            g.drawLine (origin, target);

            origin.x = target.x;
            origin.y = target.y;
        }
        if (mark () == true) {
            byte[][] animations = GameData.sharedData.animations[2];
            // The mark animation follows the map frame counter and wraps at the number of
            // animations. It is scaled like the sprite and flattened to half height.
            byte[] frames = animations[Map._sharedMap._frame % animations.length];
            float scale = (GameData.sharedData.resources[kind ()].spriteWidth / 32.0f);
            g.setColor (color);
            g.push ();
            g.translate (x, y);
            g.scale (scale, 0.5f * scale);
            g.drawAnimation (frames, GameData.sharedData.images, 0.0f, 0.0f);
            g.pop ();
        }
    }

    @Override
    public void drawIcon (Graphics g, Point pen, int number)
    {
        int icon = GameData.sharedData.resources[kind ()].icon;

        g.setColor (Color.White);
        g.drawImage (GameData.sharedData.icons[icon], pen, 5);
        // A count above 1 is drawn right to left. The pen first moves 6 right for each digit
        // beyond the first, then each digit is drawn while the pen steps 12 left. For 123, the pen
        // moves 12 right and then draws 3, 2 and 1 going left.
        if (number > 1) {
            int temp = number / 10;

            while (temp != 0) {
                pen.x += 6.0f;
                temp /= 10;
            }
            pen.y -= 2.0f;
            do {
                g.drawImage (GameData.sharedData.images[48 + number % 10], pen, 1);
                pen.x -= 12.0f;
                number /= 10;
            } while (number != 0);
        }
    }

    @Override
    public void makeSelectionLayer (Layer layer, boolean changed)
    {
        // Child layers are removed and a new draw listener is installed only when the selection
        // changed. Otherwise the existing listener keeps drawing.
        if (changed == true) {
            for (Layer sub: layer.layers ())
                sub.removeFromParent (false);
            layer.setDrawListener (new OnDrawSelection ());
        }
    }

    /**
     * Reads live fields on every draw, so changes to the amount appear without rebuilding the
     * layer.
     */
    private class OnDrawSelection implements Layer.OnDrawListener
    {
        @Override
        public void onDraw (Layer layer, Graphics g)
        {
            int portrait = GameData.sharedData.resources[kind ()].portrait;

            // A negative portrait index means no portrait is drawn.
            if (portrait >= 0) {
                Image image = GameData.sharedData.portrait (portrait);

                g.drawImage (image, 0.0f, layer.height (), 8);
            }
            g.drawString (GameData.sharedData.resources[kind ()].name, 172.0f, 2.0f, 1);
            g.drawImage (GameData.sharedData.images[9], 126.0f, 45.0f, 4);

            // The guard avoids dividing by a zero initial amount. The bar grows up to 82 wide in
            // proportion to the remainder, so 250 of 1000 gives 20.5.
            if (_initial != 0) {
                g.setColor (Color.ub (255, 255, 0, 255));
                g.drawImage (GameData.sharedData.images[10], 131.0f, 42.0f, 82.0f * _amount / _initial, 6.0f);
                g.setColor (Color.White);
            }
            g.drawString (String.format ("%d/%d", _amount, _initial), 172.0f, 45.0f, 5);
        }
    }
}
