/*
 * Holds the lobby state of a game on one map: six slots, host and local player indexes, an open
 * flag, a name and a random seed. create loads the map's content buffer and builds the first slots
 * from it, padding to six. setStatus then overwrites this state from a network message and updates
 * the slots in place.
 */
package com.zalrivio.android.client.Room;

import com.zalrivio.android.client.Content.Content;
import com.zalrivio.android.client.Content.MapContent;
import com.zalrivio.android.igame.IO.Buffer;

import java.io.IOException;
import java.util.Random;

public class Room {
	
	// -----------------------------
	// Members
	// -----------------------------
	
	public MapContent _mapContent;
	public int _randomSeed;
	public int _hostIndex;
	public int _playerIndex;
	public Slot[] _slots;
	public boolean _open;
	
	public String _name;
	
	// -----------------------------
	// Construction
	// -----------------------------

	private Room(int mapContentId, Buffer buffer)
	{
		_randomSeed = new Random().nextInt();
		
		_mapContent = new MapContent(mapContentId, buffer);
		// Moves the read position back one byte, so the slot array is read from the last byte
		// already passed.
		buffer.position(buffer.position() -1);
		
		_slots = new Slot[6];
		
		Slot slots[] = buffer.readObject1D(Slot.readSlot, null);
		
		// A map with more than six slots throws here. With fewer, the rest are padded: four read
		// slots leave indexes 4 and 5 as new Slot(i).
		System.arraycopy(slots, 0, _slots, 0, slots.length);
		for (int i = slots.length; i < _slots.length; i++) {
			_slots[i] = new Slot(i);
		}
	}
	
	static public Room create(int mapContentId)
	{
		Room room = null;
		Buffer buffer;
		
		try {
			buffer = Content.buffer(mapContentId, 3, 0, 512);
			room = new Room(mapContentId, buffer);
		}
		catch (IOException e) {}
		
		// Returns null when reading the content throws IOException.
		return room;
	}
	
	// -----------------------------
	// Properties
	// -----------------------------
	
	/** Whether the player is the host */
	public boolean host()
	{
		return _hostIndex==_playerIndex;
	}
	
	/** Return host slot */
	public Slot hostSlot()
	{
		return _slots[_hostIndex];
	}
	
	/** Return player slot */
	public Slot playerSlot()
	{
		return _slots[_playerIndex];
	}
	
	/** Change player index */
	public void setPlayerIndex(int index)
	{
		_playerIndex = index;
	}
	
	/** Change host index */
	public void setHostIndex(int index)
	{
		_hostIndex = index;
	}
	
	/** Mark it as open room or not */
	public void setOpen(boolean open)
	{
		_open = open;
	}
	
	// -----------------------------
	// Networking
	// -----------------------------
	
	public void setStatus(Buffer buffer)
	{
		_open = buffer.readBoolean();
		_name = buffer.readString();
		_randomSeed = buffer.readInt();
		_hostIndex = buffer.readByte();
		_playerIndex = buffer.readByte();
		
		// Every entry is decoded, even past the sixth, so the stream stays aligned. With nSlot 8,
		// entries 6 and 7 are read and dropped.
		int nSlot = buffer.readLength();
		
		for (int i = 0; i < nSlot; ++i) {
			Slot slot = (i < _slots.length) ? _slots[i] : null;
			int type = buffer.readByte();
			SlotUser user = null;
			
			switch (type) {
				case 1: // online user
					user = new OnlineSlotUser(buffer);
					break;
				case 2: // peer user
					user = new PeerSlotUser(buffer);
					break;
			}
			
			int control = buffer.readByte();
			int race = buffer.readByte();
			
			if (slot != null) {
				// A type byte other than 1 or 2 leaves the slot's current user in place, while
				// control and race are always overwritten.
				if (user != null) slot.setUser(user);
				slot.setControl(control);
				slot.setRace(race);
			}
		}
	}
 }
