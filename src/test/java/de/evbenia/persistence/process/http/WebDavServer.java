package de.evbenia.persistence.process.http;

import java.io.File;
import java.nio.file.Files;

import org.apache.catalina.Context;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.servlets.WebdavServlet;
import org.apache.catalina.startup.Tomcat;
import org.apache.catalina.webresources.StandardRoot;

import jakarta.servlet.Servlet;

/** Test helper: embedded Tomcat serving a folder over WebDAV at /dav on 127.0.0.1 and a free port. */
public class WebDavServer {

	public final Tomcat tomcat = new Tomcat();
	public final Context context;
	public final File root;

	public WebDavServer(File root) throws Exception {
		this.root = root;
		tomcat.setBaseDir(Files.createTempDirectory("tomcat").toString());
		Connector connector = new Connector();
		connector.setPort(0);
		connector.setProperty("address", "127.0.0.1");
		tomcat.setConnector(connector);
		context = tomcat.addContext("/dav", root.getAbsolutePath());
		StandardRoot resources = new StandardRoot(context);
		resources.setCachingAllowed(false);   // tests change files behind the server's back
		context.setResources(resources);
		org.apache.catalina.Wrapper webdav = addServlet("/*", new WebdavServlet());
		webdav.addInitParameter("readonly", "false");
		webdav.addInitParameter("listings", "true");   // PROPFIND needs them
	}

	public org.apache.catalina.Wrapper addServlet(String pattern, Servlet servlet) {
		org.apache.catalina.Wrapper wrapper = Tomcat.addServlet(context, pattern, servlet);
		context.addServletMappingDecoded(pattern, pattern);
		return wrapper;
	}

	public WebDavServer start() throws Exception {
		tomcat.start();
		return this;
	}

	public String url(String path) {
		return "http://127.0.0.1:" + tomcat.getConnector().getLocalPort() + path;
	}

	public void stop() throws Exception {
		tomcat.stop();
		tomcat.destroy();
	}
}
