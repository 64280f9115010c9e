/*
 * Calls randomWithRange(0, 2) a thousand times to check that 0, 1 and 2 all appear, then checks
 * that equal bounds give that bound.
 */
package com.zalrivio.android.igame.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class IMathTest {

	@Test
	public void randomWithRangeIncludesBothEnds() {
		boolean[] seen = new boolean[3];
		for (int i = 0; i < 1000; i++)
			seen[IMath.randomWithRange(0, 2)] = true;
		assertTrue(seen[0] && seen[1] && seen[2]);
		assertEquals(7, IMath.randomWithRange(7, 7));
	}
}
