package com.zalrivio.android.igame.utils;

import com.zalrivio.android.igame.types.Point;

import java.util.Random;

/**
 * Math helpers. The random source is its own, apart from the game's lock-step random numbers.
 */
public class IMath {
	private static Random random = new Random();

	/**
	 * Both min and max can be returned.
	 */
	public static int randomWithRange(int min, int max) {
		return min + random.nextInt(max - min + 1);
	}

	/**
	 * The squared distance.
	 */
	public static float distance2(Point a, Point b) {
		float dx = a.x - b.x;
		float dy = a.y - b.y;
		return dx * dx + dy * dy;
	}

	public static float distance(Point a, Point b) {
		return (float)Math.sqrt(distance2(a, b));
	}

}
