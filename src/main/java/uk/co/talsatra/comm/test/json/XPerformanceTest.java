/*
 * Measures how long one client takes to send the same DummyMessage 50000 times to a server in the
 * same process on port 7788, whose handler is an instance of this class. Sending runs on the main
 * thread, one call after another. The measured time includes shutting the client down and is
 * printed in whole seconds.
 */
package uk.co.talsatra.comm.test.json;

import uk.co.talsatra.comm.jsonclient.xsocket.XJsonClient;
import uk.co.talsatra.comm.jsonserver.xsocket.XJsonRequestHandler;
import uk.co.talsatra.comm.jsonserver.xsocket.XJsonServer;
import uk.co.talsatra.comm.main.Stopper;

/**
 * A test case for JsonClient and JsonServer
 */
public class XPerformanceTest implements XJsonRequestHandler<DummyMessage> {

    /**
     * Static, so it is shared by all instances; the server's handler is a different instance from
     * per.
     */
    static int totalRequests = 0;

    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) {
        XJsonServer<DummyMessage> server = null;
        XJsonClient client = null;
        try {
            server = new XJsonServer<>(7788, 20, new XPerformanceTest());

            client = new XJsonClient(true, 50);
            XPerformanceTest per = new XPerformanceTest();
            
            long startTime = System.currentTimeMillis();
            DummyMessage dummy = new DummyMessage("920000000000", "140", "Test message " + 0);
            // The same dummy instance is sent on every pass, so all 50000 messages carry the same
            // text.
            for (int i=0; i<50000; i++)
                client.sendObject("localhost", 7788, dummy);

            // The client is shut down before the clock is read, so its shutdown is part of the
            // measured time.
            client.shutdown();
            long timeTaken = System.currentTimeMillis() - startTime;            
            server.shutdown();

            Stopper.stop();
            // Integer division truncates, e.g. 2500 ms prints 2.
            System.out.println("Time Taken: " + timeTaken/1000 + "secs");

        } catch (Exception e) {
            e.printStackTrace();
            // stop what runs, so the program ends
            if (client != null) client.shutdown();
            if (server != null) server.shutdown();
            Stopper.stop();
        }
    }

    @Override
    public void processRequest(DummyMessage obj) {
        // Numbers each received message in arrival order, starting at 1.
        totalRequests++;
        System.out.println(totalRequests + ") " + obj);
    }

    public class RequestSender implements Runnable {

        private XJsonClient client;
        private Object obj;
        private int id;

        public RequestSender(int id, XJsonClient client, Object json) {
            this.id = id;
            this.client = client;
            this.obj = json;
        }

        @Override
        public void run() {
            try {
                client.sendObject("localhost", 7788, obj);
                System.out.println("Sent: " + id);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
