/*
 * Describes a saved replay by reading its header: name, date, revision, the referenced map, the
 * players and the frame count. Content built from a path reads only a bounded leading range of the
 * file and loads the map by id. Content built from an open buffer reads the map metadata inline.
 * path, buffer and bufferWithRange reopen the full file or a range of it for later reading.
 */
package com.zalrivio.android.client.Content;

import com.zalrivio.android.client.Data.MenuData;
import com.zalrivio.android.igame.IO.Buffer;

import java.io.IOException;

public class ReplayContent extends Content
{
	public static final int ERROR_NOT_FOUND_MAP = 0x01;
	public static final int ERROR_NOT_FOUND_REVISION = 0x02;
	
	public String _name;
	public String _date;
	public int _revision;
	
	public MapContent _mapContent;
	public ReplayContentPlayer[] _players;
	
	public int _frame;
	
	public String _path;
	
	public ReplayContent(int contentId, String path) throws IOException
	{
		super(contentId, 2);
		
		// Only the first 512 bytes are read, so the whole header must fit inside them.
		Buffer buffer = new Buffer(path, 0, 512);
		_path = path;
		_name = buffer.readString();
		_date = buffer.readString();
		_revision = buffer.readShort();
		// MapContent.create returns null when the map cannot be found or read, so _mapContent may
		// be null.
		_mapContent = MapContent.create(buffer.readInt());
		// The bytes read and discarded here and below are still read to keep later fields aligned.
		buffer.readByte();
		
		_players = buffer.readObject1D(ReplayContentPlayer.readReplayContentPlayer, null);
		
		buffer.readByte();
		
		buffer.readInt();
		
		_frame = buffer.readInt();
	}
	
	public ReplayContent(int contentId, Buffer buffer)
	{
		super(contentId, 2);
		
		_name = buffer.readString();
		_date = buffer.readString();
		_revision = buffer.readShort();
		
		// The map id and its metadata come straight from this buffer, so the map's file is not
		// consulted. _path stays null here, so path() falls back to the content id.
		_mapContent = new MapContent(buffer.readInt(), buffer);
		_players = buffer.readObject1D(ReplayContentPlayer.readReplayContentPlayer, null);
		_frame = buffer.readInt();
	}
	
	public static ReplayContent create(String path)
	{
		ReplayContent replayContent = null;
		
		try
		{
			// A replay opened by path gets id 0, and _path carries its location instead.
			replayContent = new ReplayContent(0, path);
		}
		catch (IOException e)
		{
			replayContent = null;
		}
		
		return replayContent;
	}
	
	public static ReplayContent create(int contentId)
	{
		String path = Content.path(contentId, 2);
		
		if(path != null)
		{
			try
			{
				return new ReplayContent(contentId, path);
			}
			catch(IOException e) { }
		}
		
		return null;
	}
	
	public Buffer buffer() throws IOException { return new Buffer(path()); }
	
	public Buffer bufferWithRange(int start, int size) throws IOException { return new Buffer(path(), start, size); }
	
	/**
	 * A stored file path takes priority over the id-based lookup.
	 */
	public String path() { return _path != null ? _path : super.path(); }
	
	public String name() { return _name; }
	
	public String description()
	{ 
		StringBuffer strbuff = new StringBuffer(String.format("[%s]", _date));
		
		// 20 frames per second
		int sec = _frame / 20;
		strbuff.append(" [");
		strbuff.append(String.format(MenuData.sharedData.messages[192],
                sec / 60, sec % 60));
		strbuff.append("]");
		
		return strbuff.toString();
	}
	
	/**
	 * The thumbnail is the map's id, or 0 when the map could not be loaded.
	 */
	public int thumbnailId() { return (_mapContent != null) ? _mapContent._contentId : 0; }
}
