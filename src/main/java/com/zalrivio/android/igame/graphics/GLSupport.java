/*
 * Wraps OpenGL ES 1.x calls in static methods that act on the GL10 stored by setGL, so drawing
 * code needs no context reference of its own. Each wrapper copies the field into a local before
 * testing it, so the null check and the call see the same value even if another thread calls setGL
 * meanwhile. Framebuffer and mipmap calls cast that GL to GL11ExtensionPack and glTexEnvi casts it
 * to GL11; a context lacking the interface fails the cast with ClassCastException. The methods
 * ending in 1 create or delete a single name through a one-element array. glVertexPointer copies
 * floats into a reused direct buffer that GL then reads at glDrawArrays.
 */
package com.zalrivio.android.igame.graphics;

import android.opengl.GLU;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11ExtensionPack;

/**
 * Holds the GL of the current context and makes OpenGL ES 1.x calls on it. Every call does
 * nothing, or returns 0, while there is no context. The field is volatile because finalizers
 * compare against gl().
 */
public class GLSupport {
	public static final int GL_TEXTURE_2D = GL10.GL_TEXTURE_2D;
	public static final int GL_LUMINANCE_ALPHA = GL10.GL_LUMINANCE_ALPHA;
	public static final int GL_UNSIGNED_BYTE = GL10.GL_UNSIGNED_BYTE;
	public static final int GL_FRAMEBUFFER_OES = GL11ExtensionPack.GL_FRAMEBUFFER_OES;
	public static final int GL_COLOR_ATTACHMENT0_OES = GL11ExtensionPack.GL_COLOR_ATTACHMENT0_OES;

	/**
	 * Read once per call into a local by every wrapper except the two glu helpers, which take
	 * their GL as a parameter.
	 */
	private static volatile GL10 gl;

	/**
	 * GL reads client arrays when it draws, so the last vertex array stays referenced here.
	 */
	private static FloatBuffer vertexBuffer;

	/**
	 * Passing null turns the wrappers that read this field into no-ops until a new GL is set;
	 * gluPerspective and gluLookAt keep working if their caller passes a GL.
	 */
	public static void setGL(GL10 gl) {
		GLSupport.gl = gl;
	}

	public static GL10 gl() {
		return gl;
	}

	/**
	 * Plain substring match on the GL_EXTENSIONS string; false both without a context and when the
	 * driver returns null for the string.
	 */
	public static boolean doesSupportsFrameBufferObject() {
		GL10 gl = GLSupport.gl;
		if (gl == null)
			return false;
		String extensions = gl.glGetString(GL10.GL_EXTENSIONS);
		return extensions != null && extensions.contains("GL_OES_framebuffer_object");
	}

	public static void glViewport(int x, int y, int width, int height) {
		GL10 gl = GLSupport.gl;
		if (gl != null)
			gl.glViewport(x, y, width, height);
	}

	public static void glBindFramebufferOES(int target, int framebuffer) {
		GL10 gl = GLSupport.gl;
		// The cast is unchecked, so the OES methods need a context whose GL implements
		// GL11ExtensionPack.
		if (gl != null)
			((GL11ExtensionPack)gl).glBindFramebufferOES(target, framebuffer);
	}

	/**
	 * The result is 0 without a context; GL never generates 0 as a framebuffer name, so 0 here
	 * means nothing was created.
	 */
	public static int glGenFramebuffersOES1() {
		GL10 gl = GLSupport.gl;
		if (gl == null)
			return 0;
		int[] framebuffers = new int[1];
		((GL11ExtensionPack)gl).glGenFramebuffersOES(1, framebuffers, 0);
		return framebuffers[0];
	}

	/**
	 * The one name is put into a fresh array because the binding deletes from an array with a
	 * count and an offset.
	 */
	public static void glDeleteFramebuffersOES1(int framebuffer) {
		GL10 gl = GLSupport.gl;
		if (gl != null)
			((GL11ExtensionPack)gl).glDeleteFramebuffersOES(1, new int[] {framebuffer}, 0);
	}

	public static void glFramebufferTexture2DOES(int target, int attachment, int textarget, int texture, int level) {
		GL10 gl = GLSupport.gl;
		if (gl != null)
			((GL11ExtensionPack)gl).glFramebufferTexture2DOES(target, attachment, textarget, texture, level);
	}

	public static void glGenerateMipmapOES(int target) {
		GL10 gl = GLSupport.gl;
		if (gl != null)
			((GL11ExtensionPack)gl).glGenerateMipmapOES(target);
	}

	public static int glGenTextures1() {
		GL10 gl = GLSupport.gl;
		if (gl == null)
			return 0;
		int[] textures = new int[1];
		gl.glGenTextures(1, textures, 0);
		return textures[0];
	}

	public static void glDeleteTextures1(int texture) {
		GL10 gl = GLSupport.gl;
		if (gl != null)
			gl.glDeleteTextures(1, new int[] {texture}, 0);
	}

	public static void glBindTexture(int target, int texture) {
		GL10 gl = GLSupport.gl;
		if (gl != null)
			gl.glBindTexture(target, texture);
	}

	public static void glTexParameterx(int target, int pname, int param) {
		GL10 gl = GLSupport.gl;
		if (gl != null)
			gl.glTexParameterx(target, pname, param);
	}

	/**
	 * Only imageSize bytes starting at offset are wrapped and handed to GL; ByteBuffer.wrap throws
	 * IndexOutOfBoundsException when data is shorter than offset + imageSize.
	 */
	public static void glCompressedTexImage2D(int target, int level, int internalformat, int width, int height,
			int border, int imageSize, byte[] data, int offset) {
		GL10 gl = GLSupport.gl;
		if (gl != null)
			gl.glCompressedTexImage2D(target, level, internalformat, width, height, border, imageSize,
					ByteBuffer.wrap(data, offset, imageSize));
	}

