/*
 * Plain data node holding position, key, layer, timing, flags, frame bytes and a next link.
 */
package com.zalrivio.android.client.Game.Map;

public class Animation{
	public int x, y, key, layer, seq, delay;

	public boolean loop, extension;

	public byte[][] animation;

	public Animation next;
}
