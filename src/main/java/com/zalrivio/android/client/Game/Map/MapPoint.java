/*
 * Mutable int coordinate pair; the empty constructor leaves both zero.
 */
package com.zalrivio.android.client.Game.Map;

public class MapPoint{
	public int iy, ix;
	
	public MapPoint(){		
	}
	
	public MapPoint(int ix, int iy){
		this.ix = ix;
		this.iy = iy;
	}
}
