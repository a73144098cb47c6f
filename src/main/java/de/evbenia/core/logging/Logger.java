package de.evbenia.core.logging;

import de.evbenia.core.notification.EventType;
import de.evbenia.core.notification.Notifier;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Logs through commons-logging and hands messages for the caller on to the listeners of {@link #MESSAGE}.
 */
public class Logger
{
	/** Notification data is the {@link Message}; a listener may set its answer. */
	public static final EventType MESSAGE = new EventType();

	private static final Log log = LogFactory.getLog(Logger.class);

	public static void logInternalError(Object source, String text, Throwable t) {
		LogFactory.getLog(source.getClass()).error(text, t);
	}

	/**
	 * @return the caller's answer to a confirm message, yes when nobody listens
	 */
	public static boolean logMessage(Message message) {
		log.info(I18NMessages.getMessage(message.msg, null));
		Notifier.notify(MESSAGE, message);
		return message.answer;
	}
}
