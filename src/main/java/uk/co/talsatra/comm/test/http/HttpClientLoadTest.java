/*
 * Load-tests the HTTP client against an HTTP server started in the same process and prints
 * throughput once a second. main starts the server, a reporter thread and 250 pooled senders, then
 * returns after timing only the submission while the senders keep running. Each sender calls the
 * DefaultHttpClient singleton in a loop and records the outcome in the shared counters SUCESSTPS,
 * FAILTPS and processed. The reporter thread reads those counters.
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

public class HttpClientLoadTest {

    /**
     * Shared by all senders: a null response counts as a failure, any other response as a success.
     */
    public static final ThroughputCalculator SUCESSTPS = new ThroughputCalculator();
    public static final ThroughputCalculator FAILTPS = new ThroughputCalculator();
    /**
     * Core and maximum size are both 250 and the queue is unbounded. One sender is queued for each
     * thread, so all 250 run together.
     */
    public static final ThreadPoolExecutor threadPoolExecuter = new ThreadPoolExecutor(250, 250, 60, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>(), new DefaultThreadFactory("HttpClientThreadPool"));
    /**
     * Counts loop passes finished by all senders together; it reaches TOTAL_REQUESTS only if no
     * sender stops early.
     */
    public static final AtomicInteger processed = new AtomicInteger(0);
    /**
     * Split evenly over the pool: 500000 / 250 = 2000 requests per sender.
     */
    public static final int TOTAL_REQUESTS = 500000;

    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) {
        try {
            // Port and path match the URL the senders call, so their requests go to this server.
            XHttpServer server = new XHttpServer(13013, "/cgi-bin/sendsms", 10, 20, new DummyRequestHandler(), true);
            HttpClient httpClient = new HttpClient(null, 100, 1);
            String pid = SystemUtil.getPid();
            System.out.println("PID: " + pid);
            System.out.println("Open Files: " + SystemUtil.getApproximateOpenFilesCount());
            Thread.sleep(500);
            final long starttime = System.currentTimeMillis();
            // Loops forever and, as a normal thread started from main, keeps the JVM alive after
            // main returns; columns are success rate, failure rate, server handler rate, handler
            // count, pool queue length and requests processed.
            new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        while (true) {
                            Thread.sleep(1000);
                            System.out.println(SUCESSTPS.toString() + " | " + FAILTPS.toString() + " | " + DummyRequestHandler.TPS.toString() + " | " + DummyRequestHandler.processed.get() + " | " + threadPoolExecuter.getQueue().size() + " | " + processed.get());
                        }
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                }
            }).start();


            // One map is handed to every sender, which only reads it.
            HashMap<String, Parameter> parameters = new HashMap<String, Parameter>();
            parameters.put("from", new Parameter("920000000000", false));
            parameters.put("to", new Parameter("341", false));
            parameters.put("text", new Parameter("Test message ", false));

            // This loop only submits senders to the pool. timeTaken below covers the submission,
            // while the requests go on running afterwards. Together the senders send
            // TOTAL_REQUESTS requests.
            for (int i = 0; i < threadPoolExecuter.getCorePoolSize(); i++) {
                RequestSender sender = new RequestSender(i, parameters);
                threadPoolExecuter.execute(sender);
            }

            System.out.println("Open Files: " + SystemUtil.getApproximateOpenFilesCount());

            // Integer division below truncates to whole seconds, e.g. 1999 ms prints 1.
            long timeTaken = System.currentTimeMillis() - starttime;
            System.out.println("Open Files: " + SystemUtil.getApproximateOpenFilesCount());
            System.out.println("Open Files: " + SystemUtil.getApproximateOpenFilesCount());
            System.out.println("PID: " + SystemUtil.getPid());
            System.out.println("Time taken: " + timeTaken / 1000);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static class RequestSender implements Runnable {

        private HttpClient client;
        private HashMap<String, Parameter> parameters;
        private int id;

        public RequestSender(int id, HashMap<String, Parameter> parameters) {
            this.id = id;
            this.parameters = parameters;
        }

        @Override
        public void run() {
            try {
                int x = 0;

                // The bound is recomputed on each pass but stays 2000 while the pool size is
                // unchanged.
                for (int i = 0; i < TOTAL_REQUESTS / threadPoolExecuter.getCorePoolSize(); i++) {
                    Response response = DefaultHttpClient.getInstance().sendRequestNow("http://localhost:13013/cgi-bin/sendsms", parameters, false);
                    if (response == null) {
                        FAILTPS.incrementThroughputPerSec();
                    } else {
                        SUCESSTPS.incrementThroughputPerSec();
                    }
                    // x is tested before it increments, so the pause falls on passes 0, 5, 10 and
                    // so on: 400 pauses of 1 ms over 2000 requests.
                    if (x++ % 5 == 0)
                        Thread.sleep(1);
                    processed.getAndIncrement();
                }
            } catch (Exception e) {
                // An exception ends this sender's loop, so its remaining requests are never sent;
                // it is recorded as a single failure.
                FAILTPS.incrementThroughputPerSec();
            }
        }
    }
}
