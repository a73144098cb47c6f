package de.evbenia.persistence.entities.http;

import de.evbenia.core.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.auth.NTCredentials;
import org.apache.http.auth.UsernamePasswordCredentials;

/**
 * This class is HTTP(S)-specific, allows authentication for http protocols owned by a host.
 * <br>
 * It contains the fairly generic pieces which are used for http sites and proxies: user name, password, authority area.
 * The authority area is where the login credentials are valid: host:port (authority) and optionally a realm.
 * <br>
 * HTTP-specific protocol information like auth schemes (BASIC, NTLM) are *not* stored here, but in {@link HttpResourceManager}
 */
public class Auth
{

	private String userName = "";   // empty means no credentials
	private String password = "";
	private String authority;   // host.domain:port mandatory
	
	public String realm;   // if unclear or unknown: null
	public boolean ok;     // fast return for (successfully) checked connections
	public boolean hasProxy; // this auth owns an HTTP proxy definition, same user and authority assumed
	
	/*** apache http client values */
	public transient NTCredentials ntCredentials;
	public transient UsernamePasswordCredentials upCredentials;
	
	public Auth() {
	}

	public Auth(Auth auth) {
		this(auth.getAuthority(), auth.getUserName(), auth.getPassword());
		realm = auth.realm;
	}

	/**
	 */
	public Auth(String authority) {
		if (authority == null) {
			throw new NullPointerException("Auth needs an authority");
		}
		this.authority = authority;
	}

	public Auth(String authority, String user, String pw) {
		this(authority);
		setUserName(user);
		setPassword(pw);
	}
    
	/**
	 * This is for saving a simple obfuscated version of credentials.
	 * In fact not safe enough.
	 */
    public String getEncrypted() {
    	return ! "".equals(userName) ? encrypt(userName) + "/" + encrypt(password) : "" ;
    }
    
	/**
	 * Restores credentials from their obfuscated form.
	 * @param input As obfuscated credentials
	 */
    public void setEncrypted(String input) {
    	if (input == null) {
    		return;
    	}
    	String[] parts = input.split("/");
    	if (parts == null || parts.length != 2) {
    		return;
    	}
    	userName = decrypt(parts[0]);
    	password = decrypt(parts[1]);
    	
    	ntCredentials = null;
    	upCredentials = null;
    }

    
	/**
	 * Any change of user clears password and login
	 */
	public void setUserName(String user) {
		user = user.trim();
		if (! userName.equals(user)) {
			password = ""; // no longer valid
			ntCredentials = null;  // dito
			upCredentials = null;
		}
		userName = user;
	}
	
	public String getUserName() {
		return userName;
	}

	/**
	 * @return false if user not set OK
	 */
	public boolean setPassword(String pw) {
		if ("".equals(userName)) {
			return false;
		}
		if (! password.equals(pw)) {
			ntCredentials = null;
			upCredentials = null;
		}
		password = pw;
		return true;
	}
	
	public String getPassword() {
		return password;
	}
	
	/**
	 * The 'full authority', e.g. 'host:port;realm' (port assumed to be 80 if missing)
	 */
	public String getAuthorityAndRealm() {
		String auth = authority;
		if (! auth.contains(":")) {
			auth = auth + ":80";
		}
		return auth + (realm != null ? ";" + realm : "");
	}

	/**
	 * The (strict) authority part, e.g. 'host:port'
	 */
	public String getAuthority() {
		return authority;
	}

	/**
	 * The (strict) authority part, e.g. 'host:port'
	 */
	public void setAuthority(String authority) {
		this.authority = authority;
	}

	public boolean isTested() {
		return ok;
	}

	/** -------------------------------------------------------------
	 * 
	 * encryption helpers
	 * --------------------*/
	
	private String encrypt(String input) {
		 char[] chars = input.toCharArray();
		 StringBuilder sb = new StringBuilder();
		 long yy = 0;
		 for (int i = 0; i < chars.length; i ++) {
			 yy = (yy << 16) + chars[i];    // pack up to 4 chars
			 if (i % 4 != 3) continue;
			 sb.append((yy * 2L - 17L)).append(",");
			 yy = 0;
		 }
		 if (yy != 0) sb.append((yy * 2L - 17L));
		 return sb.toString();
	}
	
	private String decrypt(String input) {
		String[] parts = input.split(",");
		List<Integer> chars = new ArrayList<Integer>();
		long yy;
		for (int j = parts.length - 1; j >= 0; j--) {
			yy = 0;
			try {
			  yy = (new Long(parts[j]) + 17L) / 2L;
			} catch (NumberFormatException nfe) {
				return "";
			}
			for (int i = 0; i < 4; i++){
				chars.add((int)(yy & 0xFFFF));   // unpack one char
				yy = yy >> 16;
				if (yy == 0) break;
			}
		}
		StringBuilder sb = new StringBuilder();
		 for (int i = chars.size() - 1; i >= 0; i--) {
			 sb.append((char)chars.get(i).intValue());
		 }
		return sb.toString();
	}
	
	/** -------------------------------------------------------------
	 * 
	 *    java library contracts section
	 *  -------------------------------------------------------------- */
	
	@Override
	public String toString() {
		String cred = " [noCredentials]";
		if (! "".equals(userName)) {
			cred = " [" + getUserName() + "]";
		}
		return "Auth: " + authority + (realm != null ? ";" + realm : "") + cred;
	}

	@Override
	public boolean equals(Object obj) {
		if (! (obj instanceof Auth)) {
			return false;
		}
		Auth o = (Auth) obj;
		if (StringUtil.equal(userName, o.userName) && StringUtil.equal(password, o.password)
			&& StringUtil.equal(authority, o.authority) && StringUtil.equal(realm, o.realm) ) {
			return true;
		}
		return false;
	}
	
	@Override
	public int hashCode() {
		return userName.hashCode() + password.hashCode()
		       + (authority!=null? authority.hashCode(): 0) + (realm!=null? realm.hashCode(): 0);
	}


}
