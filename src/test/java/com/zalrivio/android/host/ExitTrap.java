package com.zalrivio.android.host;

import java.security.Permission;

/**
 * Turns the program's own System.exit into a SecurityException("exit N"), so the host and the tests
 * live on where a device would end the process. Host loads it through the system class loader, outside
 * Robolectric's sandbox, so that the checks it makes are not instrumented themselves.
 */
public class ExitTrap extends SecurityException {
	public final int status;

	public ExitTrap(int status) {
		super("exit " + status);
		this.status = status;
	}

	public static class Manager extends SecurityManager {
		@Override
		public void checkPermission(Permission perm) {
		}

		@Override
		public void checkExit(int status) {
			for (StackTraceElement e : Thread.currentThread().getStackTrace()) {
				String name = e.getClassName();
				if (name.startsWith("com.zalrivio.android.client") || name.startsWith("com.zalrivio.android.igame")) throw new ExitTrap(status);
			}
		}
	}
}
