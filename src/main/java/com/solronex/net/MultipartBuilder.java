/*
 * Streams an HTTP multipart/form-data body straight into an HttpURLConnection. Call
 * startMultipartMessage first: it picks the boundary, sets the Content-Type header, connects and
 * opens mStream. Then each writePart variant writes one part (delimiter, headers, blank line,
 * body, CRLF) through openEntity and closeEntity, and closeMultipartMessage writes the final
 * delimiter. With a ProgressListener, the connection's output stream is wrapped in
 * CountingOutputStream together with that listener.
 */
package com.solronex.net;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Random;

public class MultipartBuilder
{

	/**
	 * Alphabet for boundary characters: 64 symbols, all plain ASCII, so writeBytes sends them
	 * unchanged.
	 */
	private static final char[] MULTIPART_CHARS = "-_1234567890abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ"
			.toCharArray();
	private static final String twoHyphens = "--";
	private static final String lineEnd = "\r\n";
	ByteArrayOutputStream bos = new ByteArrayOutputStream();

	private File mTempFile;

	private DataOutputStream mStream;

	private String boundary;

	private HttpURLConnection mConnection;

	private byte[] data;

	private boolean mUseFileCache = false;

	private ProgressListener mListener;

	/**
	 * Stores the connection only; nothing is configured or sent until startMultipartMessage.
	 */
	public MultipartBuilder(HttpURLConnection aConnection) throws IOException
	{
		mConnection = aConnection;
	}

	public MultipartBuilder(HttpURLConnection aConnection, ProgressListener aListener)
			throws IOException
	{
		mConnection = aConnection;
		mListener = aListener;
	}

	/**
	 * Writes the "--boundary" CRLF line that opens every part. mStream and boundary are set only
	 * by startMultipartMessage, so that call must come first.
	 */
	private void openEntity() throws IOException
	{
		mStream.writeBytes(twoHyphens);
		mStream.writeBytes(boundary);
		mStream.writeBytes(lineEnd);
	}

	/**
	 * Writes "--boundary--" CRLF, the final delimiter; call it once, after the last part.
	 */
	public void closeMultipartMessage() throws IOException
	{
		mStream.writeBytes(twoHyphens);
		mStream.writeBytes(boundary);
		mStream.writeBytes(twoHyphens);
		mStream.writeBytes(lineEnd);
	}

	protected String generateBoundary()
	{
		StringBuilder buffer = new StringBuilder();
		Random rand = new Random();
		// nextInt(11) yields 0 to 10, so for example 7 gives a 37-character boundary.
		int count = rand.nextInt(11) + 30; // a random size from 30 to 40
		for (int i = 0; i < count; i++)
		{
			buffer.append(MULTIPART_CHARS[rand.nextInt(MULTIPART_CHARS.length)]);
		}
		return buffer.toString();
	}

	public void logStream()
	{
		Log.d("Twitter", bos.toString());
	}

	public void startMultipartMessage() throws IOException
	{
		// Generated once per message, because the header and every part delimiter must carry the
		// same value.
		boundary = generateBoundary();
		mConnection.setRequestProperty("Content-Type", "multipart/form-data" + "; boundary="
				+ boundary);
		// Request properties can only be set before connecting, so the Content-Type line has to
		// stay above connect.
		mConnection.connect();
		if (mListener != null)
		{
			mStream = new DataOutputStream(new CountingOutputStream(mConnection.getOutputStream(),
					mListener));
		}
		else
		{
			mStream = new DataOutputStream(mConnection.getOutputStream());
		}
	}

	public void writePart(File aFile, String aContentType, String aPartName) throws IOException
	{
		// Passes a null file name, so the part's filename falls back to aFile.getName().
		writePart(aFile, aContentType, aPartName, null);
	}

	public void writePartAsFile(byte[] bytes, String aContentType, String aPartName,
			String aFileName) throws IOException
	{
		openEntity();
		mStream.writeBytes("Content-Type: " + aContentType + lineEnd);
		mStream.writeBytes("Content-Disposition: form-data; name=\"" + aPartName + "\"; filename=\""
				+ aFileName + "\"" + lineEnd);
		mStream.writeBytes(lineEnd);
		mStream.write(bytes);
		closeEntity();
	}

	public void writePart(File aFile, String aContentType, String aPartName, String aFileName)
			throws IOException
	{
		openEntity();
		mStream.writeBytes("Content-Type: " + aContentType + lineEnd);
		StringBuilder beginfile = new StringBuilder("Content-Disposition: form-data; name="
				+ aPartName);
		beginfile.append("; filename=");
		if (aFileName != null)
		{
			beginfile.append(aFileName);
		}
		else
		{
			beginfile.append(aFile.getName());
		}
		beginfile.append(lineEnd);

		mStream.writeBytes(beginfile.toString());
		mStream.writeBytes(lineEnd);

		// Copies the file in 2 KB chunks; the finally block closes the input even if writing to
		// the connection fails.
		FileInputStream in = new FileInputStream(aFile);
		byte[] buffer = new byte[1024 * 2];

		int read;

		try
		{
			while ((read = in.read(buffer)) != -1)
			{
				mStream.write(buffer, 0, read);
			}
		}
		finally
		{
			in.close();
		}

		closeEntity();
	}

	/**
	 * Parts written here carry no filename, and their type is always application/octet-stream.
	 */
	public void writePart(byte[] fileData, String aPartName) throws IOException
	{
		openEntity();

		mStream.writeBytes("Content-Type: " + "application/octet-stream" + lineEnd);

		mStream.writeBytes("Content-Disposition: form-data; name=\"" + aPartName + "\"" + lineEnd);
		mStream.writeBytes(lineEnd);

		mStream.write(fileData);

		closeEntity();

	}

	public void writePart(String value, String aPartName) throws IOException
	{
		openEntity();
		mStream.writeBytes("Content-Disposition: form-data; name=\"" + aPartName + "\"" + lineEnd);
		mStream.writeBytes("Content-Type: text/plain" + lineEnd);
		mStream.writeBytes(lineEnd);
		// getBytes() encodes with the platform default charset.
		mStream.write(value.getBytes());
		closeEntity();
	}

	/**
	 * The CRLF ends the part body, so the next delimiter starts on its own line.
	 */
	private void closeEntity() throws IOException
	{
		mStream.writeBytes(lineEnd);
	}

}
