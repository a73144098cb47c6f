package de.evbenia.persistence.process.http;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.catalina.Context;
import org.apache.catalina.Wrapper;
import org.apache.catalina.authenticator.BasicAuthenticator;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.servlets.WebdavServlet;
import org.apache.catalina.startup.Tomcat;
import org.apache.catalina.webresources.StandardRoot;
import org.apache.tomcat.util.descriptor.web.LoginConfig;
import org.apache.tomcat.util.descriptor.web.SecurityCollection;
import org.apache.tomcat.util.descriptor.web.SecurityConstraint;
import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;

import jakarta.servlet.Servlet;

/**
 * Test helper (a class rule): embedded Tomcat serving a temporary folder over WebDAV at /dav on
 * 127.0.0.1 and a free port. Override {@link #configure()} to add servlets or protection.
 */
public class WebDavServer extends ExternalResource {

	public final TemporaryFolder folder = new TemporaryFolder();
	public final Tomcat tomcat = new Tomcat();
	public Context context;
	public File root;

	@Override
	protected void before() throws Throwable {
		folder.create();
		root = folder.newFolder("dav");
		tomcat.setBaseDir(folder.newFolder("tomcat").getPath());
		Connector connector = new Connector();
		connector.setPort(0);
		connector.setProperty("address", "127.0.0.1");
		tomcat.setConnector(connector);
		context = tomcat.addContext("/dav", root.getAbsolutePath());
		StandardRoot resources = new StandardRoot(context);
		resources.setCachingAllowed(false);   // tests change files behind the server's back
		context.setResources(resources);
		Wrapper webdav = addServlet("/*", new WebdavServlet());
		webdav.addInitParameter("readonly", "false");
		webdav.addInitParameter("listings", "true");   // PROPFIND needs them
		configure();
		tomcat.start();
	}

	protected void configure() throws Exception {
	}

	@Override
	protected void after() {
		try {
			tomcat.stop();
			tomcat.destroy();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		folder.delete();
	}

	public Wrapper addServlet(String pattern, Servlet servlet) {
		Wrapper wrapper = Tomcat.addServlet(context, pattern, servlet);
		context.addServletMappingDecoded(pattern, pattern);
		return wrapper;
	}

	/** Protects /dav/secure/ by BASIC authentication in the realm 'DavRealm' for one user. */
	public void protect(String user, String password) {
		tomcat.addUser(user, password);
		tomcat.addRole(user, "dav");
		SecurityCollection collection = new SecurityCollection();
		collection.addPattern("/secure/*");
		SecurityConstraint constraint = new SecurityConstraint();
		constraint.addAuthRole("dav");
		constraint.addCollection(collection);
		context.addConstraint(constraint);
		context.setLoginConfig(new LoginConfig("BASIC", "DavRealm", null, null));
		context.getPipeline().addValve(new BasicAuthenticator());
	}

	/** Writes a file into the served folder, behind the server's back. */
	public File write(String path, String content) throws IOException {
		File file = new File(root, path);
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), content);
		return file;
	}

	public int port() {
		return tomcat.getConnector().getLocalPort();
	}

	public String url(String path) {
		return "http://127.0.0.1:" + port() + path;
	}

	/** a port on 127.0.0.1 that nobody listens on */
	public static int closedPort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/** Writes the registry file that stubs/cmd reads: values of the Internet Settings key. */
	public static void writeRegistry(String values) throws IOException {
		Files.writeString(Paths.get(System.getenv("REGISTRY_FILE")),
				"[HKEY_CURRENT_USER\\Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings]\n" + values);
	}
}
