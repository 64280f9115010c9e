/*
 * A frozen copy of a resource's level, shape, frame and footprint, placed on terrain at the
 * resource's cell. kind() selects the resource table entry used for color, sprite sizes and the
 * drawn animation frame.
 */
package com.zalrivio.android.client.Game.Object;

import com.zalrivio.android.client.Data.GameData;
import com.zalrivio.android.client.Game.Control.Player;
import com.zalrivio.android.client.Game.Map.Map;
import com.zalrivio.android.igame.graphics.Graphics;
import com.zalrivio.android.igame.types.Color;

public abstract class FogResource extends Fog
{
	protected int _level;
	protected int _shape;
	protected int _frame;
	
	/**
	 * Values are copied, so later changes to the resource don't show here. The footprint is set
	 * before locate, because locate covers _width by _height cells.
	 */
	protected FogResource(Resource resource, int allience)
	{
		super(allience);
		
		_level = resource._level;
		_shape = resource._shape;
		_frame = resource._frame;
		
		_width = resource._width;
		_height = resource._height;

		locate(resource._ix, resource._iy);
	}

	public int type()
	{
		return FOG_RESOURCE;
	}
	
	/**
	 * Transparent for every alliance but the focused player's, so locate and unlocate skip minimap
	 * refreshes for it. With no focused player the resource color is used.
	 */
	public Color color()
	{
		Player player = Map._sharedMap._control.focusPlayer();
		return player != null && player._allience != _allience ? Color.Transparent : GameData.sharedData.resources[kind()].color;
	}
	
	public int spriteWidth()
	{
		return GameData.sharedData.resources[kind()].spriteWidth;
	}

	public int spriteBottom()
	{
		return GameData.sharedData.resources[kind()].spriteBottom;
	}

	public int spriteTop()
	{
		return GameData.sharedData.resources[kind()].spriteTop;
	}

	public void drawBody(Graphics graphics)
	{ 
		graphics.setColor(Color.White);
		graphics.drawAnimation(GameData.sharedData.resources[kind()].levels[_level].animations[_shape][_frame], GameData.sharedData.objectAnimationImageEntry, null, null, x(), y());
	}
	
	public abstract int kind();
	
	/**
	 * Nothing to undo: unlike FogUnit, no map registration is made.
	 */
	public void remove()
	{
	}
}
