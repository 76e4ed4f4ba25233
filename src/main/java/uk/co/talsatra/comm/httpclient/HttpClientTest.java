package uk.co.talsatra.comm.httpclient;

import java.util.HashMap;

import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import uk.co.talsatra.comm.constants.HttpClientConstants;

/**
 * Each test gets a fresh client in setUp, so per-client counters start at zero. The
 * DefaultHttpClient singleton keeps its counters across tests.
 */
public class HttpClientTest {
	private static HttpClient httpClient;

	@Before
	public void setUp() throws Exception {
		// Put back to 3000 on every run because testFailedHttpRequest and testMultipleHttpClients
		// lower TIMEOUT to 100 on this shared constants object.
		HttpClientConstants.get().TIMEOUT = "3000";
		// Shuts down the client left by the previous test before replacing it. After
		// testFailedHttpRequest this is a second shutdown of the same client.
		if (httpClient != null)
			httpClient.shutdown();
		httpClient = new HttpClient("http://www.google.com.pk", 1, 1, false);
	}

	/**
	 * Shuts down the client that setUp made for the last test.
	 */
	@AfterClass
	public static void tearDownClass() {
		if (httpClient != null)
			httpClient.shutdown();
	}

	@Test
	public void testHttpRequest() throws Exception {
		// send HTTP request
		Response response = httpClient.sendRequestNow(new HashMap<String, Parameter>());
		assertSuccessResponse(httpClient, response);
	}

	@Test
	public void testHttpRequestInBackground() throws Exception {
		// send HTTP request
		httpClient.sendRequestInBackground(new HashMap<String, Parameter>());
		assertSuccessResponseForBackground(httpClient, 0, 0, 0);
	}

	@Test
	public void testDefaultHttpRequest() throws Exception {
		// send HTTP request
		Response response = DefaultHttpClient.getInstance().sendRequestNow(
				"http://www.google.com.pk", new HashMap<String, Parameter>());
		assertSuccessResponse(DefaultHttpClient.getInstance(), response);
	}

	@Test
	public void testDefaultHttpRequestInBackground() throws Exception {
		HttpClient client = DefaultHttpClient.getInstance();
		long completed = client.getThreadPoolExecuter() == null ? 0 : client.getThreadPoolExecuter().getCompletedTaskCount();
		long sent = client.getSentRequests();
		long total = client.getTotalRquests();
		// send HTTP request
		client.sendRequestInBackground("http://www.google.com.pk", new HashMap<String, Parameter>());
		assertSuccessResponseForBackground(client, completed, sent, total);
	}

	@Test
	public void testFailedHttpRequest() throws Exception {
		// send HTTP request
		HttpClientTest.httpClient.shutdown();
		HttpClientConstants.get().TIMEOUT = "100";
		// The client is built after TIMEOUT is lowered, so the request to this address gives up
		// after the shorter timeout.
		HttpClient httpClient = new HttpClient("http://10.10.10.10", 1, 1, true);
		Response response = httpClient.sendRequestNow(new HashMap<String, Parameter>());
		assertFailedHttpRequest(httpClient, response);
		httpClient.shutdown();
	}

