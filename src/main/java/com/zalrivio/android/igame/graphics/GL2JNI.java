/*
 * Binds Java to native OpenGL helpers in the gl2jni library. Each method is a static native call,
 * and most mirror a GL entry point but take Java arrays. commitQueue draws one batch assembled by
 * GraphicsQueue.
 */
package com.zalrivio.android.igame.graphics;

import android.graphics.Bitmap;

public class GL2JNI {
	static {
		// Runs once when the class is initialised; if the library cannot be loaded, this throws
		// UnsatisfiedLinkError.
		System.loadLibrary("gl2jni");
	}

	public static native int bitmapToTexture(Bitmap bitmap, int mipmap);
	
	/**
	 * GraphicsQueue passes positions (3 floats per vertex) as uv, texture coordinates (2) as vt,
	 * colours (4 bytes) as cr and icount 16-bit indices, plus the batch's draw state.
	 */
	public static native void commitQueue(float[] uv, float[] vt, byte[] cr,
			short[] idx, int icount, int drawingMode, int blendMode,
			float thickness, boolean anti, int texture, boolean mipmap);
	
	public static native void compressedTexImage2D(int target, int level,
			int internalformat, int width, int height, int border,
			int imageSize, byte[] data, int offset);

	public static native void drawElements(int mode, int count, int[] indices,
			int offset);

	public static native int pixelsToTexture(byte[] pixels, int format,
			int width, int height, int border);

	public static native void texCoordPointer(int size, int type, float[] texs,
			int stride);

	public static native void texEnvfv(int target, int pname, float[] params,
			int offset);

	public static native void texImage2D(int target, int level,
			int internalformat, int width, int height, int border, int format,
			int type, byte[] pixels, int offset);

	public static native void texSubImage2D(int target, int level, int xoffset,
			int yoffset, int width, int height, int format, int type,
			byte[] pixels, int offset);

	public static native int texture();

	public static native int textureHeight();

	public static native int textureWidth();

	public static native void vertexPointer(int size, int type,
			float[] vertices, int stride);
	
	public static native void colorPointer(int size, int type,
			float[] colors, int stride);
}
