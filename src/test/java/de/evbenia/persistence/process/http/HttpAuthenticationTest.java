package de.evbenia.persistence.process.http;

import static org.junit.Assert.*;

import de.evbenia.core.notification.Listener;
import de.evbenia.core.notification.Notifier;
import de.evbenia.persistence.entities.Resource;
import de.evbenia.persistence.entities.http.Auth;
import de.evbenia.persistence.process.ResourceManager;

import java.io.File;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Job 7: HTTP authentication against a BASIC protected WebDAV folder. */
public class HttpAuthenticationTest {

	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();
	static WebDavServer server;
	static boolean cancel;   // what the caller answers when asked for credentials

	@BeforeClass
	public static void startServer() throws Exception {
		File dav = folder.newFolder("dav");
		new File(dav, "secure").mkdir();
		Files.writeString(new File(dav, "secure/s.txt").toPath(), "secret text");
		server = new WebDavServer(dav).protect("bob", "secret").start();
		Notifier.addListener(new Listener(null, HttpCredentialsProvider.REQUIRE_CREDENTIALS, 1) {
			@Override
			public void handleEvent(Notifier.Notification event) {
				Auth auth = (Auth) event.data;
				if (cancel) {
					auth.setAuthority(null);
				} else {
					auth.setUserName("bob");
					auth.setPassword("secret");
				}
			}
		});
	}

	@AfterClass
	public static void stopServer() throws Exception {
		server.stop();
	}

	@Test
	public void hostCredentialsAnswer() throws Exception {
		cancel = true;   // asking the caller would fail
		Resource file = ResourceManager.createResource(server.url("/dav/secure/s.txt"));
		file.host.setUserName("bob");
		file.host.setPassword("secret");
		assertEquals("secret text", file.read());
	}

	@Test
	public void callerIsAskedAndCredentialsAreStored() throws Exception {
		cancel = false;
		Resource file = ResourceManager.createResource(server.url("/dav/secure/s.txt"));
		assertNull(file.host.auth);
		assertEquals("secret text", file.read());
		assertEquals("bob", file.host.auth.getUserName());
		assertEquals("secret", file.host.auth.getPassword());
		assertEquals("DavRealm", file.host.auth.realm);
		assertTrue(file.host.isChanged);
	}

	@Test
	public void callerCancels() throws Exception {
		cancel = true;
		try {
			ResourceManager.createResource(server.url("/dav/secure/s.txt")).read();
			fail("not canceled");
		} catch (UserCanceledException e) {
		}
		assertTrue(ResourceManager.createResource(server.url("/dav/secure/")).members().isEmpty());
	}
}
