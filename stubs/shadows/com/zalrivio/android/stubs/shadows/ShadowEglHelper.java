/*
 * Stand-in for the device's EGL (display, config, context and window surface) under Robolectric.
 * EGLContext.getEGL() cannot be shadowed there: Robolectric never loads javax.* classes into its
 * sandbox, so they run unshadowed and their native setup throws UnsatisfiedLinkError, and
 * EGLContext.getGL() cannot even be linked from sandbox code (the sandbox holds its own copy of
 * the GL interface). So this shadows EGLHandler's private EglHelper, the one class that talks to
 * EGL: start makes a context, createSurface makes it current and hands out its GL, swap succeeds.
 */
package com.zalrivio.android.stubs.shadows;

import android.view.SurfaceHolder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.GL10;

@Implements(className = "com.zalrivio.android.igame.view.EGLHandler$EglHelper", isInAndroidSdk = false)
public class ShadowEglHelper {
	private GL10 context;

	@Implementation
	protected void start(int[] configSpec) {
		context = StandInGL.create();
	}

	@Implementation
	protected GL createSurface(SurfaceHolder holder) {
		return context;
	}

	@Implementation
	protected boolean swap() {
		return true;
	}

	@Implementation
	protected void finish() {
		context = null;
	}
}
