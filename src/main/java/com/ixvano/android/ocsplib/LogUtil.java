/*
 * Builds thread-prefixed log text, but every level method has an empty body, so messages passed to
 * them are discarded.
 */
package com.ixvano.android.ocsplib;

class LogUtil {

	private static final String TAG = "OcspLib";

	private static final boolean IS_LOGGED = false;

	public LogUtil() {
	}

	public static String getThreadName() {

		try {
			Thread thread;
			// For a thread named main the prefix is "[main]:".
			return (thread = Thread.currentThread()) != null ? ("[" + thread.getName() + "]:") : "";
		} catch (RuntimeException e) {
			return null;
		}
	}

	public static String getLogMessage(String message) {

		try {
			return getThreadName() + message;
		} catch (RuntimeException e) {
			return null;
		}
	}

	public static void v(String message) {
	}

	public static void d(String message) {
	}

	public static void i(String message) {
	}

	public static void w(String message) {
	}

	public static void e(String message) {
	}
}
