/*
 * Linked byte pair that Path pushes, checks and removes.
 */
package com.zalrivio.android.client.Game.Map;

class BlockedWay{
	byte sz, dz;

	BlockedWay next;
}
