package de.evbenia.core.notification;

/**
 * Listens to one event type; listeners with a lower priority number are called first.
 */
public abstract class Listener
{
	public final Object owner;
	public final EventType type;
	public final int priority;

	public Listener(Object owner, EventType type, int priority) {
		this.owner = owner;
		this.type = type;
		this.priority = priority;
	}

	public abstract void handleEvent(Notifier.Notification event);
}
