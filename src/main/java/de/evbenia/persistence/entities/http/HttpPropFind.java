package de.evbenia.persistence.entities.http;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.utils.DateUtils;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * WebDAV PROPFIND of depth 1: lists a collection (or a file) with length and last modification.
 */
public class HttpPropFind extends HttpEntityEnclosingRequestBase
{
	private static final String DAV = "DAV:";

	/**
	 * Depth 1 asks for the resource itself and its direct children only; the body requests just
	 * the content length and the last modification time.
	 */
	public HttpPropFind(String uri) {
		setURI(URI.create(uri));
		setHeader("Depth", "1");
		setEntity(new StringEntity("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
				+ "<D:propfind xmlns:D=\"DAV:\"><D:prop><D:getcontentlength/><D:getlastmodified/></D:prop></D:propfind>",
				ContentType.create("text/xml", "UTF-8")));
	}

	@Override
	public String getMethod() {
		return "PROPFIND";
	}

	/**
	 * Parses the multistatus answer: one member per response, its href as decoded server path.
	 */
	public static ResponseContainer getResponses(HttpResponse response) throws IOException {
		// The container gets no host, because the answer alone does not tell which host was asked.
		ResponseContainer container = new ResponseContainer(null);
		HttpEntity entity = response.getEntity();
		// No body means an empty listing rather than an error.
		if (entity == null) {
			return container;
		}
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Namespace awareness is needed; without it getElementsByTagNameNS finds no DAV:
			// elements.
			factory.setNamespaceAware(true);
			NodeList responses = factory.newDocumentBuilder().parse(entity.getContent())
					.getElementsByTagNameNS(DAV, "response");
			for (int i = 0; i < responses.getLength(); i++) {
				Element element = (Element) responses.item(i);
				RemoteResource member = new RemoteResource();
				member.href = new URI(getText(element, "href")).getPath();
				String length = getText(element, "getcontentlength");
				// An empty text stands for a missing length, which collections usually have, and
				// becomes 0.
				member.length = length.isEmpty() ? 0 : Long.parseLong(length);
				member.lastModified = DateUtils.parseDate(getText(element, "getlastmodified"));
				container.addMember(member);
			}
		} catch (ParserConfigurationException | SAXException | URISyntaxException | NumberFormatException e) {
			// Parse failures, a malformed href and a non-numeric length all become one IOException
			// for the caller.
			throw new IOException("Bad WebDAV listing", e);
		}
		return container;
	}

	/** the first non-empty text of the named DAV: element, "" if there is none */
	private static String getText(Element parent, String name) {
		// This searches all descendants, so a property found in any propstat of the response is
		// used.
		NodeList nodes = parent.getElementsByTagNameNS(DAV, name);
		for (int i = 0; i < nodes.getLength(); i++) {
			String text = nodes.item(i).getTextContent().trim();
			if (!text.isEmpty()) {
				return text;
			}
		}
		return "";
	}
}
