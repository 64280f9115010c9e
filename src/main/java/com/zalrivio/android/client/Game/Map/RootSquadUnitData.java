/*
 * Record of three ints and a Player reference, with no behaviour.
 */
package com.zalrivio.android.client.Game.Map;

import com.zalrivio.android.client.Game.Control.Player;

class RootSquadUnitData{
	int idx, ix, iy;
	Player player;
}
