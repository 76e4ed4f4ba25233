/*
 * Runs the load-test server on its own: an XHttpServer on port 13013 serving /cgi-bin/sendsms
 * through DummyRequestHandler, printing its request rate every second until an exception ends
 * main.
 */
package uk.co.talsatra.comm.test.http;

import uk.co.talsatra.comm.httpserver.xlight.XHttpServer;

public class TestHttpServer {

	public TestHttpServer() {
	}

    public static void main(String[] args) {
        try {
        	new XHttpServer(
            		13013,
            		"/cgi-bin/sendsms",
            		10,
            		20,
            		new DummyRequestHandler(),
            		true
            		);
        	while(true){
        		System.out.println(
        				DummyRequestHandler.TPS.toString()
        				);
        		Thread.sleep(1000);
        	}
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        }
    }
}
