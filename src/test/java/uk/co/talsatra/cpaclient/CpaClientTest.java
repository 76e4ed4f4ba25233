/*
 * Starts one XJsonServer on the configured MT port for the whole class, standing for the central
 * server and queuing every MtRequest, and drives the client side against it. MtSender calls are
 * checked field by field through nextMt, which also checks the client address, listener port and
 * test mode that every MT must carry. The MO test goes the other way: a CpaMessage sent with
 * XJsonClient to the configured listener port must reach the handler registered for its service
 * id.
 */
package uk.co.talsatra.cpaclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import uk.co.talsatra.comm.jsonclient.xsocket.XJsonClient;
import uk.co.talsatra.comm.jsonserver.xsocket.XJsonServer;
import uk.co.talsatra.cpaclient.constants.CpaClientConstants;
import uk.co.talsatra.cpaclient.mo.MoRegistrar;
import uk.co.talsatra.cpaclient.mt.MtSender;
import uk.co.talsatra.cpaserver.mo.CpaMessage;
import uk.co.talsatra.cpaserver.mt.MtRequest;

/**
 * MT from MtSender to a central server on the configured MT port, and MO from it to the client's
 * listener.
 */
public class CpaClientTest {

	/**
	 * The queue is static because one server serves every test. Each test reads back the MTs it
	 * sent, in the order it sent them.
	 */
	private static final BlockingQueue<MtRequest> mtReceived = new LinkedBlockingQueue<MtRequest>();
	private static XJsonServer<MtRequest> centralServer;
	private static MtSender sender;

	@BeforeClass
	public static void start() throws Exception {
		centralServer = new XJsonServer<MtRequest>(CpaClientConstants.get().CPA_CENTRAL_SERVER_PORT_FOR_MT, 2, mtReceived::add);
		sender = new MtSender();
	}

	@AfterClass
	public static void stop() {
		centralServer.shutdown();
	}

	/**
	 * Takes the next MT, failing after ten seconds. It checks the fields that each MtSender
	 * request carries, whichever method built it.
	 */
	private MtRequest nextMt() throws InterruptedException {
		MtRequest mt = mtReceived.poll(10, TimeUnit.SECONDS);
		assertNotNull("No MT reached the central server", mt);
		assertEquals("localhost", mt.getClientIp());
		assertEquals(CpaClientConstants.get().SERVER_LISTENER_PORT, mt.getClientPort());
		assertEquals(CpaClientConstants.get().IS_TEST_MODE, mt.isTestMode());
		return mt;
	}

	@Test
	public void mtAndReplyReachTheCentralServer() throws Exception {
		// As the assertions show, the arguments become service id 5, parent correlation id 7,
		// text, shortcode and msisdn. A new MT carries no correlation id of its own.
		sender.sendMt(5, 7, "hello", "8001", "923001234567");
		MtRequest mt = nextMt();
		assertEquals(Integer.valueOf(5), mt.getServiceId());
		assertEquals(Integer.valueOf(7), mt.getParentCorrelationId());
		assertEquals("923001234567", mt.getMsisdn());
		assertEquals("8001", mt.getShortcode());
		assertEquals("hello", mt.getText());
		assertNull(mt.getCorrelationId());

		// A reply takes its correlation id from the third argument. The callback parameter arrives
		// JSON-quoted, so "cb" is expected with its quotes.
		sender.sendReply("thanks", "8002", 42, false, MtSender.CONFIRMATION_FOR_SUCCESS, "cb");
		mt = nextMt();
		assertEquals(Integer.valueOf(42), mt.getCorrelationId());
		assertEquals("8002", mt.getShortcode());
		assertEquals("thanks", mt.getText());
		assertEquals(MtSender.CONFIRMATION_FOR_SUCCESS, mt.getDeliveryConfirmation());
		assertEquals("\"cb\"", mt.getCallbackParameter());
	}

	@Test(expected = IllegalArgumentException.class)
	public void mtWithoutShortcodeIsRefused() throws Exception {
		// An empty shortcode must make sendMt throw IllegalArgumentException; the test fails if it
		// returns normally.
		sender.sendMt(5, null, "hello", "", "923001234567");
	}

	@Test
	public void moReachesTheHandlerOfItsService() throws Exception {
		final BlockingQueue<CpaMessage> moReceived = new LinkedBlockingQueue<CpaMessage>();
		MoRegistrar.getInstance().registerMoHandlerForService(77, moReceived::add);
		CpaMessage mo = new CpaMessage();
		mo.setServiceId(77);
		mo.setCorrelationId(9);
		mo.setMsisdn("923001234567");
		mo.setShortcode("8001");
		mo.setText("hi there");

		// The message goes straight to the configured listener port. The handler registered for
		// service 77 must receive it, matched by correlation id and text.
		new XJsonClient(false, 0, false).sendObject("localhost", CpaClientConstants.get().SERVER_LISTENER_PORT, mo);

		CpaMessage received = moReceived.poll(10, TimeUnit.SECONDS);
		assertNotNull("The MO did not reach its handler", received);
		assertEquals(Integer.valueOf(9), received.getCorrelationId());
		assertEquals("hi there", received.getText());
	}
}
