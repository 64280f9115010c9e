/*
 * Groups a name, 13 short ability slots, 6 kill counters and a unit list. reset clears all of them
 * but keeps the same arrays and list.
 */
package com.zalrivio.android.client.Game.Map;

import com.zalrivio.android.client.Game.Object.Unit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Squad{
	public String name;
	public short[] abilities;
	public int[] kills;
	
	public List<Unit> units;
	
	public Squad(){
		abilities = new short[13];
		
		kills = new int[6];
		
		units = new ArrayList<Unit>();
	}
	
	public void reset(){
		name = null;
		Arrays.fill(abilities, (short)0);
		Arrays.fill(kills, 0);	
		units.clear();
	}
}
