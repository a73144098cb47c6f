/*
 * Runs the WebDAV resource operations, forced and cached existence checks, POST answers and
 * transfer progress against an embedded server. Progress is seen through the messages a task gets
 * while ExecutionEngine runs it.
 */
package de.evbenia.persistence.process.http;

import static org.junit.Assert.*;

import de.evbenia.core.jobs.ExecutionEngine;
import de.evbenia.core.jobs.Task;
import de.evbenia.core.logging.I18NMessage;
import de.evbenia.core.logging.I18NMessages;
import de.evbenia.core.logging.I18NWrapper;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.persistence.entities.Resource;
import de.evbenia.persistence.process.ResourceManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.junit.ClassRule;
import org.junit.Test;

/** WebDAV and transfer progress against embedded Tomcat. */
public class HttpResourceManagerTest {

	@ClassRule
	public static WebDavServer server = new WebDavServer() {
		@Override
		protected void configure() {
			addServlet("/echo/*", new HttpServlet() {
				@Override
				protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
					byte[] answer = ("received " + new String(req.getInputStream().readAllBytes(), "UTF-8")).getBytes("UTF-8");
					// The plain "/echo" path announces a length; "/echo/chunked" flushes first, so
					// the answer is sent without a length.
					if (req.getPathInfo() == null) {
						resp.setContentLength(answer.length);
					} else {
						resp.flushBuffer();   // /echo/chunked: no length announced
					}
					resp.getOutputStream().write(answer);
				}
			});
		}
	};

	@Test
	public void webDavResources() throws Exception {
		Resource dir = ResourceManager.createResource(server.url("/dav/")).createResource("a/b/");
		assertTrue(dir.mkdirs());
		assertTrue(new File(server.root, "a/b").isDirectory());

		Resource file = dir.createResource("f.txt");
		assertFalse(file.exists());
		file.write("hello");
		assertTrue(file.exists());
		assertEquals("hello", file.read());
		file.append(" world");
		assertEquals("hello world", file.read());
		assertEquals(11, file.getSize());
		// Only seconds are compared, because HTTP dates carry no milliseconds.
		assertEquals(new File(server.root, "a/b/f.txt").lastModified() / 1000, file.getLastModified().getTime() / 1000);

		dir.createResource("older.txt").write("old");
		// One hour older than the first file, so it lists second.
		new File(server.root, "a/b/older.txt").setLastModified(new Date().getTime() - 3600000);
		List<Resource> members = dir.members();
		assertEquals(2, members.size());
		assertEquals("/a/b/f.txt", members.get(0).path);   // newest first, the directory itself skipped
		assertEquals("/a/b/older.txt", members.get(1).path);
		assertEquals(11, members.get(0).length);

		file.rename("g.txt");
		assertEquals("/a/b/g.txt", file.path);
		assertTrue(new File(server.root, "a/b/g.txt").isFile());
		assertTrue(file.delete());
		assertFalse(file.exists());
		assertFalse(new File(server.root, "a/b/g.txt").exists());
		// A missing file reads as null over WebDAV too.
		assertNull(dir.createResource("missing.txt").read());
	}

	@Test
	public void existsForcedAsksTheServerAgain() throws Exception {
		Resource file = ResourceManager.createResource(server.url("/dav/c/f.txt"));
		assertTrue(file.mkdirs());
		// A forced check asks the server; the file does not exist yet.
		assertFalse(file.exists(true));
		assertTrue(new File(server.root, "c/f.txt").createNewFile());
		// Without forcing, the earlier listing is used, so the file created on disk is not seen.
		assertFalse(file.exists(false));   // cached listing
		assertTrue(file.exists(true));
	}

	@Test
	public void membersOfAFileFail() throws Exception {
		Resource file = ResourceManager.createResource(server.url("/dav/m.txt"));
		file.write("m");
		try {
			file.members();
			fail("members of a file");
		} catch (IOException e) {
			assertEquals("Cannot get members from a file: m.txt", e.getMessage());
		}
	}

	@Test
	public void postReturnsTheAnswer() throws Exception {
		// The answer is read both with and without a content length.
		assertEquals("received <ping/>", ResourceManager.createResource(server.url("/dav/echo")).post("<ping/>"));
		assertEquals("received <ping/>", ResourceManager.createResource(server.url("/dav/echo/chunked")).post("<ping/>"));
	}

	@Test
	public void transferProgressOnTheTask() throws Exception {
		final Resource file = ResourceManager.createResource(server.url("/dav/big.txt"));
		// 40000 characters take three chunks of 16k, so progress is reported in three steps.
		final String content = "x".repeat(40000);   // three chunks of 16k
		final List<String> messages = new ArrayList<String>();
		final II18nMsg start = new I18NWrapper("transfer");
		Task upload = new Task() {
			@Override
			public void run() throws Exception {
				file.write(content);
			}

			@Override
			public void setMsg(II18nMsg msg) {
				super.setMsg(msg);
				// Only the step messages are recorded here, not the message restored after each
				// transfer.
				if (msg instanceof I18NMessage) {
					messages.add(I18NMessages.getMessage(msg, null));
				}
			}
		};
		upload.msg = start;
		ExecutionEngine.execute(upload);
		// When the progress spans end, the task has its own message again.
		assertSame(start, upload.msg);
		// Six step messages: three for the PUT and three for reading it back. The kB value is what
		// was sent before the step, 0, 16 and 32.
		assertEquals(6, messages.size());   // PUT and its read back: 33, 66, 100% each
		assertEquals("transfer: 0kB, 33%", messages.get(0));
		assertEquals("transfer: 32kB, 100%", messages.get(2));

		messages.clear();
		Task download = new Task() {
			@Override
			public void run() throws Exception {
				assertEquals(content, file.read());
			}

			@Override
			public void setMsg(II18nMsg msg) {
				super.setMsg(msg);
				// Here every message is recorded, so the fourth one is the restored task message.
				messages.add(I18NMessages.getMessage(msg, null));
			}
		};
		download.msg = start;
		ExecutionEngine.execute(download);
		assertEquals(4, messages.size());   // 33, 66, 100% and back to the task's own message
		assertEquals("transfer", messages.get(3));
		// Once the task has run, the thread has no current task.
		assertNull(ExecutionEngine.getActualTask());
	}
}
