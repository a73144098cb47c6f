package de.evbenia.persistence.entities;

import de.evbenia.persistence.entities.http.Auth;
import de.evbenia.persistence.process.ResourceManager;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * This class holds basic data of a server: a base URL, authentication, proxy settings and
 * a specific resource manager.
 * <br>
 * Base URL choices:
 * <br>- either a file system root (or '~' as home dir): file://C:/ or file://~/
 * <br>- or a root URL of an HTTP(S) server
 * <br>
 * The ResourceManager (central controller) is responsible for all file-specific stuff
 * like Resource production or file transfer.
 * Authorization (login data and proxy settings) are protocol specific data and for this reason moved to
 * related helper classes: {@link Auth}.
 *
 */
public class Host
{
	/* runtime data */
	
	public URL url;			// in this model, well-formed, the authority is well formed (procotol handlers)
	
	public Auth auth;       // http credentials (file uses NTCredentials)

	/*** derived data */
	
	public ResourceManager manager;   // which host, which protocol, which resources...
	
	public transient boolean tested;		// server has been tested OK
	
	public boolean isChanged; // base URL changed after parsing. Implies that it is new
	
	public Auth proxy; // http proxy credentials
	
	/**
	 * Creates empty, insecure host access
	 *
	 */
	public Host() {
	}
	
	/**
	 * Creates a host with URL only <br>
	 * 
	 */
	public Host(URL url) {
		this.url = url;
	}
	
	/**
	 * All sites need at least a root.<br>
	 * It it created but not initialized here.
	 * Shallow content fetch has to be done later.
	 */
	public Resource getRootResource() {
		return ResourceManager.createResource(this,"/");   // '/' is platform independent
	}
	
	/**
	 * Changes the base URL (remark it down if changed from original URL)
	 *
	 */
	public void changeURL(URL url) {
		if (url == null) {
			return;
		}
		isChanged = !url.equals(this.url);
		this.url = url;
		if (auth != null) {
			auth.setAuthority(url.getAuthority()); // always same site
		}
	}
	
	public String getUrlSpec() {
		URL url = getUrl();
		return (url != null) ? url.toString() : "";
	}
	
	public void setUrlSpec(String urlStr) {
		if (urlStr == null) {
			urlStr = "";
		}
		try {
			url = ResourceManager.createDirURL(urlStr);
		} catch (MalformedURLException mue) {
			// keep previous URL
		}
	}
	
	public URL getUrl() {
		return url;
	}
	
	public String getPath() {
		URL url = getUrl();
		return (url != null) ? url.getPath() : null;
	}
	
	public String getProtocol() {
		URL url = getUrl();
		return (url != null) ? url.getProtocol() : "";
	}
	
	public boolean isProtected() {
		if (auth != null) {
			return true;
		}
		return false;
	}
	
	public String getUserName() {
		return (auth != null) ? auth.getUserName() : "";
	}
	
	public void setUserName(String user) {
		if (url == null) {
			return;
		}
		if (user == null || "".equals(user.trim())) {
			auth = null; // everything cleared for simplicity (may be too brutal in exchange of some doubtful cases)
		} else {
			if (auth == null) {
				auth = new Auth(url.getAuthority()); // HTTP credentials
			}
			auth.setUserName(user);
		}
	}
	
	public void addAuth(Auth auth) {
		if (manager != null) {
			manager.addAuth(auth); // e.g. protocol specifics for file
		}
		this.auth = auth;
	}
	
	public String getPassword() {
		return (auth != null) ? auth.getPassword() : "";
	}
	
	public boolean setPassword(String pw) {
		if (pw == null) {
			pw = "";
		}
		if (auth == null) {
			return false;
		}
		return auth.setPassword(pw);
	}
	
	public void addProxy(Auth proxy) {
		if (manager != null) {
			manager.addAuth(proxy); // e.g. protocol specifics for file
		}
		this.proxy = proxy;
	}

	@Override
	public String toString() {
		return "Host: " + ((url != null) ? url.toString() : "no URL yet");
	}

	@Override
	public boolean equals(Object obj) {
		
		if (obj == this) {
			return true;
		}
		if (!(obj instanceof Host)) {
			return false;
		}

		if (url == null) {
			if (((Host)obj).url == null) {
				return true;
			}
			return false;
		}
		return url.equals(((Host) obj).url);
	}

	@Override
	public int hashCode() {
		return url != null ?  url.hashCode() : super.hashCode();
	}
	
}
