/*
 * Callback given the JSON string read from each accepted connection.
 */
package uk.co.talsatra.comm.jsonserver;

public interface JsonRequestHandler {
	public void processRequest(String jsonRequest);
}
