package com.allalin.androidreader.extra;

import android.util.Log;

/**
 * Logging for the reader, over android.util.Log. The tag is the simple name of the class that logs.
 */
public class TMLog {

	/**
	 * Debug trace of a method entry.
	 */
	public static void ed(Class<?> c, String method) {
		Log.d(tag(c), method);
	}

	public static void d(Class<?> c, String message) {
		Log.d(tag(c), message);
	}

	public static void i(Class<?> c, String message) {
		Log.i(tag(c), message);
	}

	public static void w(Class<?> c, String message) {
		Log.w(tag(c), message);
	}

	public static void e(Class<?> c, String message) {
		Log.e(tag(c), message);
	}

	public static void e(Class<?> c, Throwable t) {
		Log.e(tag(c), String.valueOf(t.getMessage()), t);
	}

	public static void e(Class<?> c, String message, Throwable t) {
		Log.e(tag(c), message, t);
	}

	/**
	 * Nothing is buffered, so there is nothing to write out.
	 */
	public static void flush() {
	}

	// Anonymous classes have an empty simple name, so their full name is used.
	private static String tag(Class<?> c) {
		if (c == null) {
			return "TMLog";
		}
		String name = c.getSimpleName();
		return name.isEmpty() ? c.getName() : name;
	}
}
