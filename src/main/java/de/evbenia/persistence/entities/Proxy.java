/*
 * Holds an HTTP proxy URL and the login data for that proxy, both filled together by setHttpProxy
 * from user input. The getters return empty strings while nothing is set.
 */
package de.evbenia.persistence.entities;

import de.evbenia.persistence.entities.http.Auth;
import de.evbenia.persistence.process.ResourceManager;

import java.net.MalformedURLException;
import java.net.URL;
import java.security.InvalidParameterException;

/**
 * This holds proxy details for protocols.
 * 
 */
public class Proxy {
	
	public URL proxyUrl;   // proxy URL including port
	public Auth proxy;     // user and password at proxy
    
	
	public String getProxyURL() {
		return (proxyUrl != null) ? proxyUrl.toString() : "";
	}
	
    public String getUserName() {
    	return (proxy != null) ? proxy.getUserName() : "";
    }
    
    public String getPassword() {
    	return (proxy != null) ? proxy.getPassword() : "";
    }
    
    // error msg on failure to set parameters
    public String setHttpProxy(String url, String id, String pw) {
    	// A blank URL leaves earlier settings untouched and reports success.
    	if (! "".equals(url.trim())) {
    		if (!url.startsWith("http")) {
    			url = "http://" + url;
    		}
    		try {
    		    proxyUrl = ResourceManager.createDirURL(url);
    		    // The credentials are bound to the parsed URL's host:port; if this throws,
    		    // proxyUrl has already been replaced.
    		    proxy = new Auth(proxyUrl.getAuthority(), id, pw);
    		} catch (MalformedURLException me) {
    			return me.getMessage();
    		} catch (InvalidParameterException ipe) {
    			return ipe.getMessage();
    		}
    	}
    	// Null means success; a failure returns the exception message instead.
    	return null;
    }
    
}
