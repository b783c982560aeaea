/*
 * Wraps android.util.Base64. Encoding uses NO_WRAP and gives one unbroken line. Decoding uses
 * DEFAULT. String input is taken as UTF-8 bytes.
 */
package com.solronex.helper.util;

import java.nio.charset.Charset;

/**
 * Standard Base64 (RFC 2045 alphabet, with padding, no line breaks) over android.util.Base64.
 */
public class Base64 {

	/**
	 * Looked up once and shared by every call to encode(String).
	 */
	private static final Charset UTF8 = Charset.forName("UTF-8");

	public static String encode(byte[] data) {
		// NO_WRAP leaves out the line breaks that DEFAULT would put into long output.
		return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
	}

	/**
	 * Encodes the UTF-8 bytes of the text.
	 */
	public static String encode(String text) {
		// Always UTF-8, whatever the platform default is, so the same text encodes the same on
		// every device.
		return encode(text.getBytes(UTF8));
	}

	/**
	 * Decodes Base64 text; line breaks and other whitespace are skipped.
	 *
	 * @throws IllegalArgumentException if the text is not valid Base64
	 */
	public static byte[] decode(String encoded) {
		return android.util.Base64.decode(encoded, android.util.Base64.DEFAULT);
	}
}
