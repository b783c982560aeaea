/*
 * Holds the result of one load-more run: the data plus an append-or-replace flag, or the error
 * that ended the load. A consumer checks isSuccess() before it reads result. If the load failed,
 * exception says why. A success that produced no data counts as failed too.
 */
package com.solronex.async;

/**
 * Outcome of a load-more task: either the loaded data (and whether it is to be appended to what
 * is shown) or the error that stopped the load.
 */
public class LoadMoreResult<T> {

	/** The loaded data; null when the load failed. */
	public final T result;

	/** True when result is to be appended to the shown items, false when it replaces them. */
	public final boolean isAppending;

	/** What made the load fail; null on success. */
	public final Throwable exception;

	public LoadMoreResult(T result) {
		// With one argument the result replaces the shown items, because isAppending defaults to
		// false.
		this(result, false);
	}

	public LoadMoreResult(T result, boolean isAppending) {
		this.result = result;
		this.isAppending = isAppending;
		// Success and error are kept apart: this constructor never sets exception, and the
		// Throwable one never sets result.
		this.exception = null;
	}

	public LoadMoreResult(Throwable exception) {
		this.result = null;
		this.isAppending = false;
		this.exception = exception;
	}

	/**
	 * True when the load completed without an error and produced data.
	 */
	public boolean isSuccess() {
		// A run that ends without an error but returns null still counts as failed here.
		return exception == null && result != null;
	}
}
