/*
 * Starts an XJsonServer on port 7788 with this class as its handler; main returns once the server
 * is constructed. The String handler decodes a JsonObject envelope, then decodes its inner JSON
 * into the class the envelope names and prints the result. The JsonObject handler only prints the
 * object.
 */
package uk.co.talsatra.comm.test.json;

import org.codehaus.jackson.map.ObjectMapper;

import uk.co.talsatra.comm.jsonclient.JsonObject;
import uk.co.talsatra.comm.jsonserver.JsonRequestHandler;
import uk.co.talsatra.comm.jsonserver.xsocket.XJsonRequestHandler;
import uk.co.talsatra.comm.jsonserver.xsocket.XJsonServer;

public class Server implements JsonRequestHandler, XJsonRequestHandler<JsonObject>
{
	public static void main(String[] args)
	{
		try
		{
			@SuppressWarnings("unused")
			final XJsonServer<JsonObject> server = new XJsonServer<JsonObject>(7788, 20, new Server());
		}
		
		
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	
	@Override
	public void processRequest(String jsonRequest)
	{
		try
		{
			// This is the first of two parses: the outer envelope here, then the payload.
			// Malformed JSON or an unloadable class name ends up in the catch and is only printed.
			final JsonObject msg = new ObjectMapper().readValue(jsonRequest,
				JsonObject.class);
			System.out.println(new ObjectMapper().readValue(msg.getJsonQuery(), msg.messageClass()));
		}

		catch(Exception e)
		{
			e.printStackTrace();
		}
	}


	@Override
	public void processRequest(JsonObject obj)
	{
		System.out.println(obj.toString());
	}
}
