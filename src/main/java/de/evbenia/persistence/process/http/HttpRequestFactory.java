package de.evbenia.persistence.process.http;

import de.evbenia.persistence.entities.http.HttpPropFind;

import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.methods.RequestBuilder;

/**
 * Creates requests by method name, e.g. to repeat a request at a redirect's location.
 */
public class HttpRequestFactory
{
	public static HttpUriRequest getRequest(String method, String uri) {
		if ("PROPFIND".equals(method)) {
			return new HttpPropFind(uri);  // with its depth and body
		}
		return RequestBuilder.create(method).setUri(uri).build();
	}
}
