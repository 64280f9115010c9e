/*
 * Loads map metadata from a content file or from a buffer that is already open. The metadata is a
 * version, a name, objectives text and a player count. editable decides whether the map file may
 * be changed and consults the local replays for this.
 */
package com.zalrivio.android.client.Content;

import com.zalrivio.android.igame.IO.Buffer;

import java.io.IOException;

public class MapContent extends Content
{
	public int _version;
	public String _name;
	public String _objectives;
	public int _playerCount;
	
	private MapContent(int contentId, String path) throws IOException
	{
		super(contentId, 3);
		
		Buffer buffer = new Buffer(path);
		
		_version = buffer.readInt();
		_name = buffer.readString();
		_objectives = buffer.readString();
		
		// This byte is the number of player slots, not the number of players. The loop below
		// counts only slots whose type byte is 0.
		int playerCount = buffer.readByte();
		
		buffer.mark();
		for(int i = 0; i < playerCount; i++)
		{
			int playerType = buffer.readByte();
			
			if(playerType == 0) _playerCount++;
			
			// Each slot is one type byte plus four skipped bytes, 5 bytes in all. For example,
			// three slots with types 0, 1, 0 give _playerCount 2 and consume 15 bytes.
			buffer.skip(4);
		}
		buffer.rewind();
	}
	
	public MapContent(int contentId, Buffer buffer)
	{
		super(contentId, 3);
		
		_version = buffer.readInt();
		_name = buffer.readString();
		_objectives = buffer.readString();
		// In this layout the player count is stored directly as one byte, with no per-slot records
		// to scan.
		_playerCount = buffer.readByte();
	}
	
	public static MapContent create(int contentId)
	{
		String path = Content.path(contentId, 3);
		
		if(path != null)
		{
			try
			{
				return new MapContent(contentId, path);
			}
			catch(IOException e) { }
		}
		
		return null;
	}
	
	public boolean editable()
	{
		String path = path();
		
		if(path == null || path.startsWith("assets://")) return false;
		
		// A map referenced by a local replay must not be edited
		for(ReplayContent replayContent : Content.localReplays())
		{
			if(replayContent._mapContent != null 
			   && replayContent._mapContent._contentId == _contentId)
			{
				return false;
			}
		}
		return true;
	}
	
	public String name() { return _name; }
	
	public String description() { return _objectives; }
}
