package de.evbenia.persistence.process;

import de.evbenia.core.utils.FileUtil;
import de.evbenia.core.xml.XMLEncrypter;
import de.evbenia.persistence.entities.Host;
import de.evbenia.persistence.entities.Resource;
import de.evbenia.persistence.entities.http.Auth;
import de.evbenia.persistence.entities.http.BufferingOutputStream;
import de.evbenia.persistence.process.http.HttpResourceManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Abstract class to handle web or local resources. Provides create methods that
 * should be extendable for different types of connection.
 * 
 */
public abstract class ResourceManager
{

	public static final String FS = "/"; 
	
	/**
	 * Map for the outputstreams: only one stream for each resource.
	 */
	protected Map<Resource, BufferingOutputStream> outPutStreams = new HashMap<Resource, BufferingOutputStream>();

	/**
	 * Create a new resource object using the path segment. If the URL has no
	 * path segment the name will be completed with the path "/". In contrast,
	 * path segments must end with a "/" and the last entry will be handled as a
	 * directory name.
	 * 
	 * @param url
	 *            URL to be handled as a file resource
	 * @return Resource object
	 */
	public static Resource createResource(String url)
	{
		url = FileUtil.normalize(url);
		int dpos = url.indexOf("//");
		int pos = url.lastIndexOf("/");

		String dir = pos >= 0 && pos != dpos+1 ? FileUtil.getDirectory(url) : url;
		// A URL that is only a directory yields the root name "/", never an empty name.
		String name = url.equals(dir) ? FS : FileUtil.lastPathSegment(url);
		try
		{
			return createResource(createHost(dir), name);
		} catch (MalformedURLException e)
		{
			// Callers get null for an unparsable URL and must check for it.
			return null;
		}
	}

	/**
	 * Create a host object using a URL.
	 * 
	 * @param urlStr
	 *            String containing a host
	 * @return Host object
	 * @throws MalformedURLException
	 *             Exception is thrown, if the string is not valid
	 */
	public static Host createHost(String urlStr) throws MalformedURLException
	{
		return new Host(createDirURL(urlStr));
	}

	/**
	 * Build the base URL of a host. The result always ends with "/", because resource paths are
	 * appended to it after dropping their own leading slash.
	 */
	public static URL createDirURL(String urlStr) throws MalformedURLException
	{
		if (urlStr == null)
			throw new MalformedURLException("URL must not be null");
		if (!urlStr.endsWith("/") && !urlStr.endsWith("\\"))
			urlStr += "/";
		URL url = null;
		// A drive-letter path such as "C:\data" would otherwise parse as a URL with the scheme
		// "C", so it is turned into a file URL instead. The canonical path drops the trailing
		// separator, so FS is appended again. If canonicalization fails, the string is kept as it
		// is.
		if (urlStr.length() > 2 && Character.isLetter(urlStr.charAt(0)) && ':' == urlStr.charAt(1))
		{ // strange file URL format on Windows
			try
			{
				urlStr = new File(urlStr).getCanonicalPath();
			} catch (IOException e)
			{
			}
			url = new URL("file:" + urlStr + FS);
		} else
		{ // network URL
			try
			{
				url = new URL(urlStr);
			} catch (MalformedURLException e)
			{ // String does not represent a normal URL
				String msg = e.getMessage();
				// This relies on the message text of java.net.URL's exception. A relative path
				// gets a leading slash, so it resolves from the root and not from the working
				// directory.
				if (msg != null && msg.startsWith("no protocol") && !urlStr.startsWith(FS)
						&& !urlStr.startsWith("\\"))
				{
					urlStr = FS + urlStr;
				}
				if (msg != null && (msg.startsWith("unknown protocol") || msg.startsWith("no protocol")))
				{
					// convert to valid local URL
					try
					{
						urlStr = new File(urlStr).getCanonicalPath();
					} catch (IOException e2)
					{
					}
					url = new URL("file:" + urlStr + FS);
				} else
				{
					// Any other kind of malformed URL reaches the caller unchanged.
					throw e;
				}
			}
		}
		return url;
	}

