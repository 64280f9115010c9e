/*
 * Holds two coordinate pairs, sx, sy and dx, dy, together with its own Color, and reuses instances
 * through a static pool. gather hands out the entry at index using, drain makes every entry
 * reusable at once, and release moves one entry to the end. make copies the color's components
 * instead of keeping the Color that was passed.
 */
package com.zalrivio.android.igame.types;

import java.util.ArrayList;
import java.util.List;

public class ImageColorPoint {
	private static List<ImageColorPoint> pool = new ArrayList<ImageColorPoint>();
	private static int using = 0;
	public Color color = new Color();
	public float sx, sy;
	public float dx, dy;

	public ImageColorPoint init(float sx, float sy, float dx, float dy, Color color) {
		this.sx = sx;
		this.sy = sy;
		this.dx = dx;
		this.dy = dy;
		this.color.init(color);
		return this;
	}

	public static void drain() {
		using = 0;
	}

	public void release() {
		if (pool.remove(this)){
			using--;
			pool.add(this);
		}
	}
	
	public static ImageColorPoint gather() {
		ImageColorPoint color;
		if (using < pool.size()) {
			color = pool.get(using++);
		} else {
			color = new ImageColorPoint();
			pool.add(color);
			using++;
		}
		return color;
	}

	public static ImageColorPoint make(float sx, float sy, float dx, float dy, Color color) {
		return gather().init(sx, sy, dx, dy, color);
	}

}
