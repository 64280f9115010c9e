/*
 * Stand-in for the ad service's banner size (the ad service is not rebuilt): the one size the
 * project names.
 */
package com.google.ads;

public class AdSize {
	public static final AdSize BANNER = new AdSize();
}
