/*
 * Checks that the deprecated JsonClient keeps an object it failed to send in its retry manager's
 * store and sends it once a JsonServer listens on that port. The test sends to a free port with
 * nothing listening, then starts the server and waits until the JSON string arrives and the store
 * is empty again.
 */
package uk.co.talsatra.comm.jsonclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

import uk.co.talsatra.TestSupport;
import uk.co.talsatra.comm.jsonserver.JsonServer;
import uk.co.talsatra.comm.test.json.Account;

/**
 * The same for the deprecated JsonClient and JsonServer.
 */
@SuppressWarnings("deprecation")
public class JsonClientRetryTest {

	/**
	 * The retry store is reached through the static getRetryManager, so records left by an earlier
	 * run would break the count of one below.
	 */
	@BeforeClass
	public static void deleteTestStores() throws Exception {
		TestSupport.deleteTestStores();
	}

	@Test
	public void failedObjectIsSentAgainOnceTheServerListens() throws Exception {
		int port = TestSupport.freePort();
		JsonClient client = new JsonClient("localhost", port, false, 0);
		// Nothing listens yet, so the send fails and the object goes to the retry store, which
		// then holds exactly one record.
		assertFalse(client.sendObject(new Account("a1name", "a1address"), "localhost", port));
		assertEquals(1, JsonClient.getRetryManager().getRetryDB().countAll());

		BlockingQueue<String> received = new LinkedBlockingQueue<String>();
		JsonServer server = new JsonServer(port, 2, received::add);
		try {
			assertEquals("{\"name\":\"a1name\",\"address\":\"a1address\"}", received.poll(10, TimeUnit.SECONDS));
			TestSupport.waitFor("removed", () -> JsonClient.getRetryManager().getRetryDB().countAll() == 0);
		} finally {
			server.shutdown();
			client.shutdown();
		}
	}
}
