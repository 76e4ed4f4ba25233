package uk.co.talsatra.comm.test.json;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.codehaus.jackson.map.ObjectMapper;

import uk.co.talsatra.comm.jsonclient.JsonObject;
import uk.co.talsatra.comm.jsonclient.xsocket.XJsonClient;
import uk.co.talsatra.comm.jsonserver.JsonRequestHandler;
import uk.co.talsatra.comm.jsonserver.xsocket.XJsonServer;
import uk.co.talsatra.comm.main.Stopper;
import uk.co.talsatra.util.DefaultThreadFactory;

public class PerformanceTester implements JsonRequestHandler
{

	public static void main(String[] args)
	{
		try
		{
			final XJsonServer<JsonObject> server = new XJsonServer<JsonObject>(7788, 20, new Server());
			final XJsonClient client = new XJsonClient(true, 5);
			// The instance is needed because RequestSender is an inner class, created here with
			// per.new.
			final PerformanceTester per = new PerformanceTester();
			// Core and maximum size are both 10 and the queue is unbounded, so extra tasks wait in
			// the queue rather than adding threads.
			final ThreadPoolExecutor threadPoolExecuter = new ThreadPoolExecutor(10, 10, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(),
				new DefaultThreadFactory("JsonClientThreadPool"));
			
			final long startTime = System.currentTimeMillis();
			
			for (int i = 0; i < 50000; i++)
			{
				final DummyMessage dummy = new DummyMessage("920000000001", "140", "Test message " + i);
				final Account a1 = new Account("a1name", "a1address");
				
				dummy.addParameter("dlr", "not required");
				dummy.addParameter("test", "value of test");
				dummy.addParameter("a1", a1);
				DummyMessage.setAccount(a1);
				
				final JsonObject obj = new JsonObject(dummy.getClass().getName(), new ObjectMapper().writeValueAsString(dummy));
				threadPoolExecuter.execute(per.new RequestSender(i, client, obj));
				// The main thread pauses 30 seconds after every submit. At 50000 passes the loop
				// alone spans 1,500,000 seconds, and the measured time includes it.
				Thread.sleep(30 * 1000L);
			}
			
			threadPoolExecuter.shutdown();
			// shutdown() still runs already queued tasks; polling every 500 ms waits until all
			// have finished.
			while(!threadPoolExecuter.isTerminated())
			{
				Thread.sleep(500L);
			}
			
			final long timeTaken = System.currentTimeMillis() - startTime;
			
			// This 10-second wait comes after timeTaken is computed, so it is not counted.
			Thread.sleep(1000 * 10);
			
			client.shutdown();
			server.shutdown();
			Stopper.stop();
			
			System.out.println("Time Taken: " + timeTaken + "ms");
		}
		
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	
	/**
	 * The id is used only in the "Sent" log line. Exceptions are printed inside run, so a failed
	 * send never reaches the executor.
	 */
	public class RequestSender implements Runnable
	{
		private XJsonClient client;
		private JsonObject json;
		private int id;
		
		
		public RequestSender(int id, XJsonClient client, JsonObject json)
		{
			this.id = id;
			this.client = client;
			this.json = json;
		}
		
		
		@Override
		public void run()
		{
			try
			{
				client.sendObject("127.0.0.1", 7788, json);
				System.out.println("Sent: " + id);
			}
			
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}


	/**
	 * Prints the raw JSON text without parsing it.
	 */
	@Override
	public void processRequest(String jsonRequest)
	{
		try
		{
			System.out.println(jsonRequest);
		}
		
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
}
