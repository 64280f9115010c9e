/*
 * A user record read field by field from a Buffer, with readUser adapting the constructor for
 * Buffer's array reading and getters returning each field.
 */
package com.zalrivio.android.client.User;

import com.zalrivio.android.igame.IO.Buffer;

public class User {
	/**
	 * param and indices are ignored, so every element is read the same way.
	 */
	public static Buffer.ReadArrayEntry<User> readUser = new Buffer.ReadArrayEntry<User>() {
		public User	read(Buffer buffer, Object param, int[] indices) {
			return (new User(buffer));
		}
	};

	public int		_accountId;
	public int		_pictureId;
	public int[]	_emblemIds;
	public String	_name;
	public int		_level;
	public int		_rank;
	public int		_relation;
	public int		_location;

	public int accountId() { return _accountId; }
	public int pictureId() { return _pictureId; }
	public int[] emblemIds() { return _emblemIds; }
	public String name() { return _name; }
	public int level() { return _level; }
	public int rank() { return _rank; }
	public int relation() { return _relation; }
	public int location() { return _location; }

	/**
	 * コンストラクター
	 * @param	buffer	ユーザー情報を読み込むバッファ
	 */
	public User(Buffer buffer) {
		_accountId	= buffer.readInt();
		_pictureId	= buffer.readInt();
		_emblemIds	= buffer.readInt1D();
		_name		= buffer.readString();
		// Level, relation and location are read as bytes and widened to int, so a stored byte
		// above 127 becomes negative.
		_level		= buffer.readByte();
		_rank		= buffer.readInt();
		_relation	= buffer.readByte();
		_location	= buffer.readByte();
	}
}
