/*
 * A snapshot of a unit as last seen. It keeps the unit's key, owner, table index, layer, pixel
 * position, footprint and two motion frames. The constructor places it on terrain and registers it
 * with the shared map, and remove undoes that registration. Color and sprite sizes come from the
 * owner, the focused player and the unit table, not from the live unit.
 */
package com.zalrivio.android.client.Game.Object;

import com.zalrivio.android.client.Data.GameData;
import com.zalrivio.android.client.Game.Control.Player;
import com.zalrivio.android.client.Game.Map.Map;
import com.zalrivio.android.igame.graphics.Graphics;
import com.zalrivio.android.igame.image.Image;
import com.zalrivio.android.igame.types.Color;

public class FogUnit extends Fog
{
	public int _key;
	public Player _player;
	public int _index;

	public int _type;
	public int _x, _y;
	public byte[] _motionFrames0;
	public byte[] _motionFrames1;
	
	public FogUnit(Unit unit, int allience)
	{
		super(allience);
		
		_key = unit._key;
		_player = unit._player;
		_index = unit._index;
		
		// Layer follows the live unit's mask: air first, then ground, and anything else counts as
		// underground.
		if (unit.compare(MASK_AIR))
		{
			_type = AIR_FOG_UNIT;
		}
		else if (unit.compare(MASK_GROUND))
		{
			_type = GROUND_FOG_UNIT;
		}
		else
		{
			_type = UNDERGROUND_FOG_UNIT;
		}
		
		// Pixel position is stored because x() and y() are overridden to return it, instead of
		// being computed from cell and size.
		_x = unit.x();
		_y = unit.y();
		_ix = unit._ix;
		_iy = unit._iy;
		_width = unit._width;
		_height = unit._height;
		_motionFrames0 = unit.motionFrame(0);
		_motionFrames1 = unit.motionFrame(1);

		// Width and height must already be set here, since locate registers the whole covered
		// rectangle.
		locate(unit._ix, unit._iy);
		Map._sharedMap.addFogUnit(this);
	}

	public int x()
	{
		return _x;
	}

	public int y()
	{
		return _y;
	}

	public int type()
	{
		return _type;
	}
	
	/**
	 * With a focused player the color is ally or enemy by alliance. Without one it is the owner's
	 * own color, and an unowned unit uses its unit table color.
	 */
	public Color color()
	{
		Color color = null;
		
		if (_player != null)
		{
			Player player = Map._sharedMap._control.focusPlayer();
			color = player != null ? (_player._allience == player._allience ? GameData.sharedData.allienceColor : GameData.sharedData.enemyColor) : _player._color;
		}
		else
			color = GameData.sharedData.units[_index].color;
	
		return color;
	}
	
	public int spriteWidth()
	{
		return GameData.sharedData.units[_index].spriteWidth;
	}

	public int spriteTop()
	{
		return GameData.sharedData.units[_index].spriteTop;
	}

	public int spriteBottom()
	{
		return GameData.sharedData.units[_index].spriteBottom;
	}

	/**
	 * Same shadow as FogMineral: width scales with sprite width over 32 and is centred on the
	 * sprite bottom.
	 */
	public void drawBottom(Graphics graphics)
	{
		float x = x();
		float y = y() + spriteBottom();
		
		final Image shadow = GameData.sharedData.images[29];
		float scale = spriteWidth() / 32.0f;
		float width = shadow.width() * scale;
		graphics.setColor(Color.White);
		graphics.drawImage(shadow, x - width / 2, y - width / 4, width, width / 2);		
	}
	
	public void drawBody(Graphics graphics)
	{ 
		graphics.setColor(Color.White);
		// Frame 0 is drawn first, so frame 1 lands on top of it.
		graphics.drawAnimation(_motionFrames0, GameData.sharedData.objectAnimationImageEntry, GameData.sharedData.objectAnimationFilter, _player, _x, _y);
		graphics.drawAnimation(_motionFrames1, GameData.sharedData.objectAnimationImageEntry, GameData.sharedData.objectAnimationFilter, _player, _x, _y);
	}

	public void remove()
	{
		Map._sharedMap.removeFogUnit(this);
	}
}
