/*
 * Escapes and unescapes the five predefined XML character entities by plain string replacement.
 */
package de.evbenia.core.xml;

/**
 * Converts between text and its XML form with character entities.
 */
public class XMLEncrypter
{
	private static final String[] CHARS = { "&", "<", ">", "\"", "'" };
	private static final String[] ENTITIES = { "&amp;", "&lt;", "&gt;", "&quot;", "&apos;" };

	public static String escape(String text) {
		// The ampersand goes first, so the '&' of the entities inserted later is not escaped a
		// second time.
		for (int i = 0; i < CHARS.length; i++) {
			text = text.replace(CHARS[i], ENTITIES[i]);
		}
		return text;
	}

	public static String unEscape(String text) {
		// The reverse order undoes '&amp;' last, so "&amp;lt;" comes back as "&lt;" and not as
		// "<".
		for (int i = CHARS.length - 1; i >= 0; i--) {
			text = text.replace(ENTITIES[i], CHARS[i]);
		}
		return text;
	}
}
