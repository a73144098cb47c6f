/*
 * Checks that an enabled proxy read from the stubbed Windows Internet Settings carries a request
 * whose own target port is closed.
 */
package de.evbenia.persistence.process.http;

import static org.junit.Assert.*;

import de.evbenia.persistence.process.ResourceManager;


import org.junit.ClassRule;
import org.junit.Test;

/** The proxy server of Windows' Internet Settings (stubs/cmd answers 'reg query'). */
public class ProxyDetectionTest {

	@ClassRule
	public static WebDavServer server = new WebDavServer();

	@Test
	public void enabledProxyServerIsUsed() throws Exception {
		server.write("p.txt", "via proxy");
		// The proxy is the WebDAV server itself, so the read can only succeed through it.
		WebDavServer.writeRegistry("ProxyEnable REG_DWORD 0x1\nProxyServer REG_SZ 127.0.0.1:" + server.port() + "\n");
		AuthorizingHttpClient.useProxy = true;
		assertEquals("via proxy",
				ResourceManager.createResource("http://127.0.0.1:" + WebDavServer.closedPort() + "/dav/p.txt").read());
	}
}
