/*
 * Checks that when proxy selection asks the caller, a declined proxy from an auto-config script is
 * never contacted and a later one serves the request. A listener records each question and answers
 * no. A counting socket shows that no connection reached the declined proxy.
 */
package de.evbenia.persistence.process.http;

import static org.junit.Assert.*;

import de.evbenia.core.logging.I18NMessages;
import de.evbenia.core.logging.Logger;
import de.evbenia.core.logging.Message;
import de.evbenia.core.notification.Listener;
import de.evbenia.core.notification.Notifier;
import de.evbenia.persistence.process.ResourceManager;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.ClassRule;
import org.junit.Test;

/** The proxies of an auto-config script, each confirmed by the caller. */
public class ProxyScriptTest {

	@ClassRule
	public static WebDavServer server = new WebDavServer();

	@Test
	public void declinedProxyIsSkipped() throws Exception {
		server.write("p.txt", "via proxy");
		ServerSocket declined = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		AtomicInteger connections = new AtomicInteger();
		// Counts each connection accepted on the declined socket; the loop ends when closing the
		// socket makes accept throw.
		Thread counter = new Thread(() -> {
			try {
				while (true) {
					declined.accept().close();
					connections.incrementAndGet();
				}
			} catch (Exception e) {
			}
		});
		// Daemon, so the blocked accept cannot keep the JVM alive after the test.
		counter.setDaemon(true);
		counter.start();
		// The script lists the declined port first and the server second, so the request reaches
		// the server only once the first proxy is skipped.
		File script = server.write("proxy.pac", "function FindProxyForURL(url, host) {\n  return \"PROXY 127.0.0.1:"
				+ declined.getLocalPort() + "; PROXY 127.0.0.1:" + server.port() + "\";\n}\n");
		WebDavServer.writeRegistry("AutoConfigURL REG_SZ " + script.getPath() + "\n");
		final List<String> questions = new ArrayList<String>();
		// Answers false to each question; the assertion below expects exactly one, so no question
		// is asked for the second proxy.
		Notifier.addListener(new Listener(null, Logger.MESSAGE, 1) {
			@Override
			public void handleEvent(Notifier.Notification event) {
				Message message = (Message) event.data;
				questions.add(I18NMessages.getMessage(message.msg, null));
				message.answer = false;
			}
		});
		AuthorizingHttpClient.useProxy = true;
		AuthorizingHttpClient.selectProxy = true;

		assertEquals("via proxy",
				ResourceManager.createResource("http://127.0.0.1:" + WebDavServer.closedPort() + "/dav/p.txt").read());
		// One question, for the declined proxy, and zero connections to it.
		assertEquals(List.of("use proxy: http://127.0.0.1:" + declined.getLocalPort()), questions);
		assertEquals(0, connections.get());
		declined.close();
	}
}