	public static void glTexSubImage2D(int target, int level, int xoffset, int yoffset, int width, int height,
			int format, int type, Buffer pixels) {
		GL10 gl = GLSupport.gl;
		if (gl != null)
			gl.glTexSubImage2D(target, level, xoffset, yoffset, width, height, format, type, pixels);
	}

	public static void glCopyTexSubImage2D(int target, int level, int xoffset, int yoffset, int x, int y, int width,
			int height) {
		GL10 gl = GLSupport.gl;
		if (gl != null)
			gl.glCopyTexSubImage2D(target, level, xoffset, yoffset, x, y, width, height);
	}

	/**
	 * 0 is GL_NO_ERROR, so without a context this reports no error.
	 */
	public static int glGetError() {
		GL10 gl = GLSupport.gl;
		return gl != null ? gl.glGetError() : 0;
	}

	public static void glEnable(int cap) {
		GL10 gl = GLSupport.gl;
		if (gl != null)
			gl.glEnable(cap);
	}

	public static void glDisable(int cap) {
		GL10 gl = GLSupport.gl;
		if (gl != null)
			gl.glDisable(cap);
	}

	public static void glEnableClientState(int array) {
		GL10 gl = GLSupport.gl;
		if (gl != null)
			gl.glEnableClientState(array);
	}

	public static void glHint(int target, int mode) {
		GL10 gl = GLSupport.gl;
		if (gl != null)
			gl.glHint(target, mode);
	}

	public static void glMatrixMode(int mode) {
		GL10 gl = GLSupport.gl;
		if (gl != null)
			gl.glMatrixMode(mode);
	}

	public static void glLoadIdentity() {
		GL10 gl = GLSupport.gl;
		if (gl != null)
			gl.glLoadIdentity();
	}

	public static void glOrthof(float left, float right, float bottom, float top, float zNear, float zFar) {
		GL10 gl = GLSupport.gl;
		if (gl != null)
			gl.glOrthof(left, right, bottom, top, zNear, zFar);
	}

	/**
	 * Uses the gl argument, not the stored field, so it runs whenever the caller passes a non-null
	 * GL.
	 */
	public static void gluPerspective(GL10 gl, float fovy, float aspect, float zNear, float zFar) {
		if (gl != null)
			GLU.gluPerspective(gl, fovy, aspect, zNear, zFar);
	}

	public static void gluLookAt(GL10 gl, float eyeX, float eyeY, float eyeZ, float centerX, float centerY,
			float centerZ, float upX, float upY, float upZ) {
		if (gl != null)
			GLU.gluLookAt(gl, eyeX, eyeY, eyeZ, centerX, centerY, centerZ, upX, upY, upZ);
	}

	/**
	 * Same unchecked cast pattern as the OES methods, here to GL11.
	 */
	public static void glTexEnvi(int target, int pname, int param) {
		GL10 gl = GLSupport.gl;
		if (gl != null)
			((GL11)gl).glTexEnvi(target, pname, param);
	}

	public static void glStencilFunc(int func, int ref, int mask) {
		GL10 gl = GLSupport.gl;
		if (gl != null)
			gl.glStencilFunc(func, ref, mask);
	}

	public static void glStencilOp(int fail, int zfail, int zpass) {
		GL10 gl = GLSupport.gl;
		if (gl != null)
			gl.glStencilOp(fail, zfail, zpass);
	}

	public static void glColorMask(boolean red, boolean green, boolean blue, boolean alpha) {
		GL10 gl = GLSupport.gl;
		if (gl != null)
			gl.glColorMask(red, green, blue, alpha);
	}

	public static void glAlphaFunc(int func, float ref) {
		GL10 gl = GLSupport.gl;
		if (gl != null)
			gl.glAlphaFunc(func, ref);
	}

	public static void glClearStencil(int s) {
		GL10 gl = GLSupport.gl;
		if (gl != null)
			gl.glClearStencil(s);
	}

	public static void glClearColor(float red, float green, float blue, float alpha) {
		GL10 gl = GLSupport.gl;
		if (gl != null)
			gl.glClearColor(red, green, blue, alpha);
	}

	public static void glClear(int mask) {
		GL10 gl = GLSupport.gl;
		if (gl != null)
			gl.glClear(mask);
	}

	/**
	 * The caller passes 0 as type; the vertices always go to GL as GL_FLOAT, tightly packed.
	 */
	public static void glVertexPointer(int size, int type, float[] vertices, int stride) {
		GL10 gl = GLSupport.gl;
		if (gl == null)
			return;
		// The buffer only grows: a shorter array reuses the larger one. Direct and in native byte
		// order because GL reads it outside the Java heap; for example 12 floats need a 48-byte
		// buffer. A null array throws NullPointerException here.
		if (vertexBuffer == null || vertexBuffer.capacity() < vertices.length)
			vertexBuffer = ByteBuffer.allocateDirect(vertices.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		// clear resets position to 0 and limit to capacity, so a limit left by an earlier, shorter
		// flip cannot make put overflow.
		vertexBuffer.clear();
		// flip sets the limit to vertices.length and the position back to 0, so GL reads from the
		// first float.
		vertexBuffer.put(vertices).flip();
		// The stride argument is not used; 0 tells GL the floats are packed.
		gl.glVertexPointer(size, GL10.GL_FLOAT, 0, vertexBuffer);
	}

	public static void glDrawArrays(int mode, int first, int count) {
		GL10 gl = GLSupport.gl;
		if (gl != null)
			gl.glDrawArrays(mode, first, count);
	}

}
