/*
 * Holds four counters and writes them to a buffer in fixed order: three ints, then population
 * narrowed to a short.
 */
package com.zalrivio.android.client.Game.Control;

import com.zalrivio.android.igame.IO.Buffer;

public class GameStatistics {
	public int _resourceAmount;
	public int _killCount;
	public int _produceCount;
	public int _population;
	
	public void serializeTo(Buffer os) {
		os.writeInt(_resourceAmount);
		os.writeInt(_killCount);
		os.writeInt(_produceCount);
		os.writeShort((short)_population);
	}
}
