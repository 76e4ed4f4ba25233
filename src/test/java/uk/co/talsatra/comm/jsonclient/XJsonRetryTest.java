/*
 * Checks that an XJsonClient send made while no server listens is stored, stays stored through the
 * first retries, and is delivered once an XJsonServer starts on that port. After delivery the
 * retry store must be empty. The platform MBean server must then hold exactly two XJsonClient
 * registrations.
 */
package uk.co.talsatra.comm.jsonclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import java.lang.management.ManagementFactory;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.management.ObjectName;

import org.junit.BeforeClass;
import org.junit.Test;

import uk.co.talsatra.TestSupport;
import uk.co.talsatra.comm.jsonclient.xsocket.XJsonClient;
import uk.co.talsatra.comm.jsonserver.xsocket.XJsonServer;
import uk.co.talsatra.comm.test.json.Account;

/**
 * A failed XJsonClient send is kept while the server is down and sent again once it listens.
 */
public class XJsonRetryTest {

	/**
	 * Stores left by earlier runs are deleted so that the counts below start from this test's
	 * single record.
	 */
	@BeforeClass
	public static void deleteTestStores() throws Exception {
		TestSupport.deleteTestStores();
	}

	@Test
	public void failedObjectIsSentAgainOnceTheServerListens() throws Exception {
		int port = TestSupport.freePort();
		XJsonClient client = new XJsonClient(false, 0);
		assertFalse(client.sendObject("localhost", port, new Account("a1name", "a1address")));
		assertEquals(1, XJsonClient.getRetryManager().getRetryDB().countAll());
		// the first retries fail too, and the request stays
		Thread.sleep(2500);
		assertEquals(1, XJsonClient.getRetryManager().getRetryDB().countAll());

		BlockingQueue<Account> received = new LinkedBlockingQueue<Account>();
		XJsonServer<Account> server = new XJsonServer<Account>(port, 2, received::add);
		try {
			// The server's handler puts each Account it builds on the queue. The poll gives up
			// with null after ten seconds, and the next assertion reports that as a failed resend.
			Account account = received.poll(10, TimeUnit.SECONDS);
			assertNotNull("The stored object was not sent again", account);
			assertEquals("a1address", account.getAddress());
			// The record must be removed from the store once the resend succeeds. The MBean count
			// is checked only after that, when the retries are over.
			TestSupport.waitFor("removed", () -> XJsonClient.getRetryManager().getRetryDB().countAll() == 0);
			// this test's client and the one client that served every retry
			assertEquals(2, ManagementFactory.getPlatformMBeanServer()
					.queryNames(new ObjectName("uk.co.talsatra.comm:type=XJsonClient-*"), null).size());
		} finally {
			server.shutdown();
			client.shutdown();
		}
	}
}
