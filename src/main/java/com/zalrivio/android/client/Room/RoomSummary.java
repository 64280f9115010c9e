/*
 * Carries the lobby listing for one room: its id, name, host profile, point variation and map. It
 * is either decoded from a Buffer or built locally from names and a map content id. The map
 * accessors fall back to 0 or "?" when no MapContent is held.
 */
package com.zalrivio.android.client.Room;

import com.zalrivio.android.client.Content.MapContent;
import com.zalrivio.android.igame.IO.Buffer;

public class RoomSummary {
	
	// ------------------------------------
	// Type
	// ------------------------------------
	
	public class Host {
		public String _name;
		public int _level;
		public int _rank;
	}
	
	// ------------------------------------
	// Members
	// ------------------------------------
	private MapContent _mapContent;
	/**
	 * Set only by the local constructor, so decoding leaves it false.
	 */
	public boolean _correct;
	public int _roomId;
	public String _name;
	public int _pointVariation;
	public Host _host = new Host();
	
	static public Buffer.ReadArrayEntry<RoomSummary> readRoomSummary = 
		new Buffer.ReadArrayEntry<RoomSummary>() {
			public RoomSummary read(Buffer buffer, Object host, int[] param) {
				return new RoomSummary(buffer);
			}
	};
	
	// ------------------------------------
	// Construction
	// ------------------------------------
	
	public RoomSummary(Buffer buffer)
	{
		_roomId = buffer.readInt();
		_name = buffer.readString();
		
		_host._name = buffer.readString();
		_host._level = buffer.readByte();
		_host._rank = buffer.readInt();
		_pointVariation = buffer.readInt();
		// The map id int is read first and passed in with the buffer, so MapContent continues
		// reading right after it.
		_mapContent = new MapContent(buffer.readInt(), buffer);
	}
	
	public RoomSummary(int contentId, String hostName, String name, int mapContentId, boolean correct)
	{
		_roomId = contentId;
		
		_host._name = hostName;
		// A locally built host has no level or rank, so both are 0.
		_host._level = 0;
		_host._rank = 0;
		
		_name = name;
		_mapContent = MapContent.create(mapContentId); 
		_correct = correct;
	}
	
	// -----------------------------------
	// Properties
	// -----------------------------------
	
	/** Map content ID */
	public int mapContentId()
	{
		return _mapContent!=null ? _mapContent._contentId : 0;
	}
	
	/** Map version */
	public int mapVersion()
	{
		return _mapContent!=null ? _mapContent._version : 0;
	}
	
	/** Retrieve map name */
	public String mapName()
	{
		return _mapContent!=null ? _mapContent._name : "?";
	}
	
	/** Return objectives */
	public String mapObjectives()
	{
		return _mapContent!=null ? _mapContent._objectives : "?";
	}
	
	/** Player count for the map - easier access */
	public int mapPlayerCount()
	{
		return _mapContent!=null ? _mapContent._playerCount : 0;
	}
}
