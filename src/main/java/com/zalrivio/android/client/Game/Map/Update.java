/*
 * Singly linked node holding one pair of int coordinates.
 */
package com.zalrivio.android.client.Game.Map;

class Update{
	int ix, iy;
	
	Update next;
}
