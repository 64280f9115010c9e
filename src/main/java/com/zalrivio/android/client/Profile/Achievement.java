/*
 * Decodes one achievement record from a Buffer by reading its fields in a fixed order, and exposes
 * a ReadArrayEntry so that array readers can build a list of achievements.
 */
package com.zalrivio.android.client.Profile;

import com.zalrivio.android.igame.IO.Buffer;

public class Achievement {
	
	public String _name;
	public String _description;
	public short _point;
	public boolean _isNew;
	public int _productContentId;
	public String _productName;
	public int _achievementId;
	
	/**
	 * Fields are read as id, name, description, points, new flag, product name, then product
	 * content id. Reordering these reads would misalign every later read from the same buffer.
	 */
	public Achievement(Buffer buffer){
		_achievementId = buffer.readInt();
		_name = buffer.readString();
		_description=buffer.readString();
		_point = buffer.readShort();
		_isNew = buffer.readBoolean();
		_productName = buffer.readString();
		_productContentId = buffer.readInt();
	}
	
	/**
	 * Ignores userdata and offset, and builds one Achievement per call.
	 */
	public static Buffer.ReadArrayEntry<Achievement> readAchievement = new Buffer.ReadArrayEntry<Achievement>()
	{
		@Override
		public Achievement read(Buffer buffer, Object userdata, int[] offset)
		{
			Achievement achievement = new Achievement(buffer);
			return achievement;
		}
	};
}
