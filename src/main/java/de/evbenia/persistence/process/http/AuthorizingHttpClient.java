/*
 * Extends the Apache HTTP client so that each request for a Resource runs with the host's stored
 * credentials, an optional proxy, and a redirect strategy that can move the host to a new base
 * URL. The synchronized execute(request, res) records the resource and the current request per
 * thread in two maps. The redirect strategy and the NEW_AUTH_ADDED listener read those maps to
 * find the resource in flight, and the redirect strategy swaps in the follow-up request, which
 * execute re-reads before each attempt. After a failed connection it may fall back to proxies
 * taken from the user's registry settings or from setProxy, kept in static fields shared by all
 * instances.
 */
package de.evbenia.persistence.process.http;

import de.evbenia.core.logging.I18NWrapper;
import de.evbenia.core.logging.Logger;
import de.evbenia.core.logging.Message;
import de.evbenia.core.notification.Listener;
import de.evbenia.core.notification.Notifier;
import de.evbenia.core.utils.FileUtil;
import de.evbenia.core.utils.StringUtil;
import de.evbenia.persistence.entities.Resource;
import de.evbenia.persistence.entities.http.Auth;
import de.evbenia.persistence.process.ResourceManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLPeerUnverifiedException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NoHttpResponseException;
import org.apache.http.ProtocolException;
import org.apache.http.auth.params.AuthPNames;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.RedirectStrategy;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.AuthPolicy;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultRedirectStrategy;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.params.SyncBasicHttpParams;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

/**
 * This global httpClient provides additional functionality such as
 * authorization, redirects, etc.
 * 
 */
public class AuthorizingHttpClient extends DefaultHttpClient
{

	/**
	 * Messages go to the logger named HTTPTrace; execute builds its trace text only when debug
	 * logging is on and writes it once in its finally block.
	 */
	private final Log log = LogFactory.getLog("HTTPTrace");

	/**
	 * When true, a connection or unknown-host failure starts a proxy search; selectProxy also asks
	 * the user to confirm a proxy while more than one candidate is left.
	 */
	public static boolean useProxy = false;
	public static boolean selectProxy = false;
	/**
	 * Candidate proxies, null until the first search in getProxies or a call to setProxy; proxies
	 * that fail are removed, so the list shrinks across calls.
	 */
	private static List<HttpHost> proxies;
	/**
	 * Lower-cased host names that have needed a proxy, so later requests to these hosts start with
	 * a proxy instead of failing first.
	 */
	private static Set<String> needProxy = new HashSet<String>();

	private RedirectStrategy redirectStrategy;
	private HttpCredentialsProvider credentialsProvider;

	/**
	 * Keyed by thread so that callbacks run inside execute(request) can find the resource and the
	 * latest request; the finally block of execute removes the entries.
	 */
	private Map<Thread, Resource> resources = new HashMap<Thread, Resource>();
	private Map<Thread, HttpUriRequest> requests = new HashMap<Thread, HttpUriRequest>();

	/**
	 * createHttpParams reads this field, so whenever it changes the params must be rebuilt through
	 * setParams(null).
	 */
	private HttpHost proxy;
	private HttpContext context = null;

