/*
 * Identifies one character of one font by pairing the font's description text with the char.
 * equals and hashCode both use these two values, so the key works in hash-based collections.
 */
package com.zalrivio.android.igame.types;

public class FontKey {
	public String description;
	public char c;

	public FontKey(String description, char c) {
		this.description = description;
		this.c = c;
	}
	
	@Override public int hashCode() {
		return description.hashCode() + c;
	}
	
	@Override public boolean equals(Object object) {
		if (object instanceof FontKey) {
			FontKey fontKey = (FontKey)object;
			return fontKey.description.equals(description) && fontKey.c == c;
		}
		return false;
	}
}
