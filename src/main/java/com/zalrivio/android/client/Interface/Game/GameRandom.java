package com.zalrivio.android.client.Interface.Game;

public class GameRandom {
	private static int initialSeed;
	private static int currentSeed;
	
	public static int seed() {
		return initialSeed;
	}
	
	public static void setSeed(int seed) {
		currentSeed = seed;
		initialSeed = seed;
	}
	
	/**
	 * The same seed always replays the same sequence. Callers must pass max >= min, and the result
	 * lies in [min, max].
	 */
	public static int random(int min, int max) {
		// Generate a new value through current seed
		currentSeed = (int) (214013 * (long) currentSeed + 2531011);
		
		// Generated the number between min and max
		int value = (currentSeed >> 16) & 0x7fffffff;
		
		return value % (max - min + 1) + min;
	}
}
