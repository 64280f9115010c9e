/*
 * Per-buff countdown, index and animation step, chained into a list through next.
 */
package com.zalrivio.android.client.Game.Object;

class Buff
{
	int remaining;
	int idx;
	int frame;
	int step;
	
	Buff next;
}
