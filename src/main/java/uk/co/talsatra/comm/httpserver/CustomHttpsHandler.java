/*
 * Hook that picks a request handler from the exchange and parsed parameters; returning null lets
 * the registrar's own lookup run.
 */
package uk.co.talsatra.comm.httpserver;

import com.sun.net.httpserver.HttpExchange;

import java.util.HashMap;

public interface CustomHttpsHandler {
	public HttpsServerRequestHandler getCustomHandler(HttpExchange t, HashMap<String, String> parameters);
}
