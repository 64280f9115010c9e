/*
 * Loads the name and date strings of a numbered save slot, giving null when its file is absent or
 * cannot be read.
 */
package com.zalrivio.android.client.Interface.Game;

import com.zalrivio.android.igame.IO.Buffer;
import com.zalrivio.android.igame.IO.FileSupport;

import java.io.File;
import java.io.IOException;

class GameSaveItem {		
	private GameSaveItem(Buffer bp) {
		// Name is read before date, in this order.
		name = bp.readString();
		date = bp.readString();
	}
	
	public static GameSaveItem create(int i) {	
		// Slot i maps to the file save[i].xmf under the resource path.
		String path = FileSupport.fileResourcePath(File.separator+String.format("save[%d].xmf", i));
		if (FileSupport.resourceExists(path)) {
			try {
				Buffer bp = new Buffer(path, 0, 512);
				return new GameSaveItem(bp);
			} catch (IOException e) {
			}
		}
		return null;
	}
		
	public String name;
	public String date;
	public boolean exists;
};
