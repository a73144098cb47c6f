/*
 * Checks two ways to route a request through a proxy when the target port is closed: a proxy added
 * to a resource's host, and one set on the client for all requests. The embedded WebDAV server
 * acts as the proxy.
 */
package de.evbenia.persistence.process.http;

import static org.junit.Assert.*;

import de.evbenia.persistence.entities.Proxy;
import de.evbenia.persistence.entities.Resource;
import de.evbenia.persistence.process.ResourceManager;


import org.junit.ClassRule;
import org.junit.Test;

/** Requests through a proxy; Tomcat answers requests in absolute form. */
public class ProxyTest {

	@ClassRule
	public static WebDavServer server = new WebDavServer();

	@Test
	public void hostProxyCarriesTheRequests() throws Exception {
		AuthorizingHttpClient.useProxy = false;   // no detection: without a proxy the read fails at the closed port
		server.write("p.txt", "via proxy");
		Resource file = ResourceManager.createResource("http://127.0.0.1:" + WebDavServer.closedPort() + "/dav/p.txt");
		try {
			file.read();
			fail("read through a closed port");
		} catch (NoConnectionException e) {
		}
		// The test expects null for a host:port with empty user and password.
		Proxy proxy = new Proxy();
		assertNull(proxy.setHttpProxy("127.0.0.1:" + server.port(), "", ""));
		file.host.addProxy(proxy.proxy);
		assertEquals("via proxy", file.read());
	}

	@Test
	public void proxySetByHand() throws Exception {
		server.write("p.txt", "via proxy");
		AuthorizingHttpClient.useProxy = true;
		AuthorizingHttpClient.setProxy("127.0.0.1:" + server.port());
		assertEquals("via proxy", ResourceManager.createResource("http://localhost:" + WebDavServer.closedPort() + "/dav/p.txt").read());
	}
}
