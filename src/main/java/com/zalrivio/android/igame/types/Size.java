/*
 * A width and height pair taken from a static pool, and it is what Font.stringSize returns. make
 * copies values into a gathered instance, so make(Size) does not share its argument.
 */
package com.zalrivio.android.igame.types;

import java.util.ArrayList;
import java.util.List;

public class Size {
	private static List<Size> pool = new ArrayList<Size>();
	private static int using = 0;
	public float width;
	public float height;

	public Size init(float width, float height) {
		this.width = width;
		this.height = height;
		return this;
	}
	
	public Size init(Size size) {
		return init(size.width, size.height);
	}
	
	public boolean equals(Size size) {
		return size.width == width && size.height == height;
	}
	
	@Override public String toString() {
		return String.format("Size : %.2f, %.2f, %b", width, height, pool.contains(this));
	}
	
	/**
	 * Frees every pooled size at once, so a size kept past this call changes when a later gather
	 * reuses it.
	 */
	public static void drain() {
		using = 0;
	}

	public void release() {
		if (pool.remove(this)) {
			using--;
			pool.add(this);
		}
	}
	
	public static Size gather() {
		Size size;
		if (using < pool.size()) {
			size = pool.get(using++);
		} else {
			size = new Size();
			pool.add(size);
			using++;
		}
		return size;
	}
	
	public static Size make(float width, float height) {
		return gather().init(width, height);
	}
	
	public static Size make(Size size) {
		return gather().init(size);
	}

}
