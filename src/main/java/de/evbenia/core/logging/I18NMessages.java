package de.evbenia.core.logging;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Turns localizable messages into text.
 */
public class I18NMessages
{
	/**
	 * The key's text from the 'messages' bundle in the package of the key's class, formatted with
	 * the arguments; arguments that are messages themselves are turned into their text first.
	 */
	public static String getMessage(II18nMsg msg, Object[] args) {
		String text;
		if (msg instanceof I18NMessage) {
			return getMessage(((I18NMessage) msg).msg, ((I18NMessage) msg).args);
		} else if (msg instanceof I18NWrapper) {
			text = msg.getKey();
		} else {
			text = ResourceBundle.getBundle(msg.getClass().getPackage().getName() + ".messages").getString(msg.getKey());
		}
		if (args == null) {
			return text;
		}
		Object[] values = new Object[args.length];
		for (int i = 0; i < args.length; i++) {
			values[i] = args[i] instanceof II18nMsg ? getMessage((II18nMsg) args[i], null) : args[i];
		}
		return MessageFormat.format(text, values);
	}
}
