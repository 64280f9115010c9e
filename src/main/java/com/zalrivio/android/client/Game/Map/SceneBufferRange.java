/*
 * Stores an offset and two lengths, set by the constructor and publicly writable.
 */
package com.zalrivio.android.client.Game.Map;

class SceneBufferRange{
	public int 	imageLength, 
				dataLength;
	public int offset;
	
	public SceneBufferRange(int offset, int imageLength, int dataLength){
		this.offset = offset;
		this.imageLength = imageLength;
		this.dataLength = dataLength;
	}
}
