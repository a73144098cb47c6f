package de.evbenia.core.utils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Path and file helpers; paths use '/' as separator.
 */
public class FileUtil
{
	private static final String SUSPECT_CHARS = "\\/:*?\"<>|";

	/** backslashes become slashes */
	public static String normalize(String path) {
		return path.replace('\\', '/');
	}

	/** the normalized path with exactly one leading '/' */
	public static String normalizePath(String path) {
		path = normalize(path);
		int i = 0;
		while (i < path.length() && path.charAt(i) == '/') {
			i++;
		}
		return "/" + path.substring(i);
	}

	/** the path up to and with its last '/' */
	public static String getDirectory(String path) {
		return path.substring(0, path.lastIndexOf('/') + 1);
	}

	/** the part after the last '/' */
	public static String lastPathSegment(String path) {
		return path.substring(path.lastIndexOf('/') + 1);
	}

	/**
	 * @return true if the name is usable as a file name: not empty, no separator, wildcard or control character
	 */
	public static boolean checkSuspectChars(String name) {
		if (name.isEmpty()) {
			return false;
		}
		for (char c : name.toCharArray()) {
			if (c < ' ' || SUSPECT_CHARS.indexOf(c) >= 0) {
				return false;
			}
		}
		return true;
	}

	/** reads the stream to its end as UTF-8 text and closes it */
	public static String read(InputStream is) throws IOException {
		try {
			return new String(is.readAllBytes(), StandardCharsets.UTF_8);
		} finally {
			is.close();
		}
	}
}
