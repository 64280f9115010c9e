/*
 * Stand-in for the native library libgl2jni, which the repository does not hold, under Robolectric.
 * The library is not loaded. A texture upload hands out a texture name and the power-of-two size
 * that GL ES 1.x would allocate, with the image at its origin; a queue commit draws nothing.
 */
package com.zalrivio.android.stubs.shadows;

import android.graphics.Bitmap;

import com.zalrivio.android.igame.graphics.GL2JNI;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = GL2JNI.class, isInAndroidSdk = false)
public class ShadowGL2JNI {
	private static int texture;
	private static int textureWidth;
	private static int textureHeight;

	@Implementation
	protected static void __staticInitializer__() {
	}

	/**
	 * format is an Image.FORMAT_* code, whatever the parameter is called.
	 */
	@Implementation
	protected static int bitmapToTexture(Bitmap bitmap, int format) {
		return upload(bitmap.getWidth(), bitmap.getHeight());
	}

	/**
	 * RootImage passes the Image.FORMAT_* code as border; null pixels leave the texture empty.
	 */
	@Implementation
	protected static int pixelsToTexture(byte[] pixels, int format, int width, int height, int border) {
		return upload(width, height);
	}

	private static int upload(int width, int height) {
		texture = StandInGL.genName();
		textureWidth = powerOfTwo(width);
		textureHeight = powerOfTwo(height);
		return 0;
	}

	private static int powerOfTwo(int size) {
		int p = 1;
		while (p < size)
			p <<= 1;
		return p;
	}

	@Implementation
	protected static int texture() {
		return texture;
	}

	@Implementation
	protected static int textureWidth() {
		return textureWidth;
	}

	@Implementation
	protected static int textureHeight() {
		return textureHeight;
	}

	@Implementation
	protected static void commitQueue(float[] uv, float[] vt, byte[] cr, short[] idx, int icount, int drawingMode,
			int blendMode, float thickness, boolean anti, int texture, boolean mipmap) {
	}
}
