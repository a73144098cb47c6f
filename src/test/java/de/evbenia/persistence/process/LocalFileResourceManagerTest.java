/*
 * Checks the file system resource manager through the resource API: directory creation, write and
 * append, streams, dates, listing order, rename, delete and the errors of bad calls.
 */
package de.evbenia.persistence.process;

import static org.junit.Assert.*;

import de.evbenia.persistence.entities.Resource;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Local files. */
public class LocalFileResourceManagerTest {

	/**
	 * Each test gets a new empty folder, which is removed afterwards.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void localFiles() throws Exception {
		String base = folder.getRoot().getPath();
		Resource file = ResourceManager.createResource(base + "/").createResource("sub/dir/f.txt");
		assertTrue(file.isLocalResource());
		// For a file, mkdirs creates the file's directory, not the file itself.
		assertTrue(file.mkdirs());
		assertTrue(new File(base, "sub/dir").isDirectory());
		assertFalse(file.exists());
		// A missing file reads as null rather than throwing.
		assertNull(file.read());

		file.write("hello");
		assertTrue(file.exists());
		file.append(" world");
		assertEquals("hello world", file.read());
		// 11 is the byte count of "hello world" in UTF-8.
		assertEquals(11, file.getSize());

		Resource other = file.createResource("deeper/g.bin");
		try (OutputStream out = other.getOutputStream()) {
			out.write(new byte[] { 1, 2, 3 });
		}
		try (InputStream in = other.getInputStream()) {
			assertArrayEquals(new byte[] { 1, 2, 3 }, in.readAllBytes());
		}

		Date date = new Date(1500000000000L);
		file.setLastModified(date);
		assertEquals(date, file.getLastModified());
		List<Resource> members = file.getDirectory().members();
		assertEquals(2, members.size());
		// The file's date was set far into the past and "deeper/" was created just now, so
		// "deeper/" lists first.
		assertEquals("/sub/dir/deeper/", members.get(0).path);   // newest first
		assertEquals("/sub/dir/f.txt", members.get(1).path);
		assertEquals(11, members.get(1).length);
		assertEquals(date.getTime(), members.get(1).lastModified);

		file.rename("g.txt");
		assertEquals("/sub/dir/g.txt", file.path);
		assertEquals("hello world", new String(java.nio.file.Files.readAllBytes(new File(base, "sub/dir/g.txt").toPath()),
				StandardCharsets.UTF_8));

		// Deleting the parent "/sub/" removes the whole tree, the renamed file with it.
		assertTrue(file.getParent().delete());
		assertFalse(file.exists());
		assertFalse(file.delete());
	}

	@Test
	public void errorPaths() throws Exception {
		Resource file = ResourceManager.createResource(folder.getRoot().getPath() + "/f.txt");
		file.write("x");
		try {
			// A new name may not contain a path, nor characters that a file name may not hold.
			file.rename("other/g.txt");
			fail("renamed into another directory");
		} catch (IOException e) {
			assertTrue(e.getMessage().startsWith("Cannot rename to another directory"));
		}
		try {
			file.rename("g?.txt");
			fail("renamed to a bad name");
		} catch (IOException e) {
			assertTrue(e.getMessage().contains("invalid characters"));
		}
		try {
			file.members();
			fail("members of a file");
		} catch (IOException e) {
			assertTrue(e.getMessage().startsWith("Cannot get members from a file"));
		}
		try {
			file.createResource("missing.txt").getSize();
			fail("size of a missing file");
		} catch (java.io.FileNotFoundException e) {
		}
		try {
			// Posting is refused for a local file.
			file.post("<x/>");
			fail("post on a local file");
		} catch (IOException e) {
		}
	}
}
