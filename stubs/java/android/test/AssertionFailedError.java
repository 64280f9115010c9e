/*
 * Stand-in for android.test.AssertionFailedError, which the android-all jar does not hold (the one
 * served on Maven Central is a compile-only stub that throws at run time). The data readers throw
 * it when a bundled file is missing or broken.
 */
package android.test;

public class AssertionFailedError extends Error {
	public AssertionFailedError() {
	}

	public AssertionFailedError(String errorMessage) {
		super(errorMessage);
	}
}