	/**
	 * This method extends the execute method of DefaultHttpClient allowing retries
	 * each of up to three times.
	 * 
	 * @param request
	 *            HttpRequest object to execute
	 * @param res
	 *            resource the request refers to
	 * @return HttpResponse object
	 * @throws IOException
	 *             I/O exceptions
	 */
	public synchronized HttpResponse execute(HttpUriRequest request, Resource res) throws IOException
	{
		StringBuilder msg = new StringBuilder();
		try
		{
			resources.put(Thread.currentThread(), res);
			requests.put(Thread.currentThread(), request);
			// Makes sure the provider exists and its listener is hooked before any credentials are
			// registered.
			createCredentialsProvider();
			// Stored host and proxy credentials are registered under their authority and realm, so
			// the provider can answer challenges without asking again.
			if (res.host.auth != null)
				credentialsProvider.register.put(res.host.auth.getAuthorityAndRealm(), res.host.auth);
			HttpHost usedProxy = proxy;
			if (res.host.proxy != null)
			{
				credentialsProvider.register.put(res.host.proxy.getAuthorityAndRealm(), res.host.proxy);
				// The authority is "host" or "host:port", e.g. "proxy:3128" gives
				// HttpHost("proxy", 3128); a non-numeric port throws, so proxy stays unchanged and
				// the host is not added to needProxy.
				String authority[] = res.host.proxy.getAuthority().split(":");
				try
				{
					if (authority.length == 1)
						proxy = new HttpHost(authority[0]);
					if (authority.length == 2)
						proxy = new HttpHost(authority[0], Integer.parseInt(authority[1]));
					HttpCredentialsProvider.proxy = proxy;
					needProxy.add(res.host.getUrl().getHost().toLowerCase());
				} catch (Exception e)
				{
				}
			} else if (needProxy.contains(res.host.getUrl().getHost().toLowerCase()))
			{
				// The host is known to need a proxy but none is given: reuse the proxy last stored
				// in HttpCredentialsProvider, or else the first candidate.
				if (HttpCredentialsProvider.proxy != null)
					proxy = HttpCredentialsProvider.proxy;
				else if (proxies != null && !proxies.isEmpty())
					proxy = proxies.get(0);
			}
			// A new proxy needs new params; createHttpParams builds them with it.
			if (proxy != null && !proxy.equals(usedProxy))
				setParams(null);
			// The strategy is built once and reused; it is set before execution so that redirects
			// can update the host.
			setRedirectStrategy(getExtendedRedirectStrategy());  

			HttpResponse response = null;
			// Each pass runs the current request; the loop ends early on a non-401 response, or on
			// a 401 for which no new credentials were obtained.
			retry : for (int i = 0; i < 3; i++) // three trials
			{
				if (log.isDebugEnabled())
					msg.append(request.getRequestLine() + (i > 0 ? " " + (i + 1) + ". attempt" : ""));
				// Re-read because a redirect during the previous attempt replaces this thread's
				// request entry.
				request = requests.get(Thread.currentThread());
				IOException connectError = null;
				try
				{
					response = execute(request);
					int statusCode = response.getStatusLine().getStatusCode();
					if (log.isDebugEnabled())
						msg.append(" --> status " + statusCode + StringUtil.CRLF);
					
					// A 401 leads to a retry only when updateCredentials reports new credentials
					// for the host; any other status ends the loop with this response.
					if ((statusCode != HttpStatus.SC_UNAUTHORIZED) || !credentialsProvider.updateCredentials(res.host.auth))
						break retry;
				} 
				catch (NoHttpResponseException e)
				{
					// retry
				} catch (ConnectException e)
				{
					connectError = e;
					if (log.isDebugEnabled())
						msg.append(e + StringUtil.CRLF);
				} catch (UnknownHostException e)
				{
					connectError = e;
					if (log.isDebugEnabled())
						msg.append(e + StringUtil.CRLF);
				} catch (IllegalStateException e)
				{
					if (log.isDebugEnabled())
						msg.append(e + StringUtil.CRLF);
					// The wrapped IOException is caught by the outer catch-all and ends up as
					// NoConnectionException "other error".
					throw new IOException("Invalid web connection state.", e);
				} 
				// Only connection failures get here; with useProxy off, or with no candidate left,
				// the original error is rethrown and translated below.
				if (connectError != null)
				{
					if (useProxy)
					{
						// The first failure runs the registry search; on later failures the proxy
						// just tried is dropped before the next one is chosen.
						if (proxies == null) // try to find a proxy
							proxies = getProxies();
						else if (proxy != null && proxies != null && !proxies.isEmpty())
							proxies.remove(proxy); // this one did not work - remove it
						if (proxies != null)
						{
							while (!proxies.isEmpty())
							{
								proxy = proxies.get(0);
								Message confirm = Message.createConfirmMessage(new I18NWrapper("use proxy: " + proxy));
								// With selectProxy on, a declined confirmation drops that proxy
								// and offers the next one; the last remaining proxy is used
								// without asking.
								if (selectProxy && proxies.size() != 1 && !Logger.logMessage(confirm))
								{
									proxies.remove(proxy);
									continue;
								}
								HttpCredentialsProvider.proxy = proxy;
								setParams (null);
								// Setting i to 0 before continuing makes the loop increment it to
								// 1, so the new proxy gets two attempts; the host is remembered in
								// needProxy.
								i = 0;
								needProxy.add(res.host.getUrl().getHost().toLowerCase());
								continue retry;
							}
						}
					}
					throw connectError; // create a useful error message outside

				}
				// The body of a response that is not returned is consumed, so its connection is
				// released before the next attempt.
				if (response != null)
					EntityUtils.consume(response.getEntity());
			}
			// If all three attempts pass without a break, this is the last response obtained, or
			// null if no attempt produced one.
			return response;
		} catch (ConnectException e)
		{
			// Connection-level failures become NoConnectionException with a short text;
			// UserCanceledException passes through unchanged.
			throw new NoConnectionException(e.getMessage());
		} catch (UnknownHostException e)
		{
			throw new NoConnectionException("unknown host: " + e.getMessage());
		} catch (SSLPeerUnverifiedException e)
		{
			throw new NoConnectionException("You need to open your Java security settings to allow peer certificates");
		} catch (UserCanceledException e)
		{
			throw e;
		} catch (Exception e)
		{
			if (log.isDebugEnabled())
				msg.append(e + StringUtil.CRLF);
			throw new NoConnectionException("other error", e);
		} finally
		{
			if (log.isDebugEnabled())
				log.debug(msg.toString());
			// Cleared even on failure, so a reused thread never sees a stale resource or request.
			resources.remove(Thread.currentThread());
			requests.remove(Thread.currentThread());

		}
	}

