/*
 * Checks HttpClient and the DefaultHttpClient singleton against a live public host and against an
 * address that must fail, asserting on the responses and the per-client counters. setUp builds a
 * fresh client before each test, and the background test expects that client's counters to start
 * at zero. The singleton keeps its counts across tests, so its test compares against values read
 * before the send. The failure tests lower the shared timeout and send one request. They then
 * expect a null response, one failed and one total request, and at least one entry in the retry
 * store, which they purge afterwards.
 */
package uk.co.talsatra.comm.junit;

import java.util.HashMap;

import junit.framework.TestCase;

import org.junit.Test;

import uk.co.talsatra.comm.constants.HttpClientConstants;
import uk.co.talsatra.comm.httpclient.DefaultHttpClient;
import uk.co.talsatra.comm.httpclient.HttpClient;
import uk.co.talsatra.comm.httpclient.Parameter;
import uk.co.talsatra.comm.httpclient.Response;

/**
 * A test case for HttpClient
 */
public class HttpClientTest extends TestCase {

    /**
     * Static, so it outlives each per-test instance of this class; setUp shuts down the one left
     * by the previous test before replacing it.
     */
    private static HttpClient httpClient;

    @Override
    protected void setUp() throws Exception {
        super.setUp();
        // TIMEOUT is shared mutable state that the failure tests overwrite with "100"; setting it
        // here, before the client is built, undoes that for every following test.
        HttpClientConstants.get().TIMEOUT = "3000";
        if (httpClient != null)
            httpClient.shutdown();
        httpClient = new HttpClient("http://www.google.com.pk", 1, 1, false);
    }

    @Test
    public void testHttpRequest() throws Exception {
        // An empty map sends the request with no parameters; sendRequestNow hands back the
        // Response directly, and the failure tests expect null from it when the request fails.
        Response response = httpClient.sendRequestNow(new HashMap<String, Parameter>());
        assertSuccessResponse(httpClient, response);
    }

    @Test
    public void testHttpRequestInBackground() throws Exception {
        httpClient.sendRequestInBackground(new HashMap<String, Parameter>());
        // The client was built in setUp and has sent nothing yet, so the baselines are zero and
        // exactly one completed task, one sent and one total request are expected afterwards.
        assertSuccessResponseForBackground(httpClient, 0, 0, 0);
    }

    @Test
    public void testDefaultHttpRequest() throws Exception {
        Response response = DefaultHttpClient.getInstance().sendRequestNow("http://www.google.com.pk", new HashMap<String, Parameter>());
        assertSuccessResponse(DefaultHttpClient.getInstance(), response);
    }

    @Test
    public void testDefaultHttpRequestInBackground() throws Exception {
        HttpClient client = DefaultHttpClient.getInstance();
        // The executor can be null before the singleton has run any background request, so zero is
        // taken as the completed count then; all counts are read before sending because earlier
        // tests may already have used the singleton.
        long completed = client.getThreadPoolExecuter() == null ? 0 : client.getThreadPoolExecuter().getCompletedTaskCount();
        long sent = client.getSentRequests();
        long total = client.getTotalRquests();
        client.sendRequestInBackground("http://www.google.com.pk", new HashMap<String, Parameter>());
        assertSuccessResponseForBackground(client, completed, sent, total);
    }

    @Test
    public void testFailedHttpRequest() throws Exception {
        // The static client is shut down and a local variable with the same name is used instead;
        // the next setUp builds a new static client.
        HttpClientTest.httpClient.shutdown();

        // A short timeout makes the request to the failing address give up quickly; it stays in
        // force until the next setUp resets it.
        HttpClientConstants.get().TIMEOUT = "100";

        // The last argument is true here, unlike in setUp, and this test expects the failed
        // request to show up in the retry store.
        HttpClient httpClient = new HttpClient("http://10.10.10.10", 1, 1, true);
        Response response = httpClient.sendRequestNow(new HashMap<String, Parameter>());
        assertFailedHttpRequest(httpClient, response);
        httpClient.shutdown();
    }

