/*
 * Tests that HttpClient keeps requests that fail in its retry store and sends them again from its
 * retry thread. One test sends to a port where nothing listens yet, sees one stored record, then
 * starts an HttpServer on that port and waits for the store to empty and the two parameters to
 * arrive. The other test passes a handler with each request and counts its calls: once when it
 * reports success, and MAX_RETRIES_FOR_FAILED_MESSAGES times when it always reports failure. Each
 * test gets a new client, and @After shuts down the client and any server.
 */
package uk.co.talsatra.comm.httpclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static uk.co.talsatra.TestSupport.freePort;
import static uk.co.talsatra.TestSupport.waitFor;

import com.sleepycat.persist.model.Persistent;

import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import uk.co.talsatra.TestSupport;
import uk.co.talsatra.comm.constants.HttpClientConstants;
import uk.co.talsatra.comm.httpserver.HttpServer;
import uk.co.talsatra.session.BerkeleyDatabaseEntryDPL;
import uk.co.talsatra.session.retry.RetryHandlerInterface;

/**
 * Failed requests go to the client's retry store and are sent again by its retry thread (test
 * settings: a retry every second, 3 retries at most).
 */
@SuppressWarnings("deprecation")
public class HttpRetryTest {

	@BeforeClass
	public static void deleteTestStores() throws Exception {
		// stored() counts every record in the store, so records left by an earlier run would break
		// the exact counts asserted below.
		TestSupport.deleteTestStores();
	}

	/**
	 * A per-request handler; stored with the request, so JE's DPL must be able to persist it.
	 */
	@Persistent
	static class CountingHandler implements RetryHandlerInterface<HttpRequest> {
		private static final long serialVersionUID = 1L;
		/**
		 * Static, so the test sees every call, whichever stored instance of the handler the retry
		 * thread gets.
		 */
		static final AtomicInteger calls = new AtomicInteger();
		private int answer;

		/**
		 * JE's DPL rebuilds the stored handler through this constructor.
		 */
		CountingHandler() {
		}

		CountingHandler(int answer) {
			this.answer = answer;
		}

		@Override
		public int retry(BerkeleyDatabaseEntryDPL<HttpRequest> retryObject) {
			calls.incrementAndGet();
			// RetryManager removes the record on RETRY_SUCCESS and counts one more failed retry on
			// RETRY_FAILED.
			return answer;
		}
	}

	private final HttpClient client = new HttpClient();
	private HttpServer server;

	@After
	public void shutdown() {
		client.shutdown();
		if (server != null)
			server.shutdown();
	}

	private long stored() throws Exception {
		return client.getRetryManager().getRetryDB().countAll();
	}

	@Test
	public void failedRequestIsSentAgainOnceTheServerListens() throws Exception {
		int port = freePort();
		HashMap<String, Parameter> parameters = new HashMap<String, Parameter>();
		parameters.put("text", new Parameter("hello world", false));
		parameters.put("to", new Parameter("8001", false));

		// Nothing listens on the port yet, so no Response comes back, and the last argument true
		// puts the request in the retry store, as the count of 1 shows.
		assertNull(client.sendRequestNow("http://localhost:" + port + "/send", parameters, true));
		assertEquals(1, stored());

		final ConcurrentHashMap<String, String> received = new ConcurrentHashMap<String, String>();
		// Starts on the same port only after the failure, so the next retry can reach it.
		server = new HttpServer(port, "/send", 2, (exchange, params) -> {
			received.putAll(params);
			return "OK";
		}, false);
		long start = System.currentTimeMillis();
		waitFor("request retried", () -> stored() == 0 && received.size() == 2);
		// With a retry every second, 3000 ms allows for about one interval plus the polling in
		// waitFor.
		assertTrue("sent again within about one retry interval", System.currentTimeMillis() - start < 3000);
		assertEquals("hello world", received.get("text"));
		assertEquals("8001", received.get("to"));
	}

	@Test
	public void perRequestHandlerIsUsedAndFailingRequestIsDropped() throws Exception {
		String url = "http://localhost:" + freePort() + "/send";
		CountingHandler.calls.set(0);
		client.sendRequestInBackground(url, new HashMap<String, Parameter>(), new CountingHandler(RetryHandlerInterface.RETRY_SUCCESS));
		// The background request may not have failed and been stored yet when polling starts.
		waitFor("stored", () -> client.getRetryManager() != null && stored() == 1);
		waitFor("retried once with success", () -> stored() == 0);
		assertEquals(1, CountingHandler.calls.get());

		CountingHandler.calls.set(0);
		// Each retry fails, so with 3 retries at most the handler is called 3 times: counts 1 and
		// 2 keep the record, count 3 reaches the limit and removes it.
		assertNull(client.sendRequestNow(url, new HashMap<String, Parameter>(), HttpClient.REQUEST_METHOD_GET, true,
				new CountingHandler(RetryHandlerInterface.RETRY_FAILED)));
		waitFor("dropped after the last retry", () -> stored() == 0);
		assertEquals(HttpClientConstants.get().MAX_RETRIES_FOR_FAILED_MESSAGES, CountingHandler.calls.get());
	}
}
