package com.zalrivio.android.igame.types;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RectTest {

	@Test
	public void intersectClipsAndNeverGoesNegative() {
		Rect rect = new Rect().init(10, 10, 100, 50);
		rect.intersect(new Rect().init(0, 20, 60, 100));
		assertTrue(rect.equals(new Rect().init(10, 20, 50, 40)));

		// Apart on both axes: empty, not a mirrored negative size.
		Rect apart = new Rect().init(0, 0, 10, 10);
		apart.intersect(new Rect().init(20, 30, 10, 10));
		assertEquals(0, apart.width, 0);
		assertEquals(0, apart.height, 0);
	}

	@Test
	public void containsAtTheEdges() {
		Rect frame = new Rect().init(10, 20, 30, 40);
		assertTrue(frame.contains(new Point().init(10, 20)));
		assertFalse(frame.contains(new Point().init(40, 30)));
		assertFalse(frame.contains(new Point().init(20, 60)));
		assertFalse(frame.contains(new Point().init(9.9f, 30)));

		// A rect sharing the edges is wholly inside; one sticking out by a little is not.
		assertTrue(frame.contains(new Rect().init(10, 20, 30, 40)));
		assertFalse(frame.contains(new Rect().init(10, 20, 30.5f, 40)));
		assertFalse(frame.contains(new Rect().init(9, 25, 5, 5)));
	}

	@Test
	public void makeCopiesAndDrainReuses() {
		Rect.drain();
		Rect frame = new Rect().init(1, 2, 3, 4);
		Rect copy = Rect.make(frame);
		copy.offset(5, 5);
		assertEquals(1, frame.x, 0);
		assertNotSame(frame, copy);

		// equals compares values, but a list still finds only the same object.
		assertTrue(frame.equals(new Rect().init(1, 2, 3, 4)));
		assertFalse(java.util.Arrays.asList(frame).contains(new Rect().init(1, 2, 3, 4)));

		Rect.drain();
		assertSame(copy, Rect.make(0, 0, 1, 1));
	}
}
