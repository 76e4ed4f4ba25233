/*
 * Base class for application logic that receives parsed request parameters and writes HTTP answers
 * through the exchange. Its send helpers default to status 200 and empty bodies.
 */
package uk.co.talsatra.comm.httpserver.xlight;

import java.io.IOException;
import java.util.HashMap;

import org.xlightweb.HttpResponse;
import org.xlightweb.IHttpExchange;

public abstract class XHttpServerRequestHandler {

	public String getParameterValue(HashMap<String, ParameterValue> parameters, String paramName) {
		if (parameters.get(paramName) != null) {
			return parameters.get(paramName).getDecodedValue();
		}
		return null;
	}

	public void sendResponse(IHttpExchange exchange, String responseBody) throws IOException {
		sendResponse(exchange, 200, responseBody);
	}

	/**
	 * A null body becomes an empty string, so a response is always built, and the status and body
	 * go out in a single send.
	 */
	public void sendResponse(IHttpExchange exchange, Integer responseCode, String responseBody) throws IOException {
		if (responseBody == null) {
			responseBody = "";
		}
		HttpResponse httpResponse = new HttpResponse(responseCode, responseBody);
		// An empty body gets no Content-Length of its own, and HTTP/1.1 clients would wait for
		// the connection to close.
		if (responseBody.isEmpty()) {
			httpResponse.setContentLength(0);
		}
		exchange.send(httpResponse);
	}

	/**
	 * Returns true to have a synchronous XHttpServer send an empty 200 afterwards, or false when
	 * the handler has answered itself; in queued mode the value is ignored.
	 */
	public abstract boolean handleRequest(IHttpExchange exchange, HashMap<String, ParameterValue> parameters);

}
