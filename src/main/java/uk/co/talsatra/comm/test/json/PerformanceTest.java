/*
 * Measures sending 50000 JSON-encoded messages to a local JSON server on port 7788. Each message
 * is a DummyMessage with extra parameters, serialized with Jackson and wrapped in a JsonObject
 * labeled with its class name. It is then handed to a 10-thread pool that sends it through one
 * shared client. After the pool drains, main waits, closes client and server, calls Stopper.stop()
 * and prints the elapsed time.
 */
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

/**
 * A test case for JsonClient and JsonServer
 */
public class PerformanceTest implements JsonRequestHandler {

    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) {
        try {
            XJsonServer<JsonObject> server = new XJsonServer<>(7788, 20, new Server());

            XJsonClient client = new XJsonClient(true, 5);
            PerformanceTest per = new PerformanceTest();
            ThreadPoolExecutor threadPoolExecuter = new ThreadPoolExecutor(10, 10, 60, TimeUnit.SECONDS,
                    new LinkedBlockingQueue<Runnable>(), new DefaultThreadFactory("JsonClientThreadPool"));

            long startTime = System.currentTimeMillis();
            for (int i = 0; i < 50000; i++) {
                DummyMessage dummy = new DummyMessage("920000000000", "140", "Test message " + i);
                Account a1 = new Account("a1name", "a1address");
                dummy.addParameter("dlr", "not required");
                dummy.addParameter("test", "value of test");
                dummy.addParameter("a1", a1);
                // setAccount is called on the class rather than on dummy, since it is static.
                DummyMessage.setAccount(a1);
                JsonObject obj = new JsonObject(dummy.getClass().getName(), new ObjectMapper().writeValueAsString(dummy));
                // RequestSender is an inner class and needs an enclosing instance, which per
                // supplies.
                threadPoolExecuter.execute(per.new RequestSender(i, client, obj));
                // Each pass waits 30 seconds, so submissions are spaced 30 seconds apart and
                // timeTaken includes these waits.
                Thread.sleep(30000);
            }

            // shutdown stops new submissions; the loop then polls every 500 ms until all queued
            // senders have finished.
            threadPoolExecuter.shutdown();
            while (!threadPoolExecuter.isTerminated())
                Thread.sleep(500);

            long timeTaken = System.currentTimeMillis() - startTime;

            // This 10-second wait comes after timing, so it is not part of the printed time.
            Thread.sleep(10000);
            client.shutdown();
            server.shutdown();

            Stopper.stop();
            System.out.println("Time Taken: " + timeTaken + "ms");

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void processRequest(String jsonRequest) {
        try {
            System.out.println(jsonRequest);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public class RequestSender implements Runnable {

        private XJsonClient client;
        private JsonObject json;
        private int id;

        public RequestSender(int id, XJsonClient client, JsonObject json) {
            this.id = id;
            this.client = client;
            this.json = json;
        }

        @Override
        public void run() {
            try {
                client.sendObject("127.0.0.1", 7788, json);
                System.out.println("Sent: " + id);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
