/*
 * Decodes a reward from a Buffer as an int id followed by a name string, and readReward lets array
 * readers build each element.
 */
package com.zalrivio.android.client.Reward;

import com.zalrivio.android.igame.IO.Buffer;

public class Reward {
	public int _rewardId;
	public String _name;
	
	static public Buffer.ReadArrayEntry<Reward> readReward = new Buffer.ReadArrayEntry<Reward>(){
		public Reward read(Buffer buffer, Object param, int[] idx) {
			return new Reward(buffer);
		}
	};
	
	public Reward(Buffer buffer)
	{
		_rewardId = buffer.readInt();
		_name = buffer.readString();
	}
}
