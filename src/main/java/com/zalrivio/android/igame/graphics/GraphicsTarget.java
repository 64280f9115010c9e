/*
 * A drawing destination that can be bound, released and measured in pixels.
 */
package com.zalrivio.android.igame.graphics;

interface GraphicsTarget {
	void validate();
	void dispose();
	int pixelWidth();
	int pixelHeight();
}
