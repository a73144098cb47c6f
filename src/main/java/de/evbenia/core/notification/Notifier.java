/*
 * Keeps the listeners of each event type in one shared static map, sorted by priority as they are
 * added, and calls them in that order on each notification. Registration and the copy of a type's
 * list taken at notification time both lock the class. The listeners themselves run outside the
 * lock, so a listener may add listeners without blocking.
 */
package de.evbenia.core.notification;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Hands events on to their listeners, kept per event type in priority order.
 */
public class Notifier
{
	private static final Map<EventType, List<Listener>> listeners = new HashMap<EventType, List<Listener>>();

	public static class Notification
	{
		public final EventType type;
		public final Object data;

		public Notification(EventType type, Object data) {
			this.type = type;
			this.data = data;
		}
	}

	public static synchronized void addListener(Listener listener) {
		List<Listener> list = listeners.computeIfAbsent(listener.type, t -> new ArrayList<Listener>());
		int i = 0;
		// Moving past every listener with an equal or lower number puts a newcomer behind its
		// equals: for priorities [1, 1, 3], adding another 1 inserts it at index 2.
		while (i < list.size() && list.get(i).priority <= listener.priority) {
			i++;
		}
		list.add(i, listener);
	}

	public static synchronized boolean hasListeners(EventType type) {
		// True once any listener of this type was added, since the map keeps the type's list from
		// then on.
		return listeners.containsKey(type);
	}

	public static void notify(EventType type, Object data) {
		List<Listener> list;
		synchronized (Notifier.class) {
			// A copy is iterated, so listeners added during dispatch take effect only from the
			// next notification.
			list = new ArrayList<Listener>(listeners.getOrDefault(type, new ArrayList<Listener>()));
		}
		Notification event = new Notification(type, data);
		for (Listener listener : list) {
			listener.handleEvent(event);
		}
	}
}
