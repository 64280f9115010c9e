/*
 * Reverses the byte order of primitive values; the int version moves each byte with masks and
 * shifts, and the long, float and double versions reuse it.
 */
package com.zalrivio.android.igame.utils;

/**
 * Reverses the byte order of primitive values.
 */

public class ByteOrderSupport {
	
	public static int swap (int value)
	{
		  return (value & 0xFF) << 24  |
				 (value & 0xFF00) << 8 | 
				 (value & 0xFF0000) >> 8 | 
				 (value & 0xFF000000) >>> 24;
	}

	public static short swap (short value)
	{
		return (short) ((value & 0xFF) << 8 | (value & 0xFF00) >>> 8);
	}
	
	public static char swap (char value)
	{
		return (char) (value << 8 | (value >> 8) & 0xFF);
	}
	
	public static long swap (long value)
	{
		// Swaps each 32-bit half and exchanges them, with the mask stopping sign extension of the
		// new low half; for example 0x0102030405060708 becomes 0x0807060504030201.
		return ((long) swap((int) value) << 32) | swap((int) (value >> 32)) & 0xFFFFFFFFl;
	}
	
	static float swap (float value)
	{
		return Float.intBitsToFloat(swap(Float.floatToRawIntBits(value)));
	}

	static double swap (double value)
	{
		return Double.longBitsToDouble(swap(Double.doubleToRawLongBits(value)));
	}

}
