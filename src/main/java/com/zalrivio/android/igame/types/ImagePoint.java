/*
 * Holds two coordinate pairs, sx, sy and dx, dy, and reuses instances through a static pool.
 * gather hands out the entry at index using and creates a new one when all are taken. drain frees
 * every entry at once, so earlier results must not be kept past it.
 */
package com.zalrivio.android.igame.types;

import java.util.ArrayList;
import java.util.List;

public class ImagePoint {
	private static List<ImagePoint> pool = new ArrayList<ImagePoint>();
	private static int using = 0;
	public float sx, sy;
	public float dx, dy;

	public ImagePoint init(float sx, float sy, float dx, float dy) {
		this.sx = sx;
		this.sy = sy;
		this.dx = dx;
		this.dy = dy;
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
	
	public static ImagePoint gather() {
		ImagePoint color;
		if (using < pool.size()) {
			color = pool.get(using++);
		} else {
			color = new ImagePoint();
			pool.add(color);
			using++;
		}
		return color;
	}

	public static ImagePoint make(float sx, float sy, float dx, float dy) {
		return gather().init(sx, sy, dx, dy);
	}


}
