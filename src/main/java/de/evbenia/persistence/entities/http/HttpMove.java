package de.evbenia.persistence.entities.http;

import java.net.URI;

import org.apache.http.client.methods.HttpRequestBase;

/**
 * WebDAV MOVE: moves a resource to the URL of its 'Destination' header.
 */
public class HttpMove extends HttpRequestBase
{
	public HttpMove(String uri) {
		setURI(URI.create(uri));
	}

	@Override
	public String getMethod() {
		return "MOVE";
	}
}
