/*
 * Static pass-through to android.util.Log. Each call takes the caller's tag, except
 * printStackTrace and printMemoryInfo, which use their own tag.
 */
package com.solronex.helper;

import android.os.Debug;
import android.util.Log;

/**
 * Logging facade of the library; every call goes to android.util.Log with the given tag.
 */
public class UCLogger {

	private static final String TAG = "UCLogger";

	public static void d(String tag, String msg) {
		// String.valueOf turns a null message into the text "null" before it reaches Log.
		Log.d(tag, String.valueOf(msg));
	}

	public static void i(String tag, String msg) {
		Log.i(tag, String.valueOf(msg));
	}

	public static void w(String tag, String msg) {
		Log.w(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg, Throwable tr) {
		Log.e(tag, String.valueOf(msg), tr);
	}

	/**
	 * Logs the throwable with its full stack trace under the logger's own tag.
	 */
	public static void printStackTrace(Throwable tr) {
		// The throwable's toString becomes the message, and Log appends the stack trace.
		Log.e(TAG, String.valueOf(tr), tr);
	}

	/**
	 * Logs the Java heap (used, free, total, max) and the native heap, in kilobytes.
	 */
	public static void printMemoryInfo() {
		Runtime runtime = Runtime.getRuntime();
		long total = runtime.totalMemory();
		long free = runtime.freeMemory();
		// Used is total minus free. For example, total 8192 KB with 2048 KB free logs as used 6144
		// KB. Max is the heap limit the runtime may grow to.
		Log.i(TAG, "Java heap: used " + (total - free) / 1024 + " KB, free " + free / 1024
				+ " KB, total " + total / 1024 + " KB, max " + runtime.maxMemory() / 1024 + " KB");
		Log.i(TAG, "Native heap: allocated " + Debug.getNativeHeapAllocatedSize() / 1024 + " KB, free "
				+ Debug.getNativeHeapFreeSize() / 1024 + " KB, size " + Debug.getNativeHeapSize() / 1024 + " KB");
	}
}
