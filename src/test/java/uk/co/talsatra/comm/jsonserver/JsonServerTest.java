/*
 * Two tests start a server on a free port, send through clients and read what the server's handler
 * put on a blocking queue. The first uses XJsonServer, which builds the sent class, with one
 * client built to send now and one built to send in the background. It also checks that a HashMap
 * counts as an error and reaches no handler. The second uses the deprecated JsonServer, which
 * hands its handler the raw JSON string. It captures standard output to check what the test Server
 * prints for a wrapped Account, and that it prints nothing for a HashMap.
 */
package uk.co.talsatra.comm.jsonserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.Socket;
import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Test;

import uk.co.talsatra.TestSupport;
import uk.co.talsatra.comm.jsonclient.JsonClient;
import uk.co.talsatra.comm.jsonclient.JsonObject;
import uk.co.talsatra.comm.jsonclient.xsocket.XJsonClient;
import uk.co.talsatra.comm.jsonserver.xsocket.XJsonServer;
import uk.co.talsatra.comm.test.json.Account;
import uk.co.talsatra.comm.test.json.DummyMessage;
import uk.co.talsatra.comm.test.json.Server;

/**
 * Objects sent over TCP reach the server's handler: as their own class through XJsonClient and
 * XJsonServer, as the JSON string through the deprecated JsonClient and JsonServer.
 */
@SuppressWarnings("deprecation")
public class JsonServerTest {

	@Test
	public void objectArrivesAsItsOwnClassSentNowOrInBackground() throws Exception {
		int port = TestSupport.freePort();
		BlockingQueue<Object> received = new LinkedBlockingQueue<Object>();
		XJsonServer<Object> server = new XJsonServer<Object>(port, 2, received::add);
		XJsonClient now = new XJsonClient(false, 0, false);
		XJsonClient background = new XJsonClient(true, 2, false);
		try {
			assertTrue(now.sendObject("localhost", port, new Account("a1name", "a1address")));
			Account account = (Account) received.poll(5, TimeUnit.SECONDS);
			assertEquals("a1name", account.getName());
			assertEquals("a1address", account.getAddress());

			// A true result from sendObject is not taken as proof of delivery. The five-second
			// poll below is what shows the message arrived, as its own class.
			assertTrue(background.sendObject("localhost", port, new DummyMessage("920000000000", "140", "hello")));
			DummyMessage message = (DummyMessage) received.poll(5, TimeUnit.SECONDS);
			assertEquals("hello", message.getText());

			// a class outside the project's packages is not built from a message
			assertTrue(now.sendObject("localhost", port, new HashMap<String, String>()));
			// The refused message raises the server's error count instead of calling the handler.
			// Waiting on that count keeps the test from racing the server thread, and the empty
			// queue afterwards shows that the handler got nothing.
			TestSupport.waitFor("refused", () -> server.getTotalErrors() == 1);
			assertTrue(received.isEmpty());
		} finally {
			now.shutdown();
			background.shutdown();
			server.shutdown();
		}
	}

	@Test
	public void jsonStringArrivesAndServerPrintsTheObjectItWraps() throws Exception {
		int port = TestSupport.freePort();
		BlockingQueue<String> received = new LinkedBlockingQueue<String>();
		Server printer = new Server();
		JsonServer server = new JsonServer(port, 2, json -> {
			printer.processRequest(json);
			received.add(json);
		});
		// The JsonClient send below is asserted to succeed at once, so the test first waits until
		// a plain socket can connect. Each probe opens and closes one connection.
		TestSupport.waitFor("listening", () -> {
			try (Socket socket = new Socket("localhost", port)) {
				return true;
			} catch (Exception e) {
				return false;
			}
		});
		JsonClient client = new JsonClient("localhost", port, false, 0);
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Output is redirected with autoflush so that what the Server prints reaches the buffer
		// before it is read. The finally block restores the original stream even when an assertion
		// fails.
		System.setOut(new PrintStream(printed, true));
		try {
			// A JsonObject pairs a class name with that class's JSON. The handler receives the
			// whole JsonObject serialised, which is why the string carries a className field.
			assertTrue(client.sendObject(new JsonObject(Account.class.getName(), "{\"name\":\"a1name\",\"address\":\"a1address\"}"), "localhost", port));
			String json = received.poll(5, TimeUnit.SECONDS);
			assertTrue(json, json.contains("\"className\":\"uk.co.talsatra.comm.test.json.Account\""));
			assertEquals("[name=a1name, address=a1address]", printed.toString().trim());
			printed.reset();
			// Calling processRequest directly with a wrapped HashMap shows that the printer prints
			// nothing for a class outside the project's packages.
			printer.processRequest(new ObjectMapper().writeValueAsString(new JsonObject(HashMap.class.getName(), "{}")));
			assertEquals("", printed.toString());
		} finally {
			System.setOut(out);
			client.shutdown();
			server.shutdown();
		}
	}
}
