package de.evbenia.persistence.process.http;

import static org.junit.Assert.*;

import de.evbenia.persistence.entities.Proxy;
import de.evbenia.persistence.entities.Resource;
import de.evbenia.persistence.process.ResourceManager;

import java.io.File;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Job 10: requests through a proxy; Tomcat answers requests in absolute form. */
public class ProxyTest {

	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();
	static WebDavServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		File dav = folder.newFolder("dav");
		Files.writeString(new File(dav, "p.txt").toPath(), "via proxy");
		server = new WebDavServer(dav).start();
	}

	@AfterClass
	public static void stopServer() throws Exception {
		server.stop();
	}

	@Test
	public void hostProxyCarriesTheRequests() throws Exception {
		Resource file = ResourceManager.createResource("http://127.0.0.1:" + WebDavServer.closedPort() + "/dav/p.txt");
		Proxy proxy = new Proxy();
		assertNull(proxy.setHttpProxy("127.0.0.1:" + server.port(), "", ""));
		file.host.addProxy(proxy.proxy);
		assertEquals("via proxy", file.read());
	}

	@Test
	public void proxySetByHand() throws Exception {
		AuthorizingHttpClient.useProxy = true;
		AuthorizingHttpClient.setProxy("127.0.0.1:" + server.port());
		assertEquals("via proxy", ResourceManager.createResource("http://localhost:" + WebDavServer.closedPort() + "/dav/p.txt").read());
	}
}
