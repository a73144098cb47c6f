package de.evbenia.core.utils;

import java.nio.charset.StandardCharsets;

/**
 * String helpers.
 */
public class StringUtil
{
	public static final String CRLF = "\r\n";

	/** null-safe equality */
	public static boolean equal(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	/** UTF-8 bytes of the text */
	public static byte[] toByteArray(String text) {
		return text.getBytes(StandardCharsets.UTF_8);
	}
}
