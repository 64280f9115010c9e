/*
 * Fixed occupant for a local game: the name "Player", zero or null profile values, and always
 * ready.
 */
package com.zalrivio.android.client.Room;

public class StandAloneSlotUser implements SlotUser {
	
	public String name() {
		return "Player";
	}
	
	public int accountId() {
		return 0;
	}
	
	public int pictureId()
	{
		return 0;
	}
	
	public int [] emblemIds()
	{
		return null;
	}
	
	public int level() {
		return 0;
	}
	
	public int rank() {
		return 0;
	}
	
	public int relation() {
		return 0;
	}
	
	public int location() {
		return 0;
	}
	
	public boolean ready() {
		return true;
	}

	/**
	 * Ignored, so ready() stays true.
	 */
	public void setReady(boolean ready) {}
}
