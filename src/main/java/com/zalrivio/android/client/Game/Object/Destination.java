/*
 * A fixed map cell used as a target point. It is placed on terrain only while at least one holder
 * retains it, and it draws the line from a source point plus a mark animation over itself.
 */
package com.zalrivio.android.client.Game.Object;

import com.zalrivio.android.client.Data.GameData;
import com.zalrivio.android.client.Game.Map.Map;
import com.zalrivio.android.igame.graphics.Graphics;
import com.zalrivio.android.igame.types.Color;
import com.zalrivio.android.igame.types.Point;

public class Destination extends GameObject
{
	private int referenceCount;
	
	/**
	 * Only stores the cell; nothing is placed on terrain until retainTarget runs.
	 */
	public Destination(int ix, int iy)
	{
		_ix = ix;
		_iy = iy;
	}
	
	/**
	 * Each retain places the object again at its stored cell; locate first removes any earlier
	 * placement, so repeated retains don't register it twice.
	 */
	public void retainTarget()
	{
		referenceCount++;
		locate(_ix, _iy);
	}
	
	public void releaseTarget()
	{
		// The object leaves the terrain once the count falls to zero; a later retain places it
		// again.
		if (--referenceCount <= 0)
			unlocate();
	}
    
	public int type()
	{
		return DESTINATION;
	}
	
	public boolean isVisible(int allience)
	{
		return true;
	}
	
	public void drawTargeting(Graphics graphics, Point source, boolean hostile)
	{
		Point target = Point.make(x(), y());
		
		if (source != null)
		{
			graphics.setColor(hostile ? Color.alphaBlend(GameData.sharedData.enemyColor, 0.5f) : Color.a(0.5f));
			graphics.drawLine(source, target);
			// Moves the caller's source point here, so the next target in a chain draws its line
			// from this point.
			source.x = target.x;
			source.y = target.y;			
		}
		
		// mark() is true only on the first call for each map mark value, so the mark is drawn once
		// even when several lines end here.
		if (mark())
		{
			final byte[][][] animations = GameData.sharedData.animations;
			// hostile and friendly target marks
			byte[][] animation = animations[hostile ? 4 : 3];
			byte[] frameData = animation[Map._sharedMap._frame % animation.length];
			graphics.setColor(Color.White);
			graphics.drawAnimation(frameData, GameData.sharedData.images, target);
		}
	}
}
