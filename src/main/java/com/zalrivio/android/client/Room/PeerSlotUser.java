/*
 * Describes a slot occupant reached over a Bluetooth connection and identified by its device
 * address. It is built either from a live ConnectedThread, taking the address from it, or from a
 * Buffer carrying the name then the address, in which case no session is held. Both equality
 * checks go by address, and the profile accessors return fixed zeros or null.
 */
package com.zalrivio.android.client.Room;

import com.zalrivio.android.client.Network.Bluetooth;
import com.zalrivio.android.igame.IO.Buffer;

public class PeerSlotUser implements SlotUser {
	
	// ------------------------------------------
	// Members
	// ------------------------------------------
	
	public Bluetooth.ConnectedThread _session;
	public String _name;
	public String _address;
	public boolean _ready;
	
	// ------------------------------------------
	// Construction
	// ------------------------------------------
	
	public PeerSlotUser(Bluetooth.ConnectedThread session, String name)
	{
		_session = session;
		
		_name = name;
		
		// A null session leaves _address null, and equals() then matches this user only with
		// others whose address is also null.
		if(session!=null) _address = session.getAddress();
	}
	
	public PeerSlotUser(Buffer buffer)
	{
		_name = buffer.readString();
		_address = buffer.readString();
	}
	
	// ------------------------------------------
	// Properties
	// ------------------------------------------
	
	public String address() {
		return _address;
	}
	
	/** Set address */
	public void setAddress(String address) {
		_address = address;
	}
	
	public Bluetooth.ConnectedThread session() {
		return _session;
	}
	
	public String name() {
		return _name;
	}
	
	public boolean ready() {
		return _ready;
	}
	
	/** Set ready flag */
	public void setReady(boolean ready) {
		_ready = ready;
	}
	
	// ------------------------------------------
	// Functions
	// ------------------------------------------
	
	public boolean equals(Bluetooth.ConnectedThread session)
	{
		// This overloads equals rather than overriding it. A null session matches only a user that
		// holds no session, and a session whose address is null never matches.
		if(session==null) return (_session==null);
		
		return (session.getAddress()!=null && session.getAddress().equals(_address));
	}
	
	public boolean equals(Object object)
	{
		if(object instanceof PeerSlotUser){
			PeerSlotUser slotUser = (PeerSlotUser)object;
			
			// Two null addresses count as equal, so users decoded without an address compare equal
			// to each other.
			return ( (_address==null && slotUser._address==null) ||
					 (_address!=null && _address.equals(slotUser._address)));
		}
		
		return false;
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
	
	public int level()
	{
		return 0;
	}
	
	public int rank()
	{
		return 0;
	}
	public int relation()
	{
		return 0;
	}
	
	public int location()
	{
		return 0;
	}
}
