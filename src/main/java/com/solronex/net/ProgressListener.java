/*
 * Callback through which upload progress is reported while a multipart body is written.
 */
package com.solronex.net;

public interface ProgressListener
{
	/**
	 * 
	 * @param num
	 *            of bytes
	 */
	public void transferred(long num);
}
