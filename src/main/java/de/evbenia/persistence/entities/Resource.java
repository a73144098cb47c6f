package de.evbenia.persistence.entities;

import de.evbenia.core.persistence.IResource;
import de.evbenia.persistence.process.LocalFileResourceManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.List;

/**
 * This class models a resource on a remote site, especially hierarchies.
 * <br/> 
 * It is used outside this class for item handles which have to be known,
 * without any need on inner structures.
 * <br/> 
 * This relationship is specific and part of the foundation configuration. Requirement is that the root is available on a site.
 * 
 * This is merely a thin wrapper around the host's resource manager.<br/>
 * Only two general concepts: <b>path</b> and <b>closure</b>.<br/>
 * Paths, relative or absolute URLs, are the addressing key for resources.<br/> 
 * A closure is any host, protocol, security data, proxy, protocol-specific data required to use the path. 
 */
public class Resource implements Comparable<Resource>, IResource {
	
	public final Host host;
	
	public String path;  // absolute or relative URL
	
	public transient boolean initialized;  // this is flag if the resource has been initialized already, e.g. from dialogs.

	public long length;   // e.g. file length in bytes
    public long lastModified; // e.g. last modification time of file as time stamp in ms (java-friendly), 0=unknown, <0=rejected
	
	
	public Resource(Host host, String path) {
		this.host = host;
		this.path = path;
	}
	
	
	/**  ------------------------------------------------------------------------------------
	 *   These methods are the basic resource interface.<br>
	 *   This is application-oriented, that's are only used/needed stuff.
	 * ------------------------------------------------------------------------------------ */
	
	/**
	 * The simple file name, e.g. 'file.txt' for 'file.txt' or 'directory/a/f.txt'
	 * 
	 */
	public String getName() {
		return host.manager.getName(this);
	}

	public String getDirectoryPath() {
		return host.manager.getDirectoryPath(this);
	}
	
	/**
     * The path returned is the full one (within its closure) relative to the root (absolute, but needs closure), regardless if relative or absolute.
	 * 
	 */
	public String getFullPath() {
		return host.manager.getFullPath(this);
	}
	
	/**
	 * The path returned is relative to the current directory (immediate parent).<br/>
	 * If this path is a directory it is related to its parent.
	 * If no parent available, the path is the same as {@link #getFullPath()}.
	 * 
	 */
	public String getRelativePath() {
		return host.manager.getRelativePath(this);
	}
	
	public boolean isDirectory() {
		return host.manager.isDirectory(this);
	}
	
	
	public boolean isLocalResource() {
		return host.manager instanceof LocalFileResourceManager;
	}
	
	/**
	 * The root of the connection: only this root is accessible within its closure
	 * 
	 */
	public Resource getRoot() {
		return host.manager.getRoot(this);
	}
	
	public boolean isRoot() {
		return "/".equals(path); // access and files do not allow device reassignments...be sure THIS one is the root
	}
	
	/**
	 * Returns the parent resource.
	 * 
	 */
	public Resource getParent() {
		return host.manager.getParent(this);
	}
	
	/**
	 * If this is file, it returns immediate directory.<br>
	 * If this is an existing directory, this returns itself.
	 * New non-existing directory returns immediate parent.
	 * 
	 */
	public Resource getDirectory() {
		return host.manager.getDirectory(this);
	}

	/**
	 * Creates a resource for a sub path of THIS resource.
	 * Relative or absolute child URLs supported.
	 * 
	 */
	public Resource createResource(String url) {
		return host.manager.createResource(this, url);
	}
	
	/**
	 * Creates a site - specific root e.g. http root
	 */
	public boolean createRootDir() throws IOException {
		return host.manager.createRootDir(this);
	}

	public boolean mkdirs() throws IOException {
		return host.manager.mkdirs(this);
	}
	
	public boolean exists(boolean force) throws IOException {
		return host.manager.exists(this, force);
	}
	public boolean exists() throws IOException {
		return host.manager.exists(this);
	}
	
	/**
	 * Deletes this resource.  
	 * @return true if resource was deleted successfully (and false if resource was not existing)
	 */
	public boolean delete() throws IOException {
		return host.manager.delete(this);
	}
	
	/**
	 * rename this resource to the new path
	 * @param newRelativePath
	 */
	public void rename(String newRelativePath) throws IOException {
		host.manager.rename(this,newRelativePath);
	}
	
	/**
	 * Fetch one level down, the first time or to refresh.
	 * If no children, they are set as empty list 
	 */
	public List<Resource> members() throws IOException {
		return host.manager.members(this);
	}
	
	public long getSize() throws IOException {
		return host.manager.getSize(this);
	}
	
	public Date getLastModified() throws IOException {
		return host.manager.getLastModified(this);
	}
	
	public void setLastModified(Date date) throws IOException {
		host.manager.setLastModified(this, date);
	}
	
	
	/** ------------------------------------------------------------
	 * 
	 *           Resource meta methods.
	 * 
	 * ------------------------------------------------------------ */
	
	/** for directories this stream is used to pass .jobs .result files, for files, plain file's content.
	 *  this stream has to be closed by caller!
	 */
	public InputStream getInputStream() throws IOException {
		return host.manager.getInputStream(this);
	}
	
	/**
	 * returns the OS specific JRE output stream. Caller has to close that stream.
	 * Mainly used for creating results.test files and file transfer.
	 */
	public OutputStream getOutputStream() throws IOException {
		return host.manager.getOutputStream(this);
	}
	
	
	/**
	 * Exact API depends on manager.
	 * This is a dynamic service facility, e.g. used for {@link HttpResourceManager} sub directory processors..
	 * 
	 * 
	 * @return written POST response content, NULL if nothing written
	 */
	public String post(String request) throws IOException {
		return host.manager.post(this, request);
	}

	public String read() throws IOException {
		return host.manager.read(this);
	}
	
	public void append(String text) throws IOException {
		host.manager.append(this, text);
	}
	
	public void write(String text) throws IOException {
		host.manager.write(this, text);
	}
	
	
	/**  -----------------------------------------------------------------
	 *  Class' method section.
	 * -------------------------------------------------------------------  */
	
	@Override
	public String toString() {
		return host.getUrlSpec() + path.substring(1); //skip '/'
	}
	
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Resource)) {
			return false;
		}
		if (host.equals(((Resource)obj).host) && path.equals(((Resource)obj).path)) {
			return true;
		}
		return false;
	}
	

	@Override
	public int hashCode() {
		return ((host != null ? host.hashCode(): 0) + (path != null? path.hashCode(): 0));
	}

    @Override
    public int compareTo(Resource other) {
        return Long.compare(lastModified, other.lastModified);
    }
	
}
