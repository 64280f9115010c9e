/*
 * Linked node with a rectangle, range, frame, allience index and detecting flag.
 */
package com.zalrivio.android.client.Game.Map;

class Vision{
	int ix, iy;
	int width, height;
	int range;
	
	int frame;
	
	int allience;
	boolean detecting;
	
	Vision next;
}