	/**
	 * Each client gets its own database name. Re-creating the first client under "test_db1" after
	 * its shutdown checks that the name can be opened again.
	 */
	@Test
	public void testMultipleHttpClients() throws Exception {
		HttpClientConstants.get().TIMEOUT = "100";
		// first init client
		HttpClient httpClient1 = new HttpClient("http://10.10.10.10", 1, 1, true, "test_db1");
		// send HTTP request
		Response response1 = httpClient1.sendRequestNow(new HashMap<String, Parameter>());
		assertFailedHttpRequest(httpClient1, response1);
		// second init client
		HttpClient httpClient2 = new HttpClient("http://10.10.10.10", 1, 1, true, "test_db2");
		// send HTTP request
		Response response2 = httpClient2.sendRequestNow(new HashMap<String, Parameter>());
		assertFailedHttpRequest(httpClient2, response2);
		// third init client
		HttpClient httpClient3 = new HttpClient("http://10.10.10.10", 1, 1, true, "test_db3");
		// send HTTP request
		Response response3 = httpClient3.sendRequestNow(new HashMap<String, Parameter>());
		assertFailedHttpRequest(httpClient3, response3);
		// fourth init client
		HttpClient httpClient4 = new HttpClient("http://10.10.10.10", 1, 1, true, "test_db4");
		// send HTTP request
		Response response4 = httpClient4.sendRequestNow(new HashMap<String, Parameter>());
		assertFailedHttpRequest(httpClient4, response4);
		// re-init first client
		httpClient1.shutdown(); // first shutdown
		httpClient1 = new HttpClient("http://10.10.10.10", 1, 1, true, "test_db1");
		// send HTTP request
		response1 = httpClient1.sendRequestNow(new HashMap<String, Parameter>());
		assertFailedHttpRequest(httpClient1, response1);
		// shutdown all
		httpClient1.shutdown();
		httpClient2.shutdown();
		httpClient3.shutdown();
		httpClient4.shutdown();
	}

	/**
	 * Expects exactly 1 failed and 1 total request, so it only holds for a client that has sent
	 * nothing before. The purge empties the retry database so that leftover entries do not reach
	 * later runs.
	 */
	private void assertFailedHttpRequest(HttpClient httpClient, Response response) throws Exception {
		// check response
		Assert.assertNull("Invalid response received while sending invalid request", response);
		// check statistics
		Assert.assertEquals("Stats not incremented correctly: failedRequests", 1, httpClient
				.getFailedRequests());
		Assert.assertEquals("Stats not incremented correctly: totalRequests", 1, httpClient
				.getTotalRquests());
		// check db results
		Assert.assertTrue("Failed request was not added to BDB", 1 <= httpClient.getRetryManager()
				.getRetryDB().countAll());
		// delete the database
		httpClient.getRetryManager().getRetryDB().purge();
		// check to see whether entries are really deleted from DB
		Assert.assertEquals("Purge did not work correctly for HTTP retry BDB", 0, httpClient
				.getRetryManager().getRetryDB().countAll());
	}

	/**
	 * Uses at least 1 rather than exactly 1 because the DefaultHttpClient singleton counts
	 * requests from every test that used it.
	 */
	private void assertSuccessResponse(HttpClient httpClient, Response response) {
		// check response code
		Assert
				.assertNotNull(
						"Unable to send request to google. Make sure internet connection is working",
						response);
		Assert.assertEquals("Success response was not received from google", 200, response
				.getStatusCode());

		// check statistics
		Assert.assertTrue("Stats not incremented correctly: sentRequests", 1 <= httpClient
				.getSentRequests());
		Assert.assertTrue("Stats not incremented correctly: totalRequests", 1 <= httpClient
				.getTotalRquests());
	}

	/**
	 * Expects exactly one more completed task, sent and total request than the counts given, which
	 * are those the client had before the send: the DefaultHttpClient singleton keeps the counts
	 * of every test that used it.
	 */
	private void assertSuccessResponseForBackground(HttpClient httpClient, long completedBefore,
			long sentBefore, long totalBefore) throws InterruptedException {
		// wait until the background request has been processed
		do {
			// Both checks are needed: a task can sit in the queue before it becomes active, or be
			// active with the queue already empty.
			Thread.sleep(100); // delay here to allow the client to process the
			// request in background
		} while ((httpClient.getThreadPoolExecuter().getActiveCount() > 0)
				|| (httpClient.getThreadPoolExecuter().getQueue().size() > 0));
		// check for completed tasks
		Assert.assertEquals("Request not processed in background", completedBefore + 1, httpClient
				.getThreadPoolExecuter().getCompletedTaskCount());
		// check statistics
		Assert.assertEquals("Stats not incremented correctly: sentRequests", sentBefore + 1, httpClient
				.getSentRequests());
		Assert.assertEquals("Stats not incremented correctly: totalRequests", totalBefore + 1, httpClient
				.getTotalRquests());
	}

}