	@Override
	protected HttpParams createHttpParams()
	{
		// Runs whenever the params are null; a set proxy becomes the default route, and proxy
		// authentication tries NTLM, Digest and Basic in that order.
		HttpParams params = new SyncBasicHttpParams();
		setDefaultHttpParams(params);
		HttpProtocolParams.setUserAgent(params, "EVBENIA-HttpClient/5.0");
		if (proxy != null)
		{
			params.setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
			final List<String> authpref = Collections
					.unmodifiableList(Arrays.asList(AuthPolicy.NTLM, AuthPolicy.DIGEST, AuthPolicy.BASIC));
			params.setParameter(AuthPNames.PROXY_AUTH_PREF, authpref);
		}
		return params;
	}

	@Override
	protected CredentialsProvider createCredentialsProvider()
	{
		// Created once per client; hooking the listener here ties NEW_AUTH_ADDED events to this
		// client's maps and proxy.
		if (credentialsProvider == null)
		{
			credentialsProvider = new HttpCredentialsProvider();
			hookListeners();
		}
		return credentialsProvider;
	}

	@Override
	protected HttpContext createHttpContext()
	{
		if (context == null)
		{
			// Cached, so the authentication state carries over between executions on this client.
			context = super.createHttpContext(); // AuthState etc.
		}
		return context;
	}

	private RedirectStrategy getExtendedRedirectStrategy()
	{
		if (redirectStrategy == null)
		{
			redirectStrategy = new DefaultRedirectStrategy()
			{
				@Override
				public boolean isRedirected(HttpRequest request, HttpResponse response, HttpContext context)
						throws ProtocolException
				{
					if (response == null)
					{
						throw new IllegalArgumentException("HTTP response may not be null");
					}
					int statusCode = response.getStatusLine().getStatusCode();
					Header locationHeader = response.getFirstHeader("location");
					// Only 301, 302, 303 and 307 with a Location header redirect; a missing header
					// falls through to default and returns false.
					switch (statusCode)
					{
						case HttpStatus.SC_MOVED_TEMPORARILY:
						case HttpStatus.SC_MOVED_PERMANENTLY: // permanent redirect
						case HttpStatus.SC_SEE_OTHER:
						case HttpStatus.SC_TEMPORARY_REDIRECT:
							if (locationHeader != null)
								return true;
						default:
							return false;
					}
				}

				@Override
				public HttpUriRequest getRedirect(HttpRequest request, HttpResponse response, HttpContext context)
						throws ProtocolException
				{
					URI uri = getLocationURI(request, response, context);
					try
					{
						Resource res = resources.get(Thread.currentThread());
						String path = res.getRelativePath();
						String path2 = uri.getPath();
						if (path2.endsWith(path))
							path2 = path2.substring(0, path2.length() - path.length() + 1);
						URL url = new URL(uri.getScheme() + "://" + uri.getHost()
								+ (uri.getPort() >= 0 ? ":" + uri.getPort() : "") + path2);
						URL current = res.host.getUrl();
						boolean sameHost = current != null && current.getHost() != null
								&& current.getHost().equalsIgnoreCase(uri.getHost());
						boolean downgrade = current != null && "https".equalsIgnoreCase(current.getProtocol())
								&& !"https".equalsIgnoreCase(uri.getScheme());
						// The host URL moves only for a redirect to the same host name that does
						// not leave https; the credentials are registered again after the change.
						if (sameHost && !downgrade)
						{
							res.host.changeURL(url);
							if (res.host.auth != null)
								credentialsProvider.register.put(res.host.auth.getAuthorityAndRealm(), res.host.auth);
						}
					} catch (MalformedURLException e)
					{ // ignore
					}
					// The follow-up request keeps the original method and is stored for this
					// thread, where execute picks it up on a retry.
					String method = request.getRequestLine().getMethod();
					HttpUriRequest redirect = HttpRequestFactory.getRequest(method, uri.toString());
					requests.put(Thread.currentThread(), redirect);
					return redirect;
				}
			};
		}
		return redirectStrategy;
	}

