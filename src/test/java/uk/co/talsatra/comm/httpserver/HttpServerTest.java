package uk.co.talsatra.comm.httpserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

import uk.co.talsatra.TestSupport;
import uk.co.talsatra.comm.httpclient.HttpClient;
import uk.co.talsatra.comm.httpclient.Parameter;
import uk.co.talsatra.comm.httpclient.Response;

/**
 * The HTTP server hands its handler the decoded parameters: UCS-2 text when the Urdu markers of
 * http_server.properties are present, and the msisdn without its leading '+'. It answers with the
 * handler's body, or with an empty one before the handler runs.
 */
@SuppressWarnings("deprecation")
public class HttpServerTest {

	private final BlockingQueue<HashMap<String, String>> received = new LinkedBlockingQueue<HashMap<String, String>>();
	private final BlockingQueue<String> contentTypes = new LinkedBlockingQueue<String>();
	private final HttpClient client = new HttpClient(null, 1, HttpClient.REQUEST_METHOD_GET, false);
	private HttpServer server;
	private String url;

	private void start(boolean closeConnectionBeforeHandler) throws Exception {
		int port = TestSupport.freePort();
		server = new HttpServer(port, "/sms", 2, (exchange, parameters) -> {
			received.add(parameters);
			String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
			contentTypes.add(contentType == null ? "" : contentType);
			return "OK";
		}, closeConnectionBeforeHandler);
		url = "http://localhost:" + port + "/sms";
	}

	@After
	public void shutdown() {
		client.shutdown();
		server.shutdown();
	}

	@Test
	public void parametersReachTheHandlerDecoded() throws Exception {
		start(false);
		HashMap<String, Parameter> parameters = new HashMap<String, Parameter>();
		parameters.put("msisdn", new Parameter("+923001234567", false));
		parameters.put("text", new Parameter("%06%33%06%44", true));
		parameters.put("coding", new Parameter("2", false));
		parameters.put("charset", new Parameter("UTF-16BE", false));
		Response response = client.sendRequestNow(url, parameters, false);
		assertEquals(200, response.getStatusCode());
		assertEquals("OK", response.getResponseBody());
		HashMap<String, String> got = received.poll(5, TimeUnit.SECONDS);
		assertNotNull(got);
		assertEquals("923001234567", got.get("msisdn"));
		assertEquals("\u0633\u0644", got.get("text"));

		parameters.remove("coding");
		client.sendRequestNow(url, parameters, false);
		assertEquals("\u0006\u0033\u0006\u0044", received.poll(5, TimeUnit.SECONDS).get("text"));

		// a raw '+', which URL decoding turns into a space
		parameters.put("msisdn", new Parameter("+923001234567", true));
		client.sendRequestNow(url, parameters, false);
		assertEquals("923001234567", received.poll(5, TimeUnit.SECONDS).get("msisdn"));
	}

	@Test
	public void answersBeforeTheHandlerWhenAskedTo() throws Exception {
		start(true);
		HashMap<String, Parameter> parameters = new HashMap<String, Parameter>();
		parameters.put("text", new Parameter("hello", false));
		Response response = client.sendRequestNow(url, parameters, HttpClient.REQUEST_METHOD_POST, false);
		assertEquals(200, response.getStatusCode());
		assertEquals("", response.getResponseBody());
		assertEquals("hello", received.poll(5, TimeUnit.SECONDS).get("text"));
		assertTrue(contentTypes.poll(5, TimeUnit.SECONDS).startsWith("application/x-www-form-urlencoded"));
	}
}