	/**
	 * Create a resource using a host and a path string. As there might be an
	 * authorization for the host the path has to be a Linux-like path starting
	 * with the Slash (/).
	 * 
	 * @param host
	 *            Host object
	 * @param urlStr
	 *            Path string
	 * @return Resource object
	 */
	public static Resource createResource(Host host, String urlStr)
	{
		if (host == null)
			throw new NullPointerException("Need a host to create a resource");
		// From here on the path is expected to start with "/".
		urlStr = FileUtil.normalizePath(urlStr);
		// The manager is chosen once per host from its protocol and then reused. An empty protocol
		// yields null, and any protocol other than file or http* fails with an unchecked
		// exception.
		if (host.manager == null)
		{ // create the correct connection manager
			if ("file".equals(host.getProtocol()))
			{
				host.manager = new LocalFileResourceManager();
			} else if (host.getProtocol().isEmpty())
			{
				return null;
			} else if (host.getProtocol().startsWith("http"))
			{
				host.manager = new HttpResourceManager();
			} else
			{
				throw new RuntimeException("Host type not supported");
			}
		}
		return new Resource(host, urlStr);
	}

	/**
	 * Add authorization information to the manager.
	 * 
	 * @param auth
	 *            Authorization object or null
	 */
	public void addAuth(Auth auth)
	{
	}

	/**
	 * Return the name of the resource. For the root directory the empty name is
	 * returned, not the host name.
	 * 
	 * @param res
	 * @return name.
	 */
	public String getName(Resource res)
	{
		// Example: "/a/b/" gives "b" and "/a/f.txt" gives "f.txt". For the root "/", the trailing
		// slash is kept (pos is 0), so the result is "".
		String path = res.path;
		if (isDirectory(res))
		{
			int pos = path.lastIndexOf(FS);
			if (pos > 0)
				path = path.substring(0, pos);
			// removes the trailing '/'
		}
		int pos = path.lastIndexOf(FS);
		return path.substring(pos + 1); // everything after the last '/'
	}

	/**
	 * Return the path without the last entry.
	 * 
	 * @return path as a String
	 */
	public String getDirectoryPath(Resource res)
	{
		if (isDirectory(res))
		{
			return res.path;
		}
		// Example: "/a/f.txt" gives "/a/", while "/f.txt" and "f.txt" both give "/".
		int pos = res.path.lastIndexOf(FS);
		if (pos > 0)
		{
			return res.path.substring(0, pos + 1);
		}
		return FS;
	}

	/**
	 * Returns the full path (URL) associated with the resource.
	 * 
	 * @param res
	 * @return (Fully qualified URL)
	 */
	public String getFullPath(Resource res)
	{
		// The leading slash of the path is dropped because the host URL built by createDirURL
		// already ends with "/". The result is XML-escaped and spaces become "%20".
		return XMLEncrypter.escape(res.host.getUrlSpec() + res.path.substring(1)).replaceAll(" ", "%20");
	}

	/**
	 * Returns the relative path segment associated with the resource.
	 * 
	 * @param res
	 * @return (Relative path segment)
	 */
	public String getRelativePath(Resource res)
	{
		return res.path;
	}

	/**
	 * Return if it is a directory.
	 * 
	 * @param res
	 * @return true if it is a directory
	 */
	public boolean isDirectory(Resource res)
	{
		return res.path.endsWith(FS);
	}

	/**
	 * Return the root directory of the resource's host as a Resource (URL) object.
	 * 
	 * @param res
	 * @return the root resource
	 */
	public Resource getRoot(Resource res)
	{
		return new Resource(res.host, FS);
	}

