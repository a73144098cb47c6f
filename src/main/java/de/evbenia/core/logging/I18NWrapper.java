package de.evbenia.core.logging;

/**
 * A message that is no key but the text itself, e.g. a server's reason text.
 */
public class I18NWrapper implements II18nMsg
{
	private final String text;

	public I18NWrapper(String text) {
		this.text = text;
	}

	@Override
	public String getKey() {
		return text;
	}
}
