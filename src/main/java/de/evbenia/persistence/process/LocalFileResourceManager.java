package de.evbenia.persistence.process;

import de.evbenia.persistence.entities.Resource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.stream.Stream;

/**
 * Handles resources on the local file system: the files under the path of the host's file URL.
 * 
 */
public class LocalFileResourceManager extends ResourceManager
{

	private File getFile(Resource res)
	{
		return new File(res.host.getPath() + res.path.substring(1));
	}

	private void checkExists(Resource res) throws IOException
	{
		if (!exists(res))
			throw new FileNotFoundException(getFile(res).getPath());
	}

	@Override
	public boolean createRootDir(Resource res) throws IOException
	{
		return mkdirs(res);
	}

	/**
	 * Creates the directory of the resource (for a file its directory) with all its parents.
	 * 
	 * @return true if the directory exists or was created
	 */
	@Override
	public boolean mkdirs(Resource res) throws IOException
	{
		File dir = getFile(getDirectory(res));
		return dir.isDirectory() || dir.mkdirs();
	}

	/**
	 * An existing resource gets its length and last modification time.
	 */
	@Override
	public boolean exists(Resource res, boolean createDir) throws IOException
	{
		File file = getFile(res);
		if (!file.exists())
			return false;
		res.length = file.length();
		res.lastModified = file.lastModified();
		return true;
	}

	/**
	 * Deletes the resource, a directory with all its content.
	 * 
	 * @return false if the resource did not exist
	 */
	@Override
	public boolean delete(Resource res) throws IOException
	{
		File file = getFile(res);
		if (!file.exists())
			return false;
		try (Stream<Path> paths = Files.walk(file.toPath()))
		{ // deepest first
			paths.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
		}
		return !file.exists();
	}

	/**
	 * Renames the resource within its directory; the resource takes the new path.
	 */
	@Override
	public void rename(Resource res, String newName) throws IOException
	{
		Resource newRes = getRenamedResource(res, newName);
		if (!getFile(res).renameTo(getFile(newRes)))
			throw new IOException("Cannot rename " + res + " to " + newName);
		res.path = getRelativePath(newRes);
	}

	/**
	 * Lists the directory, newest first; directory members end in "/".
	 */
	@Override
	public List<Resource> members(Resource res) throws IOException
	{
		if (!res.isDirectory())
			throw new IOException("Cannot get members from a file: " + res.getName());
		List<Resource> result = new ArrayList<Resource>();
		File[] files = getFile(res).listFiles();
		if (files != null)
		{
			for (File file : files)
			{
				Resource member = createResource(res, file.getName() + (file.isDirectory() ? FS : ""));
				exists(member); // sets length and last modification
				result.add(member);
			}
		}
		Collections.sort(result, Collections.reverseOrder());
		return result;
	}

	@Override
	public long getSize(Resource res) throws IOException
	{
		checkExists(res);
		return res.length;
	}

	@Override
	public Date getLastModified(Resource res) throws IOException
	{
		checkExists(res);
		return new Date(res.lastModified);
	}

	@Override
	public void setLastModified(Resource res, Date date) throws IOException
	{
		if (!getFile(res).setLastModified(date.getTime()))
			throw new FileNotFoundException(getFile(res).getPath());
	}

	@Override
	public InputStream getInputStream(Resource res) throws IOException
	{
		return new FileInputStream(getFile(res));
	}

	/**
	 * Writes the file itself; its directory is created first.
	 */
	@Override
	public OutputStream getOutputStream(Resource res) throws IOException
	{
		if (res.isDirectory())
			throw new IOException("Cannot write content to a directory path.");
		mkdirs(res);
		return new FileOutputStream(getFile(res));
	}

	/**
	 * Nothing to send: the output stream writes the file itself.
	 */
	@Override
	public void sendContent(Resource res) throws IOException
	{
	}
}
