/*
 * Fog snapshot of a mineral: it uses resource table entry 0 and draws a scaled shadow beneath
 * itself.
 */
package com.zalrivio.android.client.Game.Object;

import com.zalrivio.android.client.Data.GameData;
import com.zalrivio.android.igame.graphics.Graphics;
import com.zalrivio.android.igame.image.Image;
import com.zalrivio.android.igame.types.Color;

public class FogMineral extends FogResource
{
	public FogMineral(Mineral mineral, int allience)
	{
		super(mineral, allience);
	}

	public int kind()
	{
		return 0;
	}
	
	/**
	 * Shadow width scales with sprite width over 32, so a sprite 64 wide doubles it. Height is
	 * half the width, centred on the sprite's bottom point.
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
}
