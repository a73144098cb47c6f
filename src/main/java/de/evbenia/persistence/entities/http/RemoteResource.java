package de.evbenia.persistence.entities.http;

import java.util.Date;

/**
 * One member of a WebDAV listing, as the server describes it.
 */
public class RemoteResource
{
	public String href;        // server path, e.g. '/dav/docs/a.txt', directories end in '/'
	public long length;        // content length in bytes, 0 if unknown
	public Date lastModified;  // null if unknown
}
