/*
 * Wraps a User decoded from a Buffer so it can fill a room slot, and adds a ready flag that the
 * stream does not carry. readOnlineSlotUser plugs the constructor into Buffer's array reading, and
 * the SlotUser accessors return fields held by the User superclass.
 */
package com.zalrivio.android.client.Room;

import com.zalrivio.android.client.User.User;
import com.zalrivio.android.igame.IO.Buffer;

public class OnlineSlotUser extends User implements SlotUser {
	
	// ------------------------------------------
	// Members
	// ------------------------------------------
	
	boolean _ready;
	public static Buffer.ReadArrayEntry<OnlineSlotUser> readOnlineSlotUser = 
		new Buffer.ReadArrayEntry<OnlineSlotUser>() {
			public OnlineSlotUser read(Buffer buffer, Object host, int[] param) {
				return new OnlineSlotUser(buffer);
			}
	};
	
	// ------------------------------------------
	// Construction
	// ------------------------------------------
	
	public OnlineSlotUser(Buffer buffer)
	{
		// User decodes all the user fields, and nothing more is consumed here.
		super(buffer);
	}
	
	// ------------------------------------------
	// Properties
	// ------------------------------------------
	
	public boolean ready() {
		return _ready;
	}
	
	/** Set ready flag */
	public void setReady(boolean ready) {
		_ready = ready;
	}
	
	public int accountId() {
		return _accountId;
	}
	
	public int pictureId()
	{
		return _pictureId;
	}
	
	public int[] emblemIds()
	{
		return _emblemIds;
	}
	
	public String name() {
		return _name;
	}
	
	public int level()
	{
		return _level;
	}
	
	public int rank()
	{
		return _rank;
	}
	
	public int relation()
	{
		return _relation;
	}
	
	public int location()
	{
		return _location;
	}
}
