/*
 * Checks how locations become hosts and resources, how resource paths are derived, how host URL,
 * credentials and proxy settings change, and how saved credentials round-trip.
 */
package de.evbenia.persistence;

import static org.junit.Assert.*;

import de.evbenia.persistence.entities.Host;
import de.evbenia.persistence.entities.Proxy;
import de.evbenia.persistence.entities.Resource;
import de.evbenia.persistence.entities.http.Auth;
import de.evbenia.persistence.process.LocalFileResourceManager;
import de.evbenia.persistence.process.ResourceManager;
import de.evbenia.persistence.process.http.HttpResourceManager;

import java.net.URL;

import org.junit.Test;

/** Locations, paths, host settings, saved credentials. */
public class EntitiesTest {

	@Test
	public void locationsPickHostAndManager() throws Exception {
		// A local path is split into a host for its directory, as a file URL, and a path relative
		// to that host.
		Resource local = ResourceManager.createResource("/tmp/data/f.txt");
		assertEquals("file:/tmp/data/", local.host.getUrlSpec());
		assertEquals("/f.txt", local.path);
		assertTrue(local.host.manager instanceof LocalFileResourceManager);

		Resource web = ResourceManager.createResource("http://example.org/dav/a.txt");
		assertEquals("http://example.org/dav/", web.host.getUrlSpec());
		assertTrue(web.host.manager instanceof HttpResourceManager);

		// A relative path is made absolute with a leading '/'.
		assertEquals("file:/rel/dir/", ResourceManager.createResource("rel/dir/f.txt").host.getUrlSpec());
		URL drive = ResourceManager.createDirURL("C:\\data");
		assertEquals("file", drive.getProtocol());
		// Either separator form of the drive path is accepted.
		assertTrue(drive.getPath().endsWith("/C:\\data/") || drive.getPath().endsWith("/C:/data/"));
		assertTrue(ResourceManager.createResource("file:/tmp/data/").isRoot());
		assertTrue(ResourceManager.createHost("http://example.org").getRootResource().isRoot());

		// An empty host and a port that is not a number both give null, while an unknown protocol
		// throws.
		assertNull(ResourceManager.createResource(new Host(), "/a"));
		assertNull(ResourceManager.createResource("http://example.org:abc/a.txt"));
		try {
			ResourceManager.createResource("ftp://example.org/a.txt");
			fail("ftp is no supported protocol");
		} catch (RuntimeException e) {
			assertEquals("Host type not supported", e.getMessage());
		}
	}

	@Test
	public void paths() {
		Resource file = ResourceManager.createResource("/tmp/data/").createResource("a/b/f.txt");
		Resource dir = file.getDirectory();
		assertEquals("f.txt", file.getName());
		assertEquals("b", dir.getName());
		assertEquals("", file.getRoot().getName());
		assertEquals("/a/b/", file.getDirectoryPath());
		assertEquals("file:/tmp/data/a/b/f.txt", file.getFullPath());
		// The space is URL-encoded and the ampersand becomes an XML entity; the replace drops the
		// "a/b/" part before comparing.
		assertEquals("file:/tmp/data/a%20b&amp;c.txt", file.createResource("/a b&c.txt").getFullPath().replace("a/b/", ""));
		assertEquals("/a/b/f.txt", file.getRelativePath());
		assertEquals("/a/", file.getParent().path);
		assertEquals("/", dir.getParent().getParent().path);
		assertNull(file.getRoot().getParent());
		// A directory is its own directory.
		assertSame(dir, dir.getDirectory());
		assertTrue(file.getRoot().isRoot());
		// A relative name resolves against the file's directory, not against the file.
		assertEquals("/a/b/x/y", file.createResource("x/y").path);
		assertEquals("file:/tmp/data/a/b/f.txt", file.toString());
		assertEquals(file, dir.createResource("f.txt"));
		assertNotEquals(file, dir);
	}

	@Test
	public void hostSettings() throws Exception {
		Host host = ResourceManager.createHost("http://example.org/dav");
		host.setUrlSpec("http://example.org:8080/other");
		assertEquals("http://example.org:8080/other/", host.getUrlSpec());
		// A URL with a bad port is refused and the previous URL is kept.
		host.setUrlSpec("http://example.org:abc/");
		assertEquals("http://example.org:8080/other/", host.getUrlSpec());

		// A password is refused while no user name is set.
		assertFalse(host.setPassword("secret"));
		host.setUserName("bob");
		assertTrue(host.setPassword("secret"));
		assertEquals("example.org:8080", host.auth.getAuthority());
		host.changeURL(new URL("http://example.org:9090/moved/"));
		// Changing to a new URL marks the host changed and moves the credentials to the new
		// authority; changing to the same URL again clears the mark.
		assertTrue(host.isChanged);
		assertEquals("example.org:9090", host.auth.getAuthority());
		host.changeURL(new URL("http://example.org:9090/moved/"));
		assertFalse(host.isChanged);
		// A blank user name drops the credentials.
		host.setUserName(" ");
		assertNull(host.auth);

		Auth auth = new Auth("example.org:9090", "alice", "pw");
		host.addAuth(auth);
		assertSame(auth, host.auth);

		Proxy proxy = new Proxy();
		// Null means the proxy was accepted; a port that is not a number gives a non-null result.
		assertNull(proxy.setHttpProxy("proxy.example.org:3128", "carl", "pw2"));
		assertEquals("http://proxy.example.org:3128/", proxy.getProxyURL());
		assertEquals("proxy.example.org:3128", proxy.proxy.getAuthority());
		assertEquals("carl", proxy.getUserName());
		host.addProxy(proxy.proxy);
		assertSame(proxy.proxy, host.proxy);
		assertNotNull(new Proxy().setHttpProxy("proxy.example.org:port", "carl", "pw2"));
	}

	@Test
	public void savedCredentials() {
		Auth auth = new Auth("example.org", "bob", "s3cret/päss");
		Auth restored = new Auth("example.org");
		// Credentials survive the round trip through their encrypted form, including the slash and
		// the non-ASCII character.
		restored.setEncrypted(auth.getEncrypted());
		assertEquals("bob", restored.getUserName());
		assertEquals("s3cret/päss", restored.getPassword());
		// Input without the expected form leaves the values as they were.
		restored.setEncrypted("no separator");
		assertEquals("bob", restored.getUserName());
		assertEquals("", new Auth("example.org").getEncrypted());

		// A missing port is shown as 80, and a realm is appended after ';'.
		assertEquals("example.org:80", auth.getAuthorityAndRealm());
		auth.setAuthority("example.org:8080");
		auth.realm = "R";
		assertEquals("example.org:8080;R", auth.getAuthorityAndRealm());
	}
}
