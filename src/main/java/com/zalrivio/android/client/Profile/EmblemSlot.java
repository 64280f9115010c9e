/*
 * Holds an emblem slot's slot number, item id and content id. The values are filled either from
 * three ints read off a Buffer or from given arguments, and readEmblemSlot adapts the buffer
 * constructor for array reading.
 */
package com.zalrivio.android.client.Profile;

import com.zalrivio.android.igame.IO.Buffer;

public class EmblemSlot {
	public int _slot;
	public int _itemId;
	public int _contentId;

	/**
	 * Reads slot, item id, then content id, and this order fixes the record layout.
	 */
	public EmblemSlot(Buffer buffer) {
		_slot = buffer.readInt();
		_itemId = buffer.readInt();
		_contentId = buffer.readInt();
	}

	public EmblemSlot(int slot, int itemId, int contentId) {
		_slot = slot;
		_itemId = itemId;
		_contentId = contentId;
	}

	public static Buffer.ReadArrayEntry<EmblemSlot> readEmblemSlot = new Buffer.ReadArrayEntry<EmblemSlot>() {
		@Override
		public EmblemSlot read(Buffer buffer, Object userdata, int[] offset) {
			EmblemSlot emblemSlot = new EmblemSlot(buffer);
			return emblemSlot;
		}
	};
}