    @Test
    public void testMultipleHttpClients() throws Exception {
        HttpClientConstants.get().TIMEOUT = "100";

        // Each client gets a different fifth argument, and each must report exactly one failed and
        // one total request, so the counters must be kept per instance.
        HttpClient httpClient1 = new HttpClient("http://10.10.10.10", 1, 1, true, "test_db1");
        Response response1 = httpClient1.sendRequestNow(new HashMap<String, Parameter>());
        assertFailedHttpRequest(httpClient1, response1);

        HttpClient httpClient2 = new HttpClient("http://10.10.10.10", 1, 1, true, "test_db2");
        Response response2 = httpClient2.sendRequestNow(new HashMap<String, Parameter>());
        assertFailedHttpRequest(httpClient2, response2);

        HttpClient httpClient3 = new HttpClient("http://10.10.10.10", 1, 1, true, "test_db3");
        Response response3 = httpClient3.sendRequestNow(new HashMap<String, Parameter>());
        assertFailedHttpRequest(httpClient3, response3);
        
        HttpClient httpClient4 = new HttpClient("http://10.10.10.10", 1, 1, true, "test_db4");
        Response response4 = httpClient4.sendRequestNow(new HashMap<String, Parameter>());
        assertFailedHttpRequest(httpClient4, response4);

        //Reusing DB
        httpClient1.shutdown();
        // The first client is rebuilt with the same fifth argument after shutdown; its store was
        // purged by the earlier check, so the at-least-one count still has to come from this new
        // failure.
        httpClient1 = new HttpClient("http://10.10.10.10", 1, 1, true, "test_db1");
        response1 = httpClient1.sendRequestNow(new HashMap<String, Parameter>());
        assertFailedHttpRequest(httpClient1, response1);
        
        httpClient1.shutdown();
        httpClient2.shutdown();
        httpClient3.shutdown();
        httpClient4.shutdown();
    }

    /**
     * Expects exactly one failed and one total request, so it only fits a client that has sent one
     * request; the store count is checked as at least one, and purging must bring it back to zero.
     */
    private void assertFailedHttpRequest(HttpClient httpClient, Response response) throws Exception {
        assertNull("Invalid response received while sending invalid request", response);
        assertEquals("Stats not incremented correctly: failedRequests", 1, httpClient.getFailedRequests());
        assertEquals("Stats not incremented correctly: totalRequests", 1, httpClient.getTotalRquests());
        assertTrue("Failed request was not added to BDB", 1 <= httpClient.getRetryManager().getRetryDB().countAll());
        httpClient.getRetryManager().getRetryDB().purge();
        assertEquals("Purge did not work correctly for HTTP retry BDB", 0, httpClient.getRetryManager().getRetryDB().countAll());
    }

    /**
     * Uses at least one rather than exactly one because the singleton passed by
     * testDefaultHttpRequest may carry counts from earlier tests.
     */
    private void assertSuccessResponse(HttpClient httpClient, Response response) {
        assertNotNull("Unable to send request to google. Make sure internet connection is working", response);
        assertEquals("Success response was not received from google", 200, response.getStatusCode());
        assertTrue("Stats not incremented correctly: sentRequests", 1 <= httpClient.getSentRequests());
        assertTrue("Stats not incremented correctly: totalRequests", 1 <= httpClient.getTotalRquests());
    }

    private void assertSuccessResponseForBackground(HttpClient httpClient, long completedBefore, long sentBefore, long totalBefore) throws InterruptedException {
        // Sleeps before the first check, then repeats until no task is running or queued. There is
        // no time limit, so a send that never finishes blocks the test. The counts must be one more
        // than those given, taken before the send: the instance from
        // DefaultHttpClient.getInstance() carries counts from other tests.
        do {
            Thread.sleep(100);
        } while (httpClient.getThreadPoolExecuter().getActiveCount() > 0 || httpClient.getThreadPoolExecuter().getQueue().size() > 0);
        // The single background send must add exactly one completed task to the client's executor.
        assertEquals("Request not processed in background", completedBefore + 1, httpClient.getThreadPoolExecuter().getCompletedTaskCount());
        assertEquals("Stats not incremented correctly: sentRequests", sentBefore + 1, httpClient.getSentRequests());
        assertEquals("Stats not incremented correctly: totalRequests", totalBefore + 1, httpClient.getTotalRquests());
    }
}
