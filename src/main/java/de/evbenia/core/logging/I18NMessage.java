package de.evbenia.core.logging;

/**
 * A localizable message together with the arguments of its text.
 */
public class I18NMessage implements II18nMsg
{
	public final II18nMsg msg;
	public final Object[] args;

	public I18NMessage(II18nMsg msg, Object[] args) {
		this.msg = msg;
		this.args = args;
	}

	@Override
	public String getKey() {
		return msg.getKey();
	}
}
