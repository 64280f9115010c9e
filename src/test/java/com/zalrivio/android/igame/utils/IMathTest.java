package com.zalrivio.android.igame.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalrivio.android.igame.types.Point;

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

	@Test
	public void distance2IsSquared() {
		Point a = new Point().init(1, 1);
		Point b = new Point().init(4, 5);
		assertEquals(25, IMath.distance2(a, b), 0);
		assertEquals(5, IMath.distance(a, b), 0);
	}
}
