/*
 * Stand-in for the GPU: an OpenGL ES 1.x context for the JVM host (Robolectric), which has no GPU.
 * Every call succeeds and draws nothing; glGen* hand out fresh names, glGetError reports no error
 * and the extension string names GL_OES_framebuffer_object, which the engine requires.
 */
package com.zalrivio.android.stubs.shadows;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11ExtensionPack;

public class StandInGL {
	private static final AtomicInteger names = new AtomicInteger();

	/**
	 * Texture and framebuffer names, unique and never 0.
	 */
	static int genName() {
		return names.incrementAndGet();
	}

	/**
	 * A new GL object for each new context, as on a device.
	 */
	static GL10 create() {
		return (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(),
				new Class<?>[] {GL10.class, GL11.class, GL11ExtensionPack.class}, new InvocationHandler() {
			public Object invoke(Object gl, Method method, Object[] args) {
				String name = method.getName();
				if (name.equals("equals"))
					return gl == args[0];
				if (name.equals("hashCode"))
					return System.identityHashCode(gl);
				if (name.equals("toString"))
					return "StandInGL@" + Integer.toHexString(System.identityHashCode(gl));
				if (name.equals("glGetString"))
					return (Integer) args[0] == GL10.GL_EXTENSIONS ? "GL_OES_framebuffer_object" : "";
				if ((name.equals("glGenTextures") || name.equals("glGenFramebuffersOES")) && args[1] instanceof int[]) {
					int[] out = (int[]) args[1];
					for (int i = 0; i < (Integer) args[0]; i++)
						out[(Integer) args[2] + i] = genName();
					return null;
				}
				Class<?> type = method.getReturnType();
				if (type == int.class)
					return 0;
				if (type == boolean.class)
					return false;
				return null;
			}
		});
	}
}
