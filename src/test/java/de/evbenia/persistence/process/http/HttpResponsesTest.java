package de.evbenia.persistence.process.http;

import static org.junit.Assert.*;

import de.evbenia.persistence.entities.Resource;
import de.evbenia.persistence.process.ResourceManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Job 8 (HTTP errors) and job 9 (redirects); nobody listens for credentials here. */
public class HttpResponsesTest {

	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();
	static WebDavServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		File dav = folder.newFolder("dav");
		new File(dav, "new").mkdir();
		Files.writeString(new File(dav, "new/f.txt").toPath(), "moved here");
		new File(dav, "secure").mkdir();
		Files.writeString(new File(dav, "secure/s.txt").toPath(), "secret text");
		server = new WebDavServer(dav).protect("bob", "secret");
		server.addServlet("/old/*", new HttpServlet() {
			@Override
			protected void doGet(HttpServletRequest req, HttpServletResponse resp) {
				resp.setStatus(HttpServletResponse.SC_MOVED_PERMANENTLY);
				resp.setHeader("Location", server.url("/dav/new" + req.getPathInfo()));
			}
		});
		server.start();
	}

	@AfterClass
	public static void stopServer() throws Exception {
		server.stop();
	}

	@Test
	public void errorMessagesComeFromTheBundle() {
		assertEquals("HTTP error 403: Forbidden", new BadHttpResponseException(403).getMessage());
		BadHttpResponseException e = new BadHttpResponseException(500);
		e.reason = "disk full";
		assertEquals("HTTP error 500: disk full", e.getMessage());
	}

	@Test
	public void errors() throws Exception {
		try {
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
		assertEquals(server.url("/dav/new/"), file.host.getUrlSpec());
		assertTrue(file.host.isChanged);
	}
}
