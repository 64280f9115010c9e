/*
 * Describes a typeface and a size, and measures text with one static TextPaint that all fonts
 * share. Each measurement goes through getTextPaint, which first sets up the shared paint for this
 * font. The line height is measured once, when the font is constructed. key builds a FontKey for
 * one character of this font.
 */
package com.zalrivio.android.igame.types;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;

public class Font {
	/**
	 * One paint serves every Font, so a paint returned by getTextPaint reflects only the font that
	 * asked for it last.
	 */
	private static TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	static {
		paint.setTextAlign(Paint.Align.LEFT);
		paint.setColor(android.graphics.Color.WHITE);
	}
	
	private float height;
	private float size;
	private String description;
	private String familyName;
	private Typeface typeface = Typeface.DEFAULT;
	
	public Font() {
		this(10);
	}

	public Font(float size) {
		this.size = size;
		init();
	}

	public Font(Font font, float size) {
		this.typeface = font.typeface;
		this.familyName = font.familyName;
		this.size = size;
		init();
	}

	public Font(String familyName) {
		this(familyName, 0, 10);
	}

	public Font(String familyName, int style) {
		this(familyName, style, 10);
	}

	public Font(int style, float size) {
		this(null, style, size);
	}

	public Font(String familyName, float size) {
		this(familyName, 0, size);
	}
	
	public Font(String familyName, int style, float size) {
		typeface = Typeface.create(familyName, style);
		this.familyName = familyName;
		this.size = size;
		init();
	}

	private void init() {
		// Gives text such as "serif;1;12.0", with "null" as the family when none was given.
		// FontKey compares this text, so fonts with the same family, style and size produce equal
		// keys.
		description = familyName+';'+typeface.getStyle()+';'+size;
		Paint.FontMetrics fontMetrics = getTextPaint().getFontMetrics();
		height = (fontMetrics.bottom - fontMetrics.top);
	}

	public TextPaint getTextPaint() {
		paint.setTypeface(typeface);
		paint.setTextSize(size);
		return paint;
	}
	
	public float stringWidth(String str) {
		return getTextPaint().measureText(str);
	}

	public float stringWidth(String str, int start, int end) {
		return getTextPaint().measureText(str, start, end);
	}

	public Size stringSize(String str) {
		// Returns a pooled Size that is valid only until Size.drain.
		return Size.make(stringWidth(str), height());
	}

	public Size stringSize(String str, int start, int end) {
		return Size.make(stringWidth(str, start, end), height());
	}

	public float height() {
		return height;
	}

	public float size() {
		return size;
	}

	public FontKey key(char c) {
		return new FontKey(description, c);
	}

};
