package de.evbenia.core.persistence;

/**
 * A resource handle: an item whose inner structure its users need not know.
 */
public interface IResource
{
}
