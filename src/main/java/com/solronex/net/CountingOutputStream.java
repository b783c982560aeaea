/*
 * Wraps an OutputStream, forwards each write unchanged, and after it tells the ProgressListener
 * the total bytes written so far.
 */
package com.solronex.net;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Passes every byte on to the wrapped stream and reports the running count of written bytes to
 * a ProgressListener, for upload progress of MultipartBuilder.
 */
public class CountingOutputStream extends FilterOutputStream
{

	private final ProgressListener mListener;

	private long mTransferred;

	public CountingOutputStream(final OutputStream out, final ProgressListener listener)
	{
		super(out);
		mListener = listener;
		// The count starts at 0 for each stream. A new stream must be made for each upload.
		mTransferred = 0;
	}

	/**
	 * Reports the total so far, not the chunk size: two writes of 100 bytes report 100 then 200.
	 */
	@Override
	public void write(byte[] b, int off, int len) throws IOException
	{
		// The listener is called only after the write to the wrapped stream succeeds. A write that
		// throws is not counted.
		out.write(b, off, len);
		mTransferred += len;
		// Overriding the array write stops FilterOutputStream from passing each byte on one by
		// one, which would call the listener once per byte.
		mListener.transferred(mTransferred);
	}

	@Override
	public void write(int b) throws IOException
	{
		// Single-byte writes raise the count by one.
		out.write(b);
		mTransferred++;
		mListener.transferred(mTransferred);
	}
}
