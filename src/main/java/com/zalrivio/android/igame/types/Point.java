/*
 * A mutable 2D point taken from a static pool. make copies coordinates into a gathered instance,
 * and offset moves a point in place. A point stays valid only until drain, after which later
 * gathers overwrite it.
 */
package com.zalrivio.android.igame.types;

import com.zalrivio.android.igame.utils.IMath;

import java.util.ArrayList;
import java.util.List;

public class Point {
	private static List<Point> pool = new ArrayList<Point>();
	private static int using = 0;
	public float x;
	public float y;

	public Point init(float x, float y) {
		this.x = x;
		this.y = y;
		return this;
	}
	
	public Point init(Point point) {
		return init(point.x, point.y);
	}
	
	public void offset(float x, float y) {
		this.x += x;
		this.y += y;
	}
	
	public float distance2To(Point point) {
		return IMath.distance2(this, point);
	}
	
	public float distanceTo(Point point) {
		return IMath.distance(this, point);
	}
	
	public boolean equals(Point rect) {
		return x == rect.x && y == rect.y;
	}
	
	@Override public String toString() {
		// The flag shows whether this instance is in the pool. Points built with new, such as
		// those inside Touch, report false.
		return String.format("Point : %.2f, %.2f, %b", x, y, pool.contains(this));
	}
	
	public static void drain() {
		using = 0;
	}

	public void release() {
		// Removing and then appending puts this point behind the others and lowers the in-use
		// count by one; a point that is not in the pool is left as it is.
		if (pool.remove(this)) {
			using--;
			pool.add(this);
		}
	}
	
	public static Point gather() {
		Point point;
		if (using < pool.size()) {
			point = pool.get(using++);
		} else {
			point = new Point();
			pool.add(point);
			using++;
		}
		return point;
	}
	
	public static Point make(float x, float y) {
		return gather().init(x, y);
	}
	
	public static Point make(Point point) {
		return gather().init(point);
	}

}
