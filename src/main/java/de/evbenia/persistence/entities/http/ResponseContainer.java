package de.evbenia.persistence.entities.http;

import de.evbenia.persistence.entities.Host;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The members of a WebDAV listing, one per href.
 */
public class ResponseContainer
{
	public final Host host;   // the host listed, null if unknown
	private final Map<String, RemoteResource> members = new LinkedHashMap<String, RemoteResource>();

	public ResponseContainer(Host host) {
		this.host = host;
	}

	/**
	 * Adds a member; it replaces one with the same href.
	 */
	public void addMember(RemoteResource member) {
		members.put(member.href, member);
	}

	public List<RemoteResource> getMembers() {
		return new ArrayList<RemoteResource>(members.values());
	}

	public boolean isEmpty() {
		return members.isEmpty();
	}

	/**
	 * Removes the member with the given host relative path (with leading '/').
	 * @return true if a member was removed
	 */
	public boolean removeMember(String relativePath) {
		boolean removed = false;
		for (Iterator<String> it = members.keySet().iterator(); it.hasNext();) {
			if (it.next().endsWith(relativePath)) {
				it.remove();
				removed = true;
			}
		}
		return removed;
	}
}
