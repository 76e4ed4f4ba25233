/*
 * Tests how HttpsServer picks a handler for each request through the HttpsServerRegistrar
 * singleton, and how it answers and counts a handler that throws. Clients trust the server through
 * an SSLContext built from the same keystore the server loads. The registrar is shared by both
 * tests, so each registers under its own parameter name: registering the same name and value twice
 * throws. Each test starts its server on a free port and shuts it down in a finally block.
 */
package uk.co.talsatra.comm.httpserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpExchange;

import java.io.FileInputStream;
import java.net.URL;
import java.security.KeyStore;
import java.util.HashMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.Test;

import uk.co.talsatra.TestSupport;

/**
 * The HTTPS server asks HttpsServerRegistrar for the handler of each request: the custom handler
 * first, then the one registered for a parameter's name and value, then the global one.
 */
public class HttpsServerTest {

	/**
	 * The server's keystore, also loaded by trustTestKeystore so the client accepts the server's
	 * certificate.
	 */
	private static final String KEYSTORE = "src/test/resources/test.keystore";

	/**
	 * Answers with its own name.
	 */
	static class NamedHandler extends HttpsServerRequestHandler {
		private final String name;

		NamedHandler(String name) {
			this.name = name;
		}

		@Override
		public boolean handleRequest(HttpExchange t, HashMap<String, String> parameters) {
			try {
				sendResponse(t, name + " " + parameters.get("msisdn"), 200);
			} catch (Exception e) {
				fail(e.toString());
			}
			return false;
		}
	}

	private static HttpsURLConnection open(SSLContext ssl, String url) throws Exception {
		HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
		connection.setSSLSocketFactory(ssl.getSocketFactory());
		return connection;
	}

	private static String get(SSLContext ssl, String url) throws Exception {
		// getInputStream throws for an error status, so this helper is only for requests expected
		// to succeed.
		return new String(open(ssl, url).getInputStream().readAllBytes());
	}

	/**
	 * Builds a client context that trusts only the certificates of the test keystore, with no
	 * client key.
	 */
	private static SSLContext trustTestKeystore() throws Exception {
		KeyStore trusted = KeyStore.getInstance("JKS");
		try (FileInputStream in = new FileInputStream(KEYSTORE)) {
			trusted.load(in, "changeit".toCharArray());
		}
		TrustManagerFactory tmf = TrustManagerFactory.getInstance("SunX509");
		tmf.init(trusted);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(null, tmf.getTrustManagers(), null);
		return ssl;
	}

	@Test
	public void requestGoesToCustomThenRegisteredThenGlobalHandler() throws Exception {
		HttpsServerRegistrar registrar = HttpsServerRegistrar.getInstance();
		registrar.registerGlobalHandler(new NamedHandler("global"));
		registrar.registerHandler("service", "1", new NamedHandler("service-1"));
		try {
			// A duplicate name and value must throw IllegalArgumentException and leave the first
			// registration in place, as the "service-1" answer below checks.
			registrar.registerHandler("service", "1", new NamedHandler("again"));
			fail("the same name and value were registered twice");
		} catch (IllegalArgumentException expected) {
		}
		// Returning null hands the request on to the registered and global handlers.
		registrar.setCustomHandler((t, parameters) -> parameters.containsKey("custom") ? new NamedHandler("custom") : null);

		int port = TestSupport.freePort();
		HttpsServer server = new HttpsServer(port, "/sms", 2, false, KEYSTORE, "changeit");
		try {
			SSLContext ssl = trustTestKeystore();

			// The '%2B' decodes to '+', which the server strips, so each handler sees
			// 923001234567.
			String url = "https://localhost:" + port + "/sms?msisdn=%2B923001234567&service=";
			assertEquals("custom 923001234567", get(ssl, url + "1&custom=yes"));
			assertEquals("service-1 923001234567", get(ssl, url + "1"));
			// Nothing is registered for service 2, so the global handler answers.
			assertEquals("global 923001234567", get(ssl, url + "2"));
			// a raw '+', which URL decoding turns into a space
			assertEquals("global 923001234567", get(ssl, url.replace("%2B", "+") + "2"));
		} finally {
			server.shutdown();
		}
	}

	/**
	 * A handler that throws gets a 500, unless it had already answered; either way the error is
	 * counted once.
	 */
	@Test
	public void failingHandlerIsAnsweredOnceAndCountedOnce() throws Exception {
		// Answers through the superclass first, then throws, so the response is already sent.
		HttpsServerRegistrar.getInstance().registerHandler("fail", "after-answer", new NamedHandler("answered") {
			@Override
			public boolean handleRequest(HttpExchange t, HashMap<String, String> parameters) {
				super.handleRequest(t, parameters);
				throw new IllegalStateException("after the answer");
			}
		});
		HttpsServerRegistrar.getInstance().registerHandler("fail", "before-answer", new NamedHandler("unused") {
			@Override
			public boolean handleRequest(HttpExchange t, HashMap<String, String> parameters) {
				throw new IllegalStateException("before any answer");
			}
		});
		int port = TestSupport.freePort();
		HttpsServer server = new HttpsServer(port, "/sms", 2, false, KEYSTORE, "changeit");
		try {
			SSLContext ssl = trustTestKeystore();
			String url = "https://localhost:" + port + "/sms?fail=";
			// No msisdn parameter is sent here, so the answer ends with "null".
			assertEquals("answered null", get(ssl, url + "after-answer"));
			// getResponseCode is read instead of the body, since reading the stream of a 500
			// throws.
			assertEquals(500, open(ssl, url + "before-answer").getResponseCode());
			// The error count can change after the client has its answer, so the test waits for
			// both requests to finish.
			TestSupport.waitFor("both requests finished", () -> server.getCurrentlyRunningRequests() == 0);
			assertEquals(2, server.getTotalErrors());
		} finally {
			server.shutdown();
		}
	}
}
