/*
 * Packs rendered glyphs into one shared 1024-pixel square texture and remembers where each
 * font-and-character pair was placed. activate() must create the texture before frame() is used.
 * frame() draws a missing glyph with Android text APIs, uploads it at the packing cursor and
 * caches its rectangle. Rows fill left to right, and a full texture starts over from the corner,
 * forgetting every cached rectangle.
 */
package com.zalrivio.android.igame.graphics;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;

import com.zalrivio.android.igame.image.Image;
import com.zalrivio.android.igame.image.RootImage;
import com.zalrivio.android.igame.types.Font;
import com.zalrivio.android.igame.types.FontKey;
import com.zalrivio.android.igame.types.Rect;
import com.zalrivio.android.igame.types.Size;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

public class Characters {
	private static final int TEXTURE_SIZE = 1024; 
	
	private Map<FontKey, Rect> dictionary;
	public Image image;
	/**
	 * Packing cursor: x and y mark where the next glyph goes, and h is the tallest glyph in the
	 * current row.
	 */
	private int h, x, y;
	private static Characters sharedCharacters;
	
	private Characters() {
		dictionary = new HashMap<FontKey, Rect>(2048);
	}
	
	public static Characters sharedCharacters() {
		if (sharedCharacters == null) {
			sharedCharacters = new Characters();
		}
		
		return sharedCharacters;
	}
	
	public void activate() {
		if (image == null) {
			dictionary.clear();
			x = y = h = 0;
			image = new RootImage(5, TEXTURE_SIZE, TEXTURE_SIZE);
		}
	}

	public void deactivate() {
		dictionary.clear();
		image = null;
		
	}
	
	public Rect frame(char ch, Font font) {
		FontKey k = font.key(ch);
		Rect ret = dictionary.get(k);
		
		if (ret == null) {
			GLSupport.glBindTexture(GLSupport.GL_TEXTURE_2D, image.texture());
			
			final String str = Character.toString(ch);
			final TextPaint paint = font.getTextPaint();
			
			final Paint.FontMetrics fm = paint.getFontMetrics();
			Size s = Size.make(paint.measureText(str), fm.bottom-fm.top);
			int w = (int)Math.ceil(s.width);
			int h = (int)Math.ceil(s.height);
			// A glyph measuring zero in either dimension returns null and is not cached, so it is
			// measured again on every call.
			if(w==0 || h==0) return null;
			
			// With x at 1020 and a 12-pixel glyph, 1032 exceeds 1024, so the glyph starts a new
			// row below the tallest glyph so far.
			if (x+w > TEXTURE_SIZE) {
				y += this.h;
				x = 0;
				this.h = 0;
			} 
			
			// After this reset, new glyphs overwrite old pixels, so rectangles returned earlier no
			// longer match the texture.
			if (y+h > TEXTURE_SIZE) {
				x = y = this.h = 0;
				dictionary.clear();
			}
			
			// We have the character with its width/height
			final Bitmap internalBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ALPHA_8);
			
			final ByteBuffer internalIntBuffer = ByteBuffer.allocate(w*h);
			final ByteBuffer internalShortBuffer = ByteBuffer.allocate(w*h*2);
			
			final Canvas canvas = new Canvas(internalBitmap);
			internalBitmap.eraseColor(0);
			
			// Drawing at -ascent puts the top of the font's ascent at row 0 of the bitmap.
			canvas.drawText(str,0,-fm.ascent,paint);
			
	        internalIntBuffer.position(0);
	        internalBitmap.copyPixelsToBuffer(internalIntBuffer);
			
	        // Expand each alpha byte into a luminance/alpha pair
			int i;
			for(i=w*h-1;i>=0;i--) {
				int alpha = (int)(internalIntBuffer.get(i)) & 0x000000FF;
				internalShortBuffer.put((i<<1),(byte)alpha);
				internalShortBuffer.put((i<<1)|1,(byte)alpha);
			}
			
			internalShortBuffer.position(0);
			
			GLSupport.glTexSubImage2D(GLSupport.GL_TEXTURE_2D, 0, x, y, w, h, GLSupport.GL_LUMINANCE_ALPHA, GLSupport.GL_UNSIGNED_BYTE, internalShortBuffer);
			ret = new Rect().init(x, y, w, h);
			
			dictionary.put(k, ret);
			if (this.h < h) this.h = h;			
			x += w;
		}
		
		return ret;
	}
}
