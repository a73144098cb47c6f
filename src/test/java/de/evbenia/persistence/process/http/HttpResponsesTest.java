/*
 * Checks how resource reads report HTTP failures and follow a permanent redirect, against one
 * embedded WebDAV server that every test in the class shares. configure() runs before the server
 * starts, so the protected file, the redirect target and the redirecting servlet already exist
 * when any test runs.
 */
package de.evbenia.persistence.process.http;

import static org.junit.Assert.*;

import de.evbenia.persistence.entities.Resource;
import de.evbenia.persistence.process.ResourceManager;

import java.io.FileNotFoundException;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.junit.ClassRule;
import org.junit.Test;

/** HTTP errors and redirects; nobody listens for credentials here. */
public class HttpResponsesTest {

	@ClassRule
	public static WebDavServer server = new WebDavServer() {
		@Override
		protected void configure() throws Exception {
			// Only /dav/secure/ asks for BASIC credentials, for user bob with password secret;
			// other paths stay open.
			protect("bob", "secret");
			write("secure/s.txt", "secret text");
			write("new/f.txt", "moved here");
			addServlet("/old/*", new HttpServlet() {
				@Override
				protected void doGet(HttpServletRequest req, HttpServletResponse resp) {
					resp.setStatus(HttpServletResponse.SC_MOVED_PERMANENTLY);
					resp.setHeader("Location", url("/dav/new" + req.getPathInfo()));
				}
			});
		}
	};

	@Test
	public void errorMessagesComeFromTheBundle() {
		assertEquals("HTTP error 403: Forbidden", new BadHttpResponseException(403).getMessage());
		BadHttpResponseException e = new BadHttpResponseException(500);
		// Setting reason replaces the standard phrase in the message.
		e.reason = "disk full";
		assertEquals("HTTP error 500: disk full", e.getMessage());
	}

	@Test
	public void errors() throws Exception {
		try {
			// closedPort has already released its socket, so nothing accepts there and the read
			// fails to connect.
			ResourceManager.createResource("http://127.0.0.1:" + WebDavServer.closedPort() + "/dav/f.txt").read();
			fail("connected to a closed port");
		} catch (NoConnectionException e) {
		}
		try {
			ResourceManager.createResource(server.url("/dav/missing.txt")).getInputStream();
			fail("found a missing file");
		} catch (FileNotFoundException e) {
		}
		Resource file = ResourceManager.createResource(server.url("/dav/secure/s.txt"));
		// Right user, wrong password: the test expects a 401 reported as BadHttpResponseException.
		file.host.setUserName("bob");
		file.host.setPassword("wrong");
		try {
			file.read();
			fail("read with a wrong password");
		} catch (BadHttpResponseException e) {
			assertEquals(401, e.getStatusCode());
			assertEquals("HTTP error 401: Unauthorized", e.getMessage());
		}
	}

	@Test
	public void redirectMovesTheHost() throws Exception {
		Resource file = ResourceManager.createResource(server.url("/dav/old/f.txt"));
		assertEquals("moved here", file.read());
		// After the redirect the host points at the directory of the new location and is flagged
		// as changed.
		assertEquals(server.url("/dav/new/"), file.host.getUrlSpec());
		assertTrue(file.host.isChanged);
	}
}
