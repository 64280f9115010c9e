/*
 * Integer codes for how another user relates to the current one, and for where a user currently
 * is.
 */
package com.zalrivio.android.client.User;

public final class Relation {
	public static final int	NONE				= 0;
	public static final int	FRIEND_RECEIVE		= 1;
	public static final int	FRIEND_REQUEST		= 2;
	public static final int	FRIEND				= 3;
	public static final int	MINE				= 4;

	// ユーザーの所在
	public static final int	USLOC_OFFLINE		= 0;
	public static final int	USLOC_CHANNEL		= 1;
	public static final int	USLOC_GAME			= 2;
};
