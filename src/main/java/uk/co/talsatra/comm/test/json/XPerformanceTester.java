/*
 * Times 50000 sends of one DummyMessage from the main thread to a server in the same process,
 * which uses this class as its handler. Each received message increments a shared static counter
 * and is printed. On normal completion or an exception, the client, the server and Stopper are
 * shut down.
 */
package uk.co.talsatra.comm.test.json;

import uk.co.talsatra.comm.jsonclient.xsocket.XJsonClient;
import uk.co.talsatra.comm.jsonserver.xsocket.XJsonRequestHandler;
import uk.co.talsatra.comm.jsonserver.xsocket.XJsonServer;
import uk.co.talsatra.comm.main.Stopper;

public class XPerformanceTester implements XJsonRequestHandler<DummyMessage>
{
	/**
	 * A static counter, so it is shared by every instance and shows the running total across all
	 * requests received.
	 */
	static int totalRequests = 0;
	public static void main(String[] args)
	{
		XJsonServer<DummyMessage> server = null;
		XJsonClient client = null;
		try
		{
			server = new XJsonServer<DummyMessage>(7788, 20, new XPerformanceTester());
			client = new XJsonClient(true, 50);
			@SuppressWarnings("unused")
			final XPerformanceTester per = new XPerformanceTester();
			
			final long startTime = System.currentTimeMillis();
			// The same object is reused for every send rather than built anew each pass.
			final DummyMessage dummy = new DummyMessage("920000000001", "140", "Test message 0");
			
			for (int i = 0; i < 50000; i++)
			{
				client.sendObject("localhost", 7788, dummy);
			}
			
			client.shutdown();
			
			// Measured after client.shutdown(), so client shutdown is counted but server shutdown
			// is not.
			final long timeTaken = System.currentTimeMillis() - startTime;
			
			server.shutdown();
			Stopper.stop();
			
			// Integer division truncates: 2999 ms prints as 2secs.
			System.out.println("Time Taken: " + (timeTaken / 1000) + "secs");
		}
		
		catch(Exception e)
		{
			e.printStackTrace();
			// stop what runs, so the program ends
			if (client != null) client.shutdown();
			if (server != null) server.shutdown();
			Stopper.stop();
		}
	}
	
	
	/**
	 * Unlike PerformanceTester's version, this sends the object as it is, without wrapping it in a
	 * JsonObject first.
	 */
	public class RequestSender implements Runnable
	{
		private XJsonClient client;
		private Object obj;
		private int id;
		
		
		public RequestSender(int id, XJsonClient client, Object obj)
		{
			this.id = id;
			this.client = client;
			this.obj = obj;
		}
		
		
		@Override
		public void run()
		{
			try
			{
				client.sendObject("localhost", 7788, obj);
				System.out.println("Sent: " + id);
			}
			
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}


	@Override
	public void processRequest(DummyMessage obj)
	{
		// Counted before printing, so the first message shows as "1) ".
		totalRequests++;
		System.out.println(totalRequests + ") " + obj);
	}
}