	private void hookListeners()
	{
		Notifier.addListener(new Listener(this, credentialsProvider.NEW_AUTH_ADDED, 4)
		{
			@Override
			public void handleEvent(Notifier.Notification event)
			{
				// Null data marks a failed authentication; otherwise the auth becomes the host's
				// proxy auth when its authority matches the current proxy, else the host auth, and
				// the host is flagged as changed.
				Auth auth = (Auth) event.data;
				if (auth == null)
					return; // failed authentication
				Resource res = resources.get(Thread.currentThread());
				if (proxy != null && auth.getAuthority().equals(proxy.toHostString()))
				{
					res.host.proxy = auth;
				} else
					res.host.auth = auth;
				res.host.isChanged = true;
			}
		});
	}

	/**
	 * Reads the current user's Internet Settings with the reg query command; returns null if the
	 * command cannot run, otherwise a list that may be empty.
	 */
	private List<HttpHost> getProxies()
	{
		String result = "";
		try
		{
			String cmd = "reg query \"HKEY_CURRENT_USER\\Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings\"";

			String[] cmdarr = new String[3];
			cmdarr[0] = "cmd";
			cmdarr[1] = "/c";
			cmdarr[2] = cmd;

			Process p = Runtime.getRuntime().exec(cmdarr);
			result = FileUtil.read(p.getInputStream());
		} catch (IOException e)
		{
			return null;
		}
		List<HttpHost> proxies = new ArrayList<HttpHost>();
		if (!"".equals(result))
		{
			boolean proxyEnabled = false;
			String proxyServer = "";
			String[] rows = result.split(StringUtil.CRLF);
			for (int i = 0; i < rows.length; i++)
			{
				// An AutoConfigURL value is fetched as a resource and each "PROXY a.b.c.d:port"
				// entry in it is added once; read errors are ignored.
				if (rows[i].toLowerCase().contains("autoconfigurl"))
				{
					String[] tmp = rows[i].split(" +");
					if (tmp.length > 0)
						result = tmp[tmp.length - 1];
					Resource autoProxyFile = ResourceManager.createResource(result);
					try (InputStream stream = autoProxyFile.getInputStream())
					{
						BufferedReader br = new BufferedReader(new InputStreamReader(stream));
						String line = "";
						Pattern pattern = Pattern.compile("PROXY (\\d+\\.\\d+\\.\\d+\\.\\d+):(\\d+)");
						while ((line = br.readLine()) != null)
						{
							Matcher matcher = pattern.matcher(line);
							while (matcher.find())
							{
								String host = null;
								int port = 80;
								try
								{
									host = matcher.group(1);
									port = Integer.parseInt(matcher.group(2));
								} catch (Exception e)
								{
								} // convert port to int, invalid values are ignored

								if (host != null)
								{
									HttpHost proxy = new HttpHost(host, port);
									if (!proxies.contains(proxy))
										proxies.add(proxy);
								}
							}
						}
						br.close();
					} catch (IOException e)
					{
					}
				}
				else if (rows[i].toLowerCase().contains("proxyserver"))
				{
					String[] tmp = rows[i].split(" +");
					if (tmp.length > 0)
						proxyServer = tmp[tmp.length - 1];
				} else if (rows[i].toLowerCase().contains("proxyenable"))
				{
					String[] tmp = rows[i].split(" +");
					// ProxyEnable counts as on when its last token ends with "1".
					proxyEnabled = tmp.length > 0 && tmp[tmp.length - 1].endsWith("1");
				}
			}
			if (proxyEnabled)
			{
				// ProxyServer is used only when ProxyEnable is on, and only in the dotted IPv4
				// form with a port; other forms are skipped.
				Pattern pattern = Pattern.compile("(\\d+\\.\\d+\\.\\d+\\.\\d+):(\\d+)");
				Matcher matcher = pattern.matcher(proxyServer);
				if (matcher.find())
				{
					String host = null;
					int port = 80;
					try
					{
						host = matcher.group(1);
						port = Integer.parseInt(matcher.group(2));
					} catch (Exception e)
					{
					} // convert port to int, invalid values are ignored

					if (host != null)
					{
						HttpHost proxy = new HttpHost(host, port);
						if (!proxies.contains(proxy))
							proxies.add(proxy);
					}
				}
			}
		}
		return proxies;
	}

	/**
	 * Set a single proxy. (overrides automatic settings)
	 * 
	 * @param url
	 */
	public static void setProxy(String url)
	{
		String[] tmp = url.split(":");
		String host = null;
		int port = 80;
		try
		{
			host = tmp[0];
			port = Integer.parseInt(tmp[1]);
		} catch (Exception e)
		{
		} // convert port to int, invalid values are ignored

		if (host != null)
		{
			proxies = new ArrayList<HttpHost>();
			HttpHost proxy = new HttpHost(host, port);
			proxies.add(proxy);
		}
	}
}
