/*
 * Models one seat in a room: who fills it, how it is controlled, and its race, alliance and color.
 * A slot is either decoded from a Buffer, with its index passed in by the array reader, or created
 * empty at a given index. Setters let callers replace its user, control and race.
 */
package com.zalrivio.android.client.Room;

import com.zalrivio.android.igame.IO.Buffer;

public class Slot {
	
	// --------------------------------------
	// Constants
	// --------------------------------------
	
	public static final int CONTROL_EMPTY = 0;
	public static final int CONTROL_AI = 1;
	public static final int CONTROL_NONE = 2;
	public static final int CONTROL_CLOSED = 3;
	
	public static Buffer.ReadArrayEntry<Slot> readSlot = 
		new Buffer.ReadArrayEntry<Slot>() {
			public Slot read(Buffer buffer, Object host, int[] param) {
				// The slot index comes from param[0], as supplied by the array reader.
				return new Slot(param[0], buffer);
			}
	};
	
	// ----------------------------------------
	// Members
	// ----------------------------------------
	
	public int _index;
	public SlotUser _user;
	public int _allience;
	public int _race;
	
	public int _color;
	public int _control;
	public boolean _controlEnabled;
	public boolean _raceEnabled;
	public boolean _startingPointFixed;

	// -----------------------------------------
	// Construction
	// -----------------------------------------
	
	public Slot(int index, Buffer buffer)
	{
		_index = index;
	
		_control = buffer.readByte();
		// Control is editable only when the stream marks the slot CONTROL_EMPTY (0).
		_controlEnabled = (_control==0);
		_race = buffer.readByte();
		// A negative race byte means random race, and it also keeps the race selectable.
		_raceEnabled = (_race < 0);
		_allience = buffer.readByte();
		_startingPointFixed = buffer.readBoolean();
		_color = buffer.readByte();
	}
	
	public Slot(int index)
	{
		_index = index;
		// Alliance -1 keeps a new empty slot out of playing() until an alliance is set.
		_allience = -1;
		_control = CONTROL_EMPTY;
		_controlEnabled = true;
	}
	
	// -----------------------------------------
	// Properties
	// -----------------------------------------
	
	/** Whether this slot takes part in the game */
	public boolean playing()
	{
		// For example, alliance 0 with no user and CONTROL_AI gives true, while the same slot with
		// CONTROL_CLOSED gives false.
		return _allience>=0 &&
			   (_user!=null || (_control!=CONTROL_EMPTY && _control!=CONTROL_CLOSED));
	}
	
	/** Is random race */
	public boolean randomRace()
	{
		return _race < 0;
	}
	
	/** Is random color */
	public boolean randomColor()
	{
		return _color < 0;
	}
	
	/** Assign slot user */
	public void setUser(SlotUser user)
	{
		_user = user;
	}
	
	/** Set control */
	public void setControl(int control)
	{
		_control = control;
	}
	
	/** Set race */
	public void setRace(int race)
	{
		_race = race;
	}
}
