/*
 * Declares fixed integer result codes as constants, and pairs a result code with a message string.
 */
package com.zalrivio.android.client.Game.Control;

public class CommandReturn {
	public static final int EMPTY = 0;
	public static final int UNABLED = 1;
	public static final int RETRY = 2;
	public static final int HIDDEN = 3;
	public static final int UNIQUE = 4;
	public static final int STOP = 5;
	public static final int CONTINUE = 6;

	public int code;
	public String msg;
}
