/*
 * Fog snapshot of oil, using resource table entry 1.
 */
package com.zalrivio.android.client.Game.Object;

public class FogOil extends FogResource
{
	public FogOil(Oil oil, int allience)
	{
		super(oil, allience);
	}
	
	public int kind()
	{
		return 1;
	}
}