	/**
	 * Return the directory of the resource as a Resource (URL) object.
	 * 
	 * @param res
	 * @return the directory of the parent. null if there is none
	 */
	public Resource getParent(Resource res)
	{
		String path = getDirectoryPath(res);
		if (path.equals(FS))
		{ // this is the root
			return null;
		}
		// Example: "/a/b/c.txt" has the directory "/a/b/", so its parent is "/a/". The parent of
		// "/a/" is "/".
		path = path.substring(0, path.length() - 1); // removes the trailing '/'
		int pos = path.lastIndexOf(FS);
		if (pos > 0)
		{
			path = path.substring(0, pos + 1);
		} else
		{
			path = FS;
		}
		return new Resource(res.host, path);
	}

	/**
	 * Return the directory of the resource as a Resource (URL) object.
	 * 
	 * @param res
	 * @return the directory of the resource
	 */
	public Resource getDirectory(Resource res)
	{
		if (isDirectory(res))
		{
			return res;
		}
		String path = getDirectoryPath(res);
		return new Resource(res.host, path);
	}

	/**
	 * Create a resource starting from this "directory" resource using the
	 * relative path.
	 * 
	 * @param res
	 * @param relativePath
	 * @return the new resource
	 */
	public Resource createResource(Resource res, String relativePath)
	{
		// This relies on normalizePath yielding a leading slash, which is cut off because the
		// directory path ends with "/". Example: "/a/f.txt" with "x/y" gives "/a/x/y".
		return new Resource(res.host, getDirectoryPath(res) + FileUtil.normalizePath(relativePath).substring(1));
	}

	/**
	 * Create the root of a resource on the given host.
	 * 
	 * @param res
	 * @return true if a directory was created
	 */
	public boolean createRootDir(Resource res) throws IOException
	{
		// The base operations throw IOException, so a manager that does not override one fails
		// loudly instead of returning a default.
		throw new IOException("createRootDir() is not implemented");
	}

	/**
	 * Create recursively all directories within a path segment.
	 * 
	 * @param res
	 * @return true if a directory was created
	 */
	public boolean mkdirs(Resource res) throws IOException
	{
		throw new IOException("mkdirs() is not implemented");
	}

	/**
	 * Return true if the resource exists.
	 * 
	 * @param res
	 * @param createDir
	 * @return true if the resource exists
	 */
	public boolean exists(Resource res, boolean createDir) throws IOException
	{
		throw new IOException("exists() is not implemented");
	}

	/**
	 * Check if the resource exists.
	 * 
	 * @param res
	 * @return true if the resources exists
	 */
	public boolean exists(Resource res) throws IOException
	{
		return exists(res, false);
	}

	/**
	 * Delete a resource.
	 * 
	 * @param res
	 * @return true if resource was deleted
	 */
	public boolean delete(Resource res) throws IOException
	{
		throw new IOException("delete() is not implemented");
	}

	/**
	 * Rename a resource.
	 * 
	 * @param res
	 * @param newName
	 */
	public void rename(Resource res, String newName) throws IOException
	{
		throw new IOException("rename() is not implemented");
	}

	/**
	 * The resource a rename of res to newName gives: the new name in the same directory.
	 * 
	 * @param res
	 * @param newName
	 * @return the renamed resource
	 * @throws IOException
	 *             if the new name is invalid or res is the root
	 */
	protected Resource getRenamedResource(Resource res, String newName) throws IOException
	{
		// A trailing slash is ignored while validating; directories get it back before the
		// destination is built.
		String pureName = newName.endsWith(FS) ? newName.substring(0, newName.length() - 1) : newName;
		if (pureName.contains(FS) || pureName.contains("\\"))
			throw new IOException("Cannot rename to another directory. Please use the move command.");
		if (!FileUtil.checkSuspectChars(pureName))
			throw new IOException("Cannot rename, new name contains invalid characters: " + newName);
		Resource parent = isDirectory(res) ? getParent(res) : createResource(res.host, getDirectoryPath(res));
		if (parent == null)
			throw new IOException("Cannot rename the root of a Host.");
		if (isDirectory(res))
			newName = pureName + FS;
		return createResource(parent, newName);
	}

