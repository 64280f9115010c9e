/*
 * Common view of a room slot occupant: ready state, name and profile values.
 */
package com.zalrivio.android.client.Room;

public interface SlotUser {
	
	boolean ready();
	void setReady(boolean ready);
	
	String name();
	
	int accountId();
	int pictureId();
	int [] emblemIds();
	int level();
	int rank();
	
	int relation();
	
	int location();
}
