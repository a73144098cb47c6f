/*
 * Runs reads against a WebDAV folder that needs BASIC authentication. Credentials come either from
 * the host, from credentials stored for another authority, or from a listener that answers the
 * credentials request the way the shared flag says. The tests show which of these are used and
 * what a cancel does.
 */
package de.evbenia.persistence.process.http;

import static org.junit.Assert.*;

import de.evbenia.core.notification.Listener;
import de.evbenia.core.notification.Notifier;
import de.evbenia.persistence.entities.Resource;
import de.evbenia.persistence.entities.http.Auth;
import de.evbenia.persistence.process.ResourceManager;


import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

/** HTTP authentication against a BASIC protected WebDAV folder. */
public class HttpAuthenticationTest {

	/**
	 * One server serves every test of the class; the folder accepts only the given user and
	 * password.
	 */
	@ClassRule
	public static WebDavServer server = new WebDavServer() {
		@Override
		protected void configure() throws Exception {
			protect("bob", "secret");
			write("secure/s.txt", "secret text");
		}
	};
	/**
	 * Static so that the listener, registered once, sees the value each test sets.
	 */
	static boolean cancel;   // what the caller answers when asked for credentials

	@BeforeClass
	public static void listen() {
		Notifier.addListener(new Listener(null, HttpCredentialsProvider.REQUIRE_CREDENTIALS, 1) {
			@Override
			public void handleEvent(Notifier.Notification event) {
				Auth auth = (Auth) event.data;
				if (cancel) {
					// Clearing the authority is how the caller cancels; the tests then expect a
					// UserCanceledException.
					auth.setAuthority(null);
				} else {
					auth.setUserName("bob");
					auth.setPassword("secret");
				}
			}
		});
	}

	@Test
	public void hostCredentialsAnswer() throws Exception {
		// With the caller canceling, the read passes only if the host's own credentials are used.
		cancel = true;   // asking the caller would fail
		Resource file = ResourceManager.createResource(server.url("/dav/secure/s.txt"));
		file.host.setUserName("bob");
		file.host.setPassword("secret");
		assertEquals("secret text", file.read());
	}

	@Test
	public void credentialsOfAHostWhoseNameContainsThisOneStayThere() throws Exception {
		cancel = true;
		Resource file = ResourceManager.createResource(server.url("/dav/secure/s.txt"));
		file.host.manager.addAuth(new Auth("127.0.0.10:" + server.port(), "bob", "secret"));
		try {
			file.read();
			fail("credentials of 127.0.0.10 sent to 127.0.0.1");
		} catch (UserCanceledException e) {
		}
	}

	@Test
	public void callerIsAskedAndCredentialsAreStored() throws Exception {
		cancel = false;
		Resource file = ResourceManager.createResource(server.url("/dav/secure/s.txt"));
		assertNull(file.host.auth);
		assertEquals("secret text", file.read());
		assertEquals("bob", file.host.auth.getUserName());
		assertEquals("secret", file.host.auth.getPassword());
		// The realm comes from the server's challenge, and storing the answer marks the host
		// changed.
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
		// After a cancel, listing the protected folder gives an empty list, not an exception.
		assertTrue(ResourceManager.createResource(server.url("/dav/secure/")).members().isEmpty());
	}
}
