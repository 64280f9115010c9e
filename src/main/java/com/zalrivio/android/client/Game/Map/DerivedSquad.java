/*
 * Squad with an extra short array and an int parent.
 */
package com.zalrivio.android.client.Game.Map;

class DerivedSquad extends Squad{
	short[] unitIndices;

	int parent;
}
