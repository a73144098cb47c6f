package de.evbenia.core.logging;

/**
 * A message for the caller, handed on by {@link Logger#logMessage(Message)}.
 * A listener answers a confirm message by setting {@link #answer}.
 */
public class Message
{
	public final II18nMsg msg;
	public boolean answer = true;   // yes unless a listener says no

	private Message(II18nMsg msg) {
		this.msg = msg;
	}

	public static Message createConfirmMessage(II18nMsg msg) {
		return new Message(msg);
	}
}
