package com.dralaria.android.spaceagency;

/**
 * STAND-IN: the Java side of the native game's stand-in (stubs/native/app.c). The start runner
 * and the tests play the game's buttons through it, as callbacks that GLRenderer takes from the
 * native queue one a frame, and read the calls that the native side was given.
 */
public final class NativeGame {

	/**
	 * Queues one callback: code is one of GLRenderer's APP_CALL_BACK_QUEUE_* values.
	 */
	public static native void queueCallback(int code, int payload);

	/**
	 * Every native call so far, one line each, in order.
	 */
	public static native String callLog();

	/**
	 * Empties the call log, the callback queue and the product list.
	 */
	public static native void reset();

	static {
		System.loadLibrary("app");
	}
}
