/*
 * Holds one speech line: the speaking squad, portrait number, speaker name and message text.
 */
package com.zalrivio.android.client.Interface.Game;

import com.zalrivio.android.client.Game.Map.Squad;

class MapSpeech {
	
	public int portrait;
	public Squad squad;
	public String name;
	public String msg;
	
	public MapSpeech(Squad squad_, int portrait_, String name_, String msg_) {
		portrait = portrait_;
		squad = squad_;
		name = name_;
		msg = msg_;
	}
}
