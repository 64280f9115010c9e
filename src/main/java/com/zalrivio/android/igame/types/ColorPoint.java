/*
 * Pairs an x, y position with its own Color and reuses instances through the same gather, release
 * and drain pool used by Color. make fills a pooled point and copies the given color's components
 * into it, so later changes to the argument do not reach the point.
 */
package com.zalrivio.android.igame.types;

import java.util.ArrayList;
import java.util.List;

public class ColorPoint {
	private static List<ColorPoint> pool = new ArrayList<ColorPoint>();
	private static int using = 0;
	public float x;
	public float y;
	public Color color = new Color();

	public ColorPoint init(float x, float y, Color color) {
		this.x = x;
		this.y = y;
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
	
	public static ColorPoint gather() {
		ColorPoint color;
		if (using < pool.size()) {
			color = pool.get(using++);
		} else {
			color = new ColorPoint();
			pool.add(color);
			using++;
		}
		return color;
	}
	
	public static ColorPoint make(float x, float y, Color color) {
		return gather().init(x, y, color);
	}

}
