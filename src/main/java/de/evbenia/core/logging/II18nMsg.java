package de.evbenia.core.logging;

/**
 * A localizable message: its key names the text in the 'messages' bundle beside the key's class.
 */
public interface II18nMsg
{
	String getKey();
}
