package de.evbenia.core.notification;

/**
 * An event that listeners subscribe to; each instance is an event type of its own.
 */
public class EventType
{
}
