/*
 * Tests XHttpServer end to end with HttpClient on loopback. The first test's handler queues each
 * parameter map and either answers "got " plus the text or returns true, letting the server answer
 * with an empty body. It then checks decoding of '+' and of UCS-2 text, POST, a background
 * request, a custom request creator, a 404, an unreachable port and a missing URL, and finally the
 * client's counters. The second test has the server answer before its handler runs. Handlers run
 * on server threads and pass maps to the test thread through the blocking queue.
 */
package uk.co.talsatra.comm.httpserver.xlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.http.client.methods.HttpPut;
import org.junit.After;
import org.junit.Test;
import org.xlightweb.IHttpExchange;

import uk.co.talsatra.TestSupport;
import uk.co.talsatra.comm.httpclient.DefaultHttpClient;
import uk.co.talsatra.comm.httpclient.HttpClient;
import uk.co.talsatra.comm.httpclient.Parameter;
import uk.co.talsatra.comm.httpclient.Response;

/**
 * HttpClient sends to an XHttpServer on loopback, which answers itself or lets its handler answer.
 */
public class XHttpServerTest {

	private final BlockingQueue<HashMap<String, ParameterValue>> received = new LinkedBlockingQueue<HashMap<String, ParameterValue>>();
	private final HttpClient client = new HttpClient(null, 2, HttpClient.REQUEST_METHOD_GET, false);
	private XHttpServer server;
	private String url;

	private void start(boolean closeConnectionBeforeHandler, XHttpServerRequestHandler handler) throws Exception {
		int port = TestSupport.freePort();
		server = new XHttpServer(port, "/cgi-bin/sendsms", 2, 2, handler, closeConnectionBeforeHandler);
		url = "http://localhost:" + port + "/cgi-bin/sendsms";
	}

	@After
	public void shutdown() {
		client.shutdown();
		server.shutdown();
	}

	private static HashMap<String, Parameter> parameters(String text, boolean encoded) {
		HashMap<String, Parameter> parameters = new HashMap<String, Parameter>();
		parameters.put("msisdn", new Parameter("+923001234567", false));
		parameters.put("text", new Parameter(text, encoded));
		return parameters;
	}

	/**
	 * Waits up to 5 seconds and gives null if no request arrived.
	 */
	private HashMap<String, ParameterValue> next() throws InterruptedException {
		return received.poll(5, TimeUnit.SECONDS);
	}

	@Test
	public void handlerAnswersGetPostAndBackgroundRequests() throws Exception {
		start(false, new XHttpServerRequestHandler() {
			@Override
			public boolean handleRequest(IHttpExchange exchange, HashMap<String, ParameterValue> parameters) {
				received.add(parameters);
				String text = getParameterValue(parameters, "text");
				// Returning true without answering leaves the response to the server, which sends
				// an empty body, as the "default" request checks.
				if (text.equals("default"))
					return true;
				try {
					sendResponse(exchange, "got " + text);
				} catch (Exception e) {
					fail(e.toString());
				}
				return false;
			}
		});

		Response response = client.sendRequestNow(url, parameters("hello world", false), HttpClient.REQUEST_METHOD_GET, false);
		assertEquals(200, response.getStatusCode());
		assertEquals("got hello world", response.getResponseBody());
		HashMap<String, ParameterValue> got = next();
		assertEquals("923001234567", got.get("msisdn").getDecodedValue());
		// The client sent the space as '+', and the original value keeps that form while the
		// decoded value would not.
		assertEquals("hello+world", got.get("text").getOriginalValue());
		// a raw '+', which URL decoding turns into a space
		HashMap<String, Parameter> raw = parameters("raw", false);
		raw.put("msisdn", new Parameter("+923001234567", true));
		client.sendRequestNow(url, raw, false);
		assertEquals("923001234567", next().get("msisdn").getDecodedValue());

		assertEquals("got by post", client.sendRequestNow(url, parameters("by post", false), HttpClient.REQUEST_METHOD_POST, false).getResponseBody());
		// Sent through DefaultHttpClient's own instance, so it does not count in this client's
		// counters below.
		assertEquals("", DefaultHttpClient.getInstance().sendRequestNow(url, parameters("default", false), false).getResponseBody());
		// Drops the maps of the POST and "default" requests so that next() returns the background
		// request.
		received.clear();

		// UCS-2 text when the query carries both Urdu markers
		HashMap<String, Parameter> urdu = parameters("%06%33%06%44", true);
		urdu.put("coding", new Parameter("2", false));
		urdu.put("charset", new Parameter("UTF-16BE", false));
		client.sendRequestInBackground(url, urdu, HttpClient.REQUEST_METHOD_GET, false, null, null);
		assertEquals("\u0633\u0644", next().get("text").getDecodedValue());

		// a custom request creator; the server refuses any method but GET and POST
		response = client.sendRequestNow(url, parameters("put", false), HttpClient.REQUEST_METHOD_GET, false, null,
				(target, params, method, request) -> new HttpPut(request.getRawUrl()));
		// A 400 from the server still comes back as a Response and counts as a sent request.
		assertEquals(400, response.getStatusCode());
		// Only /cgi-bin/sendsms is served, so another path gets 404.
		assertEquals(404, client.sendRequestNow(url.replace("/cgi-bin/sendsms", "/other"), parameters("x", false), false).getStatusCode());
		// A port nothing listens on gives no Response and counts as a failed request.
		assertNull(client.sendRequestNow("http://localhost:" + TestSupport.freePort() + "/", parameters("x", false), false));
		try {
			// A missing URL throws before sending and counts as invalid, but not in the total.
			client.sendRequestNow(null, parameters("x", false), false);
			fail("a request without URL was sent");
		} catch (IllegalArgumentException expected) {
		}
		// Total 7 is the six requests that got an answer (GET, raw '+', POST, background, PUT,
		// 404) plus the one that failed; the background one may finish late, hence the wait.
		TestSupport.waitFor("background request counted", () -> client.getTotalRquests() == 7);
		assertEquals(6, client.getSentRequests());
		assertEquals(1, client.getFailedRequests());
		assertEquals(1, client.getInvalidRequests());
	}

	@Test
	public void serverAnswersBeforeTheHandlerRuns() throws Exception {
		// Holds the handler until the test has its response, so a server that waited for the
		// handler would only answer after the 5-second timeout.
		CountDownLatch answered = new CountDownLatch(1);
		start(true, new XHttpServerRequestHandler() {
			@Override
			public boolean handleRequest(IHttpExchange exchange, HashMap<String, ParameterValue> parameters) {
				try {
					answered.await(5, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
				}
				received.add(parameters);
				return false;
			}
		});
		Response response = client.sendRequestNow(url, parameters("hello", false), false);
		answered.countDown();
		assertEquals(200, response.getStatusCode());
		// The body is empty because the server answered before its handler ran.
		assertEquals("", response.getResponseBody());
		assertEquals("hello", next().get("text").getDecodedValue());
	}
}
