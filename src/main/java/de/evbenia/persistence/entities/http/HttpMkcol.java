/*
 * Defines the MKCOL request for Apache HttpClient, which creates a collection at the given URI.
 */
package de.evbenia.persistence.entities.http;

import java.net.URI;

import org.apache.http.client.methods.HttpRequestBase;

/**
 * WebDAV MKCOL: creates a collection (directory).
 */
public class HttpMkcol extends HttpRequestBase
{
	public HttpMkcol(String uri) {
		setURI(URI.create(uri));
	}

	@Override
	public String getMethod() {
		return "MKCOL";
	}
}
