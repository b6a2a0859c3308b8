/*
 * Walks the cause chain of a throwable, skipping the throwable itself. It looks for a cause whose
 * toString contains the given text or whose class is exactly the given class. The walk stops at a
 * null cause or a self-referencing cause.
 */
package com.ixvano.android.ocsplib;

class ExceptionUtil {
	public static boolean containsCause(Throwable ex, String name) {
		Throwable cause = ex;
		while (true) {
			Throwable next = cause.getCause(); // getCauseで取得を行う

			if (next == null || cause == next) {
				return false;
			}

			if (next.toString().contains(name)) {
				// Causeに<name>文字列を含むものがないかチェック
				return true;
			}

			cause = next;
		}
	}

	public static boolean containsCause(Throwable ex, Class<?> klass) {
		Throwable cause = ex;
		try {
			while (true) {
				Throwable next = cause.getCause();

				if (next == null || cause == next) {
					return false;
				}

				// Subclasses of klass do not match.
				if (next.getClass() == klass) {
					return true;
				}

				cause = next;
			}
		} catch (ExceptionUtilException e) {
			
			return false;
			
		}
	}
}
