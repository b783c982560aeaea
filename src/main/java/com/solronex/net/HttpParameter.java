/*
 * A request parameter that holds either a text value or a file, never both. containsFile() lets a
 * caller pick a multipart body when any file is present. compareTo orders parameters by name and
 * then by value, for building a sorted parameter list.
 */
package com.solronex.net;

import java.io.File;

/**
 * One request parameter: a name with a text value, or a name with a file to upload.
 * Parameters sort by name, then by value, as OAuth signing requires.
 */
public class HttpParameter implements Comparable<HttpParameter> {

	private final String name;
	private final String value;
	private final File file;

	public HttpParameter(String name, String value) {
		this.name = name;
		this.value = value;
		this.file = null;
	}

	public HttpParameter(String name, long value) {
		// Numbers are stored as their decimal text, so 42 becomes "42" and compares as text.
		this(name, String.valueOf(value));
	}

	public HttpParameter(String name, File file) {
		this.name = name;
		// A file parameter has a null value. compareTo treats that null as "".
		this.value = null;
		this.file = file;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public boolean isFile() {
		return file != null;
	}

	/**
	 * True if any of the parameters is a file; null entries and a null array count as none.
	 */
	public static boolean containsFile(HttpParameter[] params) {
		if (params == null) {
			return false;
		}
		for (HttpParameter param : params) {
			// Null entries are skipped, so a sparse array does not throw.
			if (param != null && param.isFile()) {
				return true;
			}
		}
		return false;
	}

	public int compareTo(HttpParameter other) {
		int compared = name.compareTo(other.name);
		if (compared == 0) {
			// With equal names, a null value compares as "". For example, ("a", file) sorts before
			// ("a", "2").
			String v1 = value == null ? "" : value;
			String v2 = other.value == null ? "" : other.value;
			compared = v1.compareTo(v2);
		}
		return compared;
	}
}