	/**
	 * List all members of the resource.
	 * 
	 * @param res
	 * @return list of Resource objects
	 * @throws IOException
	 */
	public List<Resource> members(Resource res) throws IOException
	{
		throw new IOException("members() is not implemented");
	}

	/**
	 * Return the size of the resource in bytes.
	 * 
	 * @param res
	 * @return size of the object
	 */
	public long getSize(Resource res) throws IOException
	{
		throw new IOException("getSize() is not implemented");
	}

	/**
	 * Return the time the resource was last modified.
	 * 
	 * @param res
	 * @return last modified date
	 */
	public Date getLastModified(Resource res) throws IOException
	{
		throw new IOException("getLastModified() is not implemented");
	}

	/**
	 * Set the time the resource was last modified.
	 * 
	 * @param res
	 * @param date
	 */
	public void setLastModified(Resource res, Date date) throws IOException
	{
		throw new IOException("setLastModified() is not implemented");
	}

	/**
	 * Returns an input stream for the resource. Caller must close the input stream.
	 * 
	 * @param res
	 * @return input stream for the content of the resource
	 * @throws IOException
	 */
	public InputStream getInputStream(Resource res) throws IOException
	{
		throw new IOException("getInputStream() is not implemented");
	}
	
	public String post(Resource resource, String request) throws IOException{
		throw new IOException("put() is not implemented");
	}

	/**
	 * Returns an output stream for the resource.
	 * 
	 * @param res
	 * @return output stream
	 */
	public OutputStream getOutputStream(Resource res) throws IOException
	{
		// Only one buffering stream exists per resource. Repeated calls return the same stream
		// until its map entry is removed, so Resource equality decides which entries are shared.
		if (res.isDirectory())
			throw new IOException("Cannot write content to a directory path.");
		BufferingOutputStream os = outPutStreams.get(res);
		if (os == null)
		{
			os = new BufferingOutputStream(res);
			outPutStreams.put(res, os);
		}
		return os;
	}

	/**
	 * Send and delete any outputs to this resource, does nothing for a local file.
	 * 
	 * @param res
	 */	
	public void sendContent(Resource res) throws IOException
	{
		throw new IOException("sendContent() is not implemented");
	}	
	
	/**
	 * Read the content of a resource.
	 * 
	 * @param res
	 * @return content, or null if the resource was not found
	 * @throws IOException
	 */
	public String read(Resource res) throws IOException
	{
		// Only FileNotFoundException means "not found" and gives null. Any other I/O error
		// propagates.
		InputStream stream = null;
		try
		{
			stream = getInputStream(res);
		} catch (FileNotFoundException e)
		{
			return null;
		}
		// Decoding uses the platform default charset, and the content is read in chunks of 8192
		// characters.
		Reader aReader = new InputStreamReader(stream);
		StringBuffer aString = new StringBuffer();
		final char chars[] = new char[8192];
		int len;
		try
		{
			while ((len = aReader.read(chars)) != -1)
			{
				aString.append(chars, 0, len);
			}
		} finally
		{
			aReader.close();
		}
		return aString.toString();
	}

	/**
	 * Append content to a resource.
	 * 
	 * @param res
	 * @param text
	 * @throws IOException
	 */
	public void append(Resource res, String text) throws IOException
	{
		// A missing resource counts as empty. The whole content is read and written back, not
		// appended in place.
		StringBuilder content = new StringBuilder();
		String old = read(res);
		if (old != null)
			content.append(old);
		content.append(text);
		write(res, content.toString());
	}

	/**
	 * Write content to a resource.
	 * 
	 * @param res
	 * @param text
	 * @throws IOException
	 */
	public void write(Resource res, String text) throws IOException
	{
		OutputStream out = getOutputStream(res);
		// Encoding uses the platform default charset. Closing the writer also closes the buffering
		// stream.
		Writer writer = new OutputStreamWriter(out);
		writer.append(text);
		writer.flush();
		writer.close();
	}
}
