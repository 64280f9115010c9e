/*
 * Holds a color as floats with red, green and blue premultiplied by alpha, and hands out instances
 * from a static pool. Static factories and static blend forms take a pooled object through gather
 * and fill it with the matching init method. Instance blend methods change the object in place. A
 * pooled color stays valid only until drain, because later gathers then reuse it. The named
 * constants and colors made by readColor are allocated directly and are never added to the pool.
 */
package com.zalrivio.android.igame.types;

import com.zalrivio.android.igame.IO.Buffer;

import java.util.ArrayList;
import java.util.List;

public class Color {
	/**
	 * Reads one int and decodes it as RRGGBBAA through initui into a new Color that is not pooled.
	 */
	public static Buffer.ReadArrayEntry<Color> readColor = new Buffer.ReadArrayEntry<Color>() {
		@Override public Color read(Buffer buffer, Object object, int[] size) {
			return new Color().initui(buffer.readInt());
		}
	};
	
	/**
	 * Entries below index using are handed out, and entries from using onward are free for the
	 * next gather.
	 */
	private static List<Color> pool = new ArrayList<Color>();
	private static int using = 0;

	public float r;
	public float g;
	public float b;
	public float a;

	public Color init(Color color) {
		r = color.r;
		g = color.g;
		b = color.b;
		a = color.a;
		return this;
	}

	public Color initf(float r, float g, float b, float a) {
		// Stores premultiplied components, so initf(1, 0.5, 0, 0.5) gives r 0.5, g 0.25, b 0 and a
		// 0.5.
		this.r = r*a;
		this.g = g*a;
		this.b = b*a;
		this.a = a;
		return this;
	}

	public Color initl(float l) {
		r = g = b = l;
		a = 1.0f;
		return this;
	}

	public Color inita(float a) {
		// All four components are set to a, which is white at opacity a in premultiplied form.
		r = g = b = this.a = a;
		return this;
	}

	public Color initub(int r, int g, int b, int a) {
		return initf(r/255.0f, g/255.0f, b/255.0f, a/255.0f);
	}

	public Color initui(int rgba) {
		// The unsigned shift keeps the top byte within 0..255, so 0xFF800040 becomes red 255,
		// green 128, blue 0 and alpha 64.
		return initub(rgba >>> 24, rgba >> 16 & 0xFF, rgba >> 8 & 0xFF, rgba & 0xFF);
	}

	/**
	 * Marks every pooled color free at once, so a color taken from gather earlier must not be kept
	 * past this call.
	 */
	public static void drain() {
		using = 0;
	}

	public void release() {
		// Removes this color from its slot, appends it to the end of the list and lowers the
		// in-use count by one. A color that is not in the pool is left as it is.
		if (pool.remove(this)){
			using--;
			pool.add(this);
		}		
	}

	public static Color gather() {
		Color color;
		if (using < pool.size()) {
			color = pool.get(using++);
		} else {
			color = new Color();
			pool.add(color);
			using++;
		}
		return color;
	}
	
	public static Color color(Color color) {
		return gather().init(color);
	}

	public static Color f(float r, float g, float b, float a) {
		return gather().initf(r, g, b, a);
	}

	public static Color ub(int r, int g, int b, int a) {
		return f(r/255.0f, g/255.0f, b/255.0f, a/255.0f);
	}

	public static Color ui(int rgba) {
		return ub(rgba >>> 24, rgba >> 16 & 0xFF, rgba >> 8 & 0xFF, rgba & 0xFF);
	}

	public static Color a(float a) {
		return gather().inita(a);
	}

	public static Color l(float l) {
		return gather().initl(l);
	}

	/**
	 * Multiplies each component by the other color's and changes this object; the static form
	 * writes into a pooled copy instead.
	 */
	public Color colorBlend(Color color) {
		r *= color.r; g *= color.g; b *= color.b; a *= color.a;
		return this;
	}

	public Color alphaBlend(float alpha) {
		r *= alpha; g *= alpha; b *= alpha; a *= alpha;
		return this;
	}

	public Color luminanceBlend(float luminance) {
		// Scales only the color channels and caps each at 1, leaving alpha unchanged.
		r = Math.min(r*luminance, 1.0f);
		g = Math.min(g*luminance, 1.0f);
		b = Math.min(b*luminance, 1.0f);
		return this;
	}
	
	public Color brightnessBlend(float brightness) {
		// Adds an offset and clamps to 0..1: with brightness 0.3, r 0.8 becomes 1.0 and r 0.1
		// becomes 0.4.
		r = Math.max(Math.min(r+brightness, 1.0f),0.0f);
		g = Math.max(Math.min(g+brightness, 1.0f),0.0f);
		b = Math.max(Math.min(b+brightness, 1.0f),0.0f);
		return this;
	}

	public static Color colorBlend(Color color1, Color color2) {
		return gather().init(color1).colorBlend(color2);
	}
	
	public static Color alphaBlend(Color color1, float alpha) {
		return gather().init(color1).alphaBlend(alpha);
	}

	public static Color luminanceBlend(Color color, float luminance) {
		return gather().init(color).luminanceBlend(luminance);
	}
	
	public static Color brightnessBlend(Color color, float brightness) {
		return gather().init(color).brightnessBlend(brightness);
	}

	public int intValue() {
		// Divides by alpha to undo premultiplication before scaling to bytes. The casts truncate,
		// so a channel of 0.5 becomes 127, not 128.
		return ((int)(r/a*255.0f))<<24 | ((int)(g/a*255.0f))<<16 | ((int)(b/a*255.0f))<<8 | ((int)(a*255.0f));
	}
	
	
	public boolean equals(Color color) {
		return color.r == r && color.g == g && color.b == b && color.a == a;
	}
	
	@Override public String toString() {
		// The last flag shows whether this instance belongs to the pool.
		return String.format("Color : %s, %.2f, %.2f, %.2f, %.2f, %b", super.toString(), r, g, b, a, pool.contains(this));
	}

	/**
	 * These constants are built outside the pool, so drain never reuses them. An in-place blend
	 * called on one of them changes it for every user.
	 */
	public static final Color White = new Color().initf(1, 1, 1, 1);
	public static final Color Black = new Color().initf(0, 0, 0, 1);
	public static final Color Transparent = new Color().initf(0, 0, 0, 0);
	public static final Color Grey = new Color().initf(0.5f, 0.5f, 0.5f, 1);
	public static final Color DarkGrey = new Color().initf(0.25f, 0.25f, 0.25f, 1);
	public static final Color LightGrey = new Color().initf(0.75f, 0.75f, 0.75f, 1);
	public static final Color Red = new Color().initf(1, 0, 0, 1);
	public static final Color DarkRed = new Color().initf(0.5f, 0, 0, 1);
	public static final Color LightRed = new Color().initf(1, 0.5f, 0.5f, 1);
	public static final Color Green = new Color().initf(0, 1, 0, 1);
	public static final Color DarkGreen = new Color().initf(0, 0.5f, 0, 1);
	public static final Color LightGreen = new Color().initf(0.5f, 1, 0.5f, 1);
	public static final Color Blue = new Color().initf(0, 0, 1, 1);
	public static final Color DarkBlue = new Color().initf(0, 0, 0.5f, 1);
	public static final Color LightBlue = new Color().initf(0, 1, 1, 1);
	public static final Color Orange = new Color().initf(1, 0.5f, 0, 1);
	public static final Color Yellow = new Color().initf(1, 1, 0, 1);
	public static final Color Purple = new Color().initf(1, 0, 1, 1);
}
