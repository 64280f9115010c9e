/*
 * Linked node carrying an index and distance; MAX_RANGE is ten.
 */
package com.zalrivio.android.client.Game.Map;

class Sound{
	static final int MAX_RANGE = 10;
	
	int idx;
	int distance;

	Sound next;
}
