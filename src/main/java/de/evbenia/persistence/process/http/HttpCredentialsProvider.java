/*
 * Supplies credentials to the HTTP client from an in-memory register of Auth entries keyed by
 * authority and optional realm. getCredentials tries the exact key for the scope, then looser
 * keys, and copies any stored user name and password into the Auth for this scope. If either value
 * is still empty, it asks listeners through a REQUIRE_CREDENTIALS notification to fill them in. A
 * null authority after that call means the user canceled. New or completed entries are stored via
 * addAuth and announced with NEW_AUTH_ADDED, and the static proxy decides when a prompt is labeled
 * with the "Firewall" realm.
 */
package de.evbenia.persistence.process.http;

import de.evbenia.core.notification.EventType;
import de.evbenia.core.notification.Notifier;
import de.evbenia.persistence.entities.http.Auth;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.NTCredentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;

public class HttpCredentialsProvider implements CredentialsProvider {

  //Notification events for auth mangling
  public static final EventType REQUIRE_CREDENTIALS = new EventType();
  public final EventType NEW_AUTH_ADDED = new EventType();
  
  //Proxy handling
  //Null means no proxy
  public static HttpHost proxy = null;

  public final Map<String,Auth> register = new HashMap<String,Auth>();

  @Override
  public Credentials getCredentials(AuthScope scope) {
    // Keys have the form host[:port][;realm]; the port is left out when negative and the realm
    // when absent, so host srv, port 8080, realm dav gives "srv:8080;dav".
    String authority = scope.getHost() + (scope.getPort() >= 0 ? (":" + scope.getPort()) : "");
    String realm = scope.getRealm() != null ? scope.getRealm() : "";
    String authorityAndRealm = authority + (realm.isEmpty() ? "" : (";" + realm));
    
    Auth auth = register.get(authorityAndRealm);
    // No exact entry means a fresh Auth is built, and isChanged makes it be registered and
    // announced further down.
    boolean isChanged = auth == null;
    Auth current = auth != null ? auth : new Auth(authority);
    
    if (isChanged) {
      // Fallbacks run from most to least specific: authority, host with realm, host, then any
      // entry for the same host on another port or realm.
      auth = register.get(authority);
      if (auth == null) {
        auth = register.get(scope.getHost() + (realm.isEmpty() ? "" : (";" + realm)));
      }
      if (auth == null) {
        auth = register.get(scope.getHost());
      }
      if (auth == null) {
        // The last fallback strips ":port" from each stored authority and compares host names
        // ignoring case; the first match in HashMap iteration order wins.
        authority = scope.getHost();
        for (Auth test : register.values()) {
          String otherAuthority = test.getAuthority();
          if (otherAuthority == null) {
            continue;
          }
          int pos = otherAuthority.indexOf(":");
          if (pos > 0) {
            otherAuthority = otherAuthority.substring(0, pos);
          }
          if (otherAuthority.equalsIgnoreCase(authority)) {
            auth = test;
            break;
          }
        }
      }
    }
    
    if (auth != null) {
      current.setUserName(auth.getUserName());
      current.setPassword(auth.getPassword());
    }
    // With a realm present, the entry takes it and is registered under its own key if that key is
    // missing, so later lookups for this scope match exactly.
    if (!realm.isEmpty()) {
      current.realm = realm;
      if (!register.containsKey(current.getAuthorityAndRealm())) {
        addAuth(current);
      }
    }
    
    String userName = current.getUserName();
    String password = current.getPassword();
    if (userName.isEmpty() || password.isEmpty()) {
      String oldAuth = current.getAuthority();
      // For proxy prompts the realm is "Firewall" only while listeners run, and is reset to null
      // afterwards.
      if (proxy != null && (oldAuth == null || oldAuth.equals(proxy.toHostString()))) {
        current.realm = "Firewall";
      }
      Notifier.notify(REQUIRE_CREDENTIALS, current);
      // Listeners signal cancel by nulling the authority; it is restored before throwing so the
      // stored entry keeps its key.
      if (current.getAuthority() == null) {
        current.setAuthority(oldAuth);
        throw new UserCanceledException();
      }
      if (proxy != null && (oldAuth == null || oldAuth.equals(proxy.toHostString()))) {
        current.realm = null;
      }
      userName = current.getUserName();
      password = current.getPassword();
      // Values supplied by a listener mark the entry changed, so it is stored and announced below.
      if (!userName.isEmpty() && !password.isEmpty()) {
        isChanged = true;
      }
    }
    if (isChanged) {
      addAuth(current);
      current.ok = true;
      Notifier.notify(NEW_AUTH_ADDED, current);
    }
    // NTLM scopes get NTCredentials with an empty workstation and the USERDOMAIN environment
    // variable as domain; other schemes get UsernamePasswordCredentials. Both objects are cached
    // on the Auth and reused, so they keep the values they were built with.
    if (scope.getScheme() != null) {
      if ("ntlm".equals(scope.getScheme().toLowerCase())) {
        if (current.ntCredentials == null) {
          current.ntCredentials = new NTCredentials(userName, password, "", System.getenv("USERDOMAIN"));
        }
        return current.ntCredentials;
      }
    }
    if (current.upCredentials == null) {
      current.upCredentials = new UsernamePasswordCredentials(userName, password);
    }
    return current.upCredentials;
  }

  /**
   * The client cannot push credentials in; entries change only through addAuth and the public
   * register.
   */
  @Override
  public void setCredentials(AuthScope scope, Credentials credentials) {
    //Nothing to do
  }

  @Override
  public void clear() {
    //Nothing to do
  }

  /**
   * An entry with the same authority-and-realm key is replaced.
   */
  public void addAuth(Auth auth) {
    register.put(auth.getAuthorityAndRealm(), auth);
  }
  
  /**
   * Returns false without prompting when auth is null or nobody listens for REQUIRE_CREDENTIALS.
   * Otherwise it prompts, stores and announces auth, then returns true, or throws
   * UserCanceledException on cancel.
   */
  public boolean updateCredentials(Auth auth) {
    //Is someone listening at all?
    if (!Notifier.hasListeners(HttpCredentialsProvider.REQUIRE_CREDENTIALS) || auth == null) {
      return false;
    }
    String oldAuth = auth.getAuthority();
    //Listeners update the auth; a null authority means the user canceled
    Notifier.notify(HttpCredentialsProvider.REQUIRE_CREDENTIALS, auth);
    if (auth.getAuthority() == null) {
      auth.setAuthority(oldAuth);
      throw new UserCanceledException();
    }
    addAuth(auth);
    Notifier.notify(NEW_AUTH_ADDED, auth);
    return true;
  }

}
