/*
 * Sends one Message to a server on localhost port 7788 and then stops. Jackson turns the Message
 * into a JSON string, which is wrapped in a JsonObject with the Message's class name. After the
 * send, the client is shut down and Stopper.stop() is called.
 */
package uk.co.talsatra.comm.test.json;

import java.util.Date;

import org.codehaus.jackson.map.ObjectMapper;

import uk.co.talsatra.comm.jsonclient.JsonObject;
import uk.co.talsatra.comm.jsonclient.xsocket.XJsonClient;
import uk.co.talsatra.comm.main.Stopper;

public class Client
{
	public static void main(String[] args)
	{
		try
		{
			final XJsonClient client = new XJsonClient(false, 0);
			final Account a1 = new Account("a1name", "a1address");
			// Uses the seven-argument constructor, so the Message is sent with messageId 2, valid
			// false and the current time as its timestamp.
			final Message m1 = new Message(a1, "m1sc", "m1mssidn", "m1text", new Date(), 2, false);
			final StringOnly s1 = new StringOnly("s1str1", "s1str2");
			
			// The class name goes with the JSON text so the receiver can tell which type to
			// rebuild it into.
			client.sendObject("localhost", 7788, new JsonObject(m1.getClass().getName(), new ObjectMapper().writeValueAsString(m1)));
			
			client.shutdown();
			Stopper.stop();
		}
		
		
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
}
