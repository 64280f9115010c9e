/*
 * Linked node with int coordinates, sequence number and colour.
 */
package com.zalrivio.android.client.Game.Map;

import com.zalrivio.android.igame.types.Color;

public class Event{
	static final int MAX_RANGE = 10;
	
	public int ix, iy, seq;
	public Color color;
	
	public Event next;
}
