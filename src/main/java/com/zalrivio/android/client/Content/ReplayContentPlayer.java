/*
 * Holds one player's entry from a replay header: the player's name, race, alliance and color.
 */
package com.zalrivio.android.client.Content;

import com.zalrivio.android.igame.IO.Buffer;
import com.zalrivio.android.igame.types.Color;

public class ReplayContentPlayer
{
	public String _name;
	public int _race;
	public int _allience;
	public Color _color;
	
	/**
	 * Each array slot starts with a boolean flag; false leaves the slot null and reads nothing
	 * further.
	 */
	public static Buffer.ReadArrayEntry<ReplayContentPlayer> readReplayContentPlayer = 
			new Buffer.ReadArrayEntry<ReplayContentPlayer>()
	{
		@Override
		public ReplayContentPlayer read(Buffer buffer, Object data, int[] indexes)
		{
			return buffer.readBoolean() ? new ReplayContentPlayer(buffer) : null;
		}
	};
	
	public ReplayContentPlayer(Buffer buffer)
	{
		_name = buffer.readString();
		// Unused bytes are still read so the fields after them line up.
		buffer.readByte();
		_race = buffer.readByte();
		_allience = buffer.readByte();
		buffer.readByte();
		_color = (new Color()).initui(buffer.readInt());
	}
}
