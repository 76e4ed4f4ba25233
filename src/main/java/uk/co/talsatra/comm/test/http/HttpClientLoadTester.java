/*
 * Runs a load test inside one process. It starts a local server on port 13013 backed by
 * DummyRequestHandler, then a fixed pool of tasks sends requests to its /cgi-bin/sendsms path
 * through the DefaultHttpClient singleton. Client-side rates and a response count are kept in
 * static fields. A monitor thread prints them once a second beside the server's own counters. That
 * thread loops forever, so the JVM keeps running after main returns.
 */
package uk.co.talsatra.comm.test.http;

import java.util.HashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import uk.co.talsatra.comm.httpclient.DefaultHttpClient;
import uk.co.talsatra.comm.httpclient.HttpClient;
import uk.co.talsatra.comm.httpclient.Parameter;
import uk.co.talsatra.comm.httpclient.Response;
import uk.co.talsatra.comm.httpserver.xlight.XHttpServer;
import uk.co.talsatra.util.DefaultThreadFactory;
import uk.co.talsatra.util.SystemUtil;
import uk.co.talsatra.util.ThroughputCalculator;

public class HttpClientLoadTester{
	/**
	 * Sends that returned a response count here; null responses and thrown exceptions go to
	 * FAILTPS.
	 */
	public static final ThroughputCalculator SUCESSTPS=new ThroughputCalculator();
	public static final ThroughputCalculator FAILTPS=new ThroughputCalculator();
	/**
	 * Core and maximum are both 250, so the pool never grows or shrinks. The queue is unbounded,
	 * so execute never rejects; one task is queued for each thread.
	 */
	public static final ThreadPoolExecutor threadPoolExecuter = 
		       new ThreadPoolExecutor(250, 250, 60L, TimeUnit.SECONDS,
		      new LinkedBlockingQueue<Runnable>(), new DefaultThreadFactory("HttpClientThreadPool"));
	/**
	 * Incremented once for each finished loop iteration, whatever the response; a task that throws
	 * stops adding to it.
	 */
	public static final AtomicInteger processed=new AtomicInteger(0);
	public final static int TOTAL_REQUESTS=500000;
	public HttpClientLoadTester() {
	}

    public static void main(String[] args) {
        try {
        	XHttpServer dummyServer=new XHttpServer(
            		13013,
            		"/cgi-bin/sendsms",
            		10,
            		20,
            		new DummyRequestHandler(),
            		true
            		);
        	
        	final HttpClient client=new HttpClient(
        			null,
        			100,
        			1);
        	
        	
        	final String pid = SystemUtil.getPid();
        	System.out.println("PID: " + pid);
        	System.out.println("Open Files: " + SystemUtil.getApproximateOpenFilesCount());

    		Thread.sleep(500);
        	final long starttime=System.currentTimeMillis();            	

        	// periodically print throughput statistics
        	new Thread(
        		new Runnable() {
					
					@Override
					public void run() {
						try {
							while(true){
							Thread.sleep(1000);
							// Columns in order: client successes, client failures, server rate,
							// server total, pool queue length, client total.
							System.out.println(
		            					SUCESSTPS.toString() + " | " +
										FAILTPS.toString() + " | " +
										DummyRequestHandler.TPS.toString() + " | " +
										DummyRequestHandler.processed.get() + " | " +
										threadPoolExecuter.getQueue().size() + " | " +
										processed.get()
		            					);
							}
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
        	).start();
        	
        	
        		// One map instance is passed to every task, so all senders post the same from, to
        		// and text values.
        		HashMap<String, Parameter> parameters=new HashMap<String, Parameter>();
        		parameters.put("from", new Parameter("920000000000", false));
        		parameters.put("to", new Parameter("341", false));
        		parameters.put("text", new Parameter("Test message ", false));
        		// While fewer than the 250 core threads are running, each execute starts a new
        		// thread for its task.
        		for(int i=0;i<threadPoolExecuter.getCorePoolSize();i++){
        			// Each task sends its share of TOTAL_REQUESTS requests, so processed counts
        			// responses across all tasks, not tasks.
        			threadPoolExecuter.execute(new RequestSender(i, parameters));
        		}

        		System.out.println("Open Files: " + SystemUtil.getApproximateOpenFilesCount());

        	long timeTaken=(System.currentTimeMillis()- starttime);
        	System.out.println("Open Files: " + SystemUtil.getApproximateOpenFilesCount());
        	System.out.println("Open Files: " + SystemUtil.getApproximateOpenFilesCount());
        	
        	System.out.println("PID: " + SystemUtil.getPid());
        	System.out.println("Time taken: " + (timeTaken/1000));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Sends this task's share of the load one request at a time and records each outcome in the
     * tester's static counters.
     */
    public static class RequestSender implements Runnable{
		private HttpClient client;
		private HashMap<String, Parameter> parameters;
		private int id;
		
		public RequestSender(
				int id,
				HashMap<String, Parameter> parameters
				) {
			this.id=id;
			this.parameters=parameters;
		}

		@Override
		public void run() {
			try {
				int x=0;
				// Each task runs TOTAL_REQUESTS divided by the core pool size: 500000 / 250 = 2000
				// iterations, so the 250 tasks send 500000 requests in all. Integer division drops
				// any remainder.
				for(int i=0;i<TOTAL_REQUESTS/threadPoolExecuter.getCorePoolSize();i++){
				Response response =
					DefaultHttpClient.getInstance().sendRequestNow(
								"http://localhost:13013/cgi-bin/sendsms",
								parameters,
								false);
				if(response==null) {                	
            		HttpClientLoadTester.FAILTPS.incrementThroughputPerSec();
				} else {
            		HttpClientLoadTester.SUCESSTPS.incrementThroughputPerSec();
				}
				// x is tested before it is incremented, so the pause falls on iterations 0, 5, 10
				// and so on: 400 one-millisecond sleeps per 2000 requests.
				if(x++%5 ==0){
					Thread.sleep(1);
				}
				HttpClientLoadTester.processed.getAndIncrement();
				}
			} catch (Exception e) {
        		// An exception ends the whole loop, so this task's remaining requests are never
        		// sent and only one failure is recorded.
        		HttpClientLoadTester.FAILTPS.incrementThroughputPerSec();
			}
		}
    }
}
