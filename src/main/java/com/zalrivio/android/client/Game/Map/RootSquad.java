/*
 * Squad that adds an array of RootSquadUnitData records.
 */
package com.zalrivio.android.client.Game.Map;

class RootSquad extends Squad{
	RootSquadUnitData[] unitDatas;
}
