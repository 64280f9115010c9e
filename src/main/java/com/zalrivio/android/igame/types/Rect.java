package com.zalrivio.android.igame.types;

import java.util.ArrayList;
import java.util.List;

/**
 * Pooled. (x, y) is the minimum corner and width and height extend from it. Rects from gather or
 * make are valid only until drain; one that must last longer is made with new and filled by init.
 */
public class Rect {
	private static List<Rect> pool = new ArrayList<Rect>();
	private static int using = 0;
	public float x;
	public float y;
	public float width;
	public float height;

	public Rect init(float x, float y, float width, float height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		return this;
	}
	
	public Rect init(Rect rect) {
		return init(rect.x, rect.y, rect.width, rect.height);
	}
	
	public void offset(float x, float y) {
		this.x += x;
		this.y += y;
	}
	
	/**
	 * Clips this rect to rect. Without overlap the width or height becomes 0, never negative.
	 */
	public void intersect(Rect rect) {
		float left = Math.max(x, rect.x);
		float top = Math.max(y, rect.y);
		float right = Math.min(x + width, rect.x + rect.width);
		float bottom = Math.min(y + height, rect.y + rect.height);
		init(left, top, Math.max(right - left, 0), Math.max(bottom - top, 0));
	}
	
	/**
	 * The minimum edges are inside and the maximum edges are not.
	 */
	public boolean contains(Point point) {
		return point.x >= x && point.x < x + width && point.y >= y && point.y < y + height;
	}
	
	/**
	 * True when rect lies wholly inside this rect; shared edges count as inside.
	 */
	public boolean contains(Rect rect) {
		return rect.x >= x && rect.y >= y && rect.x + rect.width <= x + width && rect.y + rect.height <= y + height;
	}
	
	/**
	 * This overloads equals(Object), so list lookups still compare by identity.
	 */
	public boolean equals(Rect rect) {
		return x == rect.x && y == rect.y && width == rect.width && height == rect.height;
	}
	
	public static void drain() {
		using = 0;
	}

	public static Rect gather() {
		Rect rect;
		if (using < pool.size()) {
			rect = pool.get(using++);
		} else {
			rect = new Rect();
			pool.add(rect);
			using++;
		}
		return rect;
	}
	
	public static Rect make(float x, float y, float width, float height) {
		return gather().init(x, y, width, height);
	}
	
	public static Rect make(Rect rect) {
		return gather().init(rect);
	}

}
