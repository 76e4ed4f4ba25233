/*
 * Base class for request handlers, with helpers that write a response and then close the exchange.
 */
package uk.co.talsatra.comm.httpserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;

public abstract class HttpsServerRequestHandler {

	/**
	 * Returning true asks HttpsServer to send an empty 200 afterwards, but only when it held the
	 * response back until after the handler.
	 */
	public abstract boolean handleRequest(HttpExchange t, HashMap<String, String> parameters);

	public static void sendResponse(HttpExchange t, OutputStream os, String responseBody) throws IOException{
		sendResponse(t, os, responseBody, Integer.valueOf(200));
	}
	
	public static void sendResponse(HttpExchange t, OutputStream os, String responseBody, Integer responseCode) throws IOException{

		try {
			// A null body is sent as empty. A zero length makes the server library use chunked
			// encoding, which closing the exchange ends, and the exchange is closed even when
			// sending fails.
			if (responseBody == null) {
				responseBody = "";
			}

			byte[] bytes = responseBody.getBytes();
			t.sendResponseHeaders(responseCode, bytes.length);

			os.write(bytes);
			os.flush();

		} finally {
			if (t != null) {
				t.close();
			}
		}

	}
	
	public static void sendResponse(HttpExchange t, String responseBody, Integer responseCode) throws IOException{
		sendResponse(t, t.getResponseBody(), responseBody, responseCode);
	}

	public static void sendResponse(HttpExchange t, String responseBody) throws IOException{
		sendResponse(t, t.getResponseBody(), responseBody);
	}

}
