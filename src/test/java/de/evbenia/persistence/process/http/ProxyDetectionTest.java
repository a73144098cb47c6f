package de.evbenia.persistence.process.http;

import static org.junit.Assert.*;

import de.evbenia.persistence.process.ResourceManager;

import java.io.File;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Job 11: the proxy server of Windows' Internet Settings (stubs/cmd answers 'reg query'). */
public class ProxyDetectionTest {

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
	public void enabledProxyServerIsUsed() throws Exception {
		WebDavServer.writeRegistry("ProxyEnable REG_DWORD 0x1\nProxyServer REG_SZ 127.0.0.1:" + server.port() + "\n");
		AuthorizingHttpClient.useProxy = true;
		assertEquals("via proxy",
				ResourceManager.createResource("http://127.0.0.1:" + WebDavServer.closedPort() + "/dav/p.txt").read());
	}
}
