/*
 * Checks that an acquired Buffer reads back a written short, and after release still takes an int
 * that readInt(2) returns.
 */
package com.zalrivio.android.igame.IO;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BufferTest {

	@Test
	public void pooledOrReleasedBufferTakesWritesWithoutData() {
		Buffer b = Buffer.acquire();
		b.writeShort((short) 7);
		assertEquals(7, b.readShort());
		b.release();
		b.writeInt(9);
		assertEquals(9, b.readInt(2));
	}
}
