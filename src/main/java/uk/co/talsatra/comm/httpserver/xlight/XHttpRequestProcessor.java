/*
 * Turns a raw query string or form body into a map of named ParameterValue objects and passes it,
 * with the exchange, to an XHttpServerRequestHandler. XHttpServer builds one processor per
 * request. It either calls processIncomingRequest directly on its worker thread or submits the
 * processor to an executor, where run does the same. The boolean result tells a synchronous caller
 * whether to send the default empty 200 answer, and sendResponse delegates to the handler's own
 * writer.
 */
package uk.co.talsatra.comm.httpserver.xlight;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.StringTokenizer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xlightweb.IHttpExchange;

import uk.co.talsatra.comm.constants.HttpServerConstants;
import uk.co.talsatra.util.SmsUtil;

public class XHttpRequestProcessor implements Runnable {

	private IHttpExchange exchange;
	private XHttpServerRequestHandler requestHandler;
	private String queryString;
	private static Logger log = LoggerFactory.getLogger(XHttpRequestProcessor.class);

	public XHttpRequestProcessor(IHttpExchange exchange, String queryString, XHttpServerRequestHandler requestHandler) {
		this.exchange = exchange;
		this.queryString = queryString;
		this.requestHandler = requestHandler;
	}

	@Override
	public void run() {
		processIncomingRequest();
	}

	/**
	 * Any failure in parsing or in the handler is logged and reported as true, so a synchronous
	 * caller still answers with an empty 200.
	 */
	public boolean processIncomingRequest() {
		try {
			HashMap<String, ParameterValue> parameters = parseParameters(queryString);
			log.info("XHTTP-RECIEVED|{}", parameters);
			return requestHandler.handleRequest(exchange, parameters);
		} catch (Throwable e) {
			log.error("Error processing request HTTP request", e);
			return true;
		}
	}

	public HashMap<String, ParameterValue> parseParameters(String queryString) throws Exception {
		HashMap<String, ParameterValue> retVal = new HashMap<String, ParameterValue>();
		if ((queryString == null) || (queryString.equals(""))) {
			return retVal;
		}
		// The flag is set once for the whole query: both markers must appear somewhere in it, not
		// necessarily inside the text parameter.
		boolean isUrduMessage = false;
		// Check if this is an Urdu message
		if ((queryString.indexOf(HttpServerConstants.get().CHARSET_FOR_URDU) != -1)
				&& (queryString.indexOf(HttpServerConstants.get().CODING_FOR_URDU) != -1)) {
			isUrduMessage = true;
		}
		StringTokenizer queryTokenizer = new StringTokenizer(queryString, "&");
		while (queryTokenizer.hasMoreTokens()) {
			String token = queryTokenizer.nextToken();
			String name;
			String originalValue;
			String decodedValue;
			if ((token != null) && (!token.equals(""))) {
				StringTokenizer parameterTokenizer = new StringTokenizer(token, "=");
				// A token with text on only one side of '=', such as "flag" or "flag=", gives one
				// token and is stored with empty values; "=x" is stored under the name "x". A
				// later duplicate name replaces the earlier one.
				if (parameterTokenizer.countTokens() >= 2) {
					name = parameterTokenizer.nextToken();
					// nextToken("") returns the rest of the token including its leading '=', which
					// substring(1) drops; for "msg=a=b" the name is "msg" and the value is "a=b".
					originalValue = parameterTokenizer.nextToken("").substring(1);
					decodedValue = URLDecoder.decode(originalValue, "UTF-8");
					// Special handling for "text" parameters (handle UNICODE)
					if (name.equals(HttpServerConstants.get().TEXT_PARAMETER_NAME) && isUrduMessage) {
						// Converts the still-encoded original text, replacing the URL-decoded
						// value.
						decodedValue = SmsUtil.convertToUrdu(originalValue);
					}
					// Strip out the leading + sign from the MSISDN, also when a raw + was decoded to a space
					if (name.equals(HttpServerConstants.get().MSISDN_PARAMETER_NAME) && (decodedValue.startsWith("+") || originalValue.startsWith("+"))) {
						decodedValue = decodedValue.substring(1);
					}
					retVal.put(name, new ParameterValue(originalValue, decodedValue));
				} else if (parameterTokenizer.countTokens() == 1) {
					retVal.put(parameterTokenizer.nextToken(), new ParameterValue("", ""));
				}
			}
		}
		return retVal;
	}

	/**
	 * A null body is sent as an empty 200, written as the handler writes its own answers.
	 */
	public void sendResponse(IHttpExchange exchange, String responseBody) throws IOException {
		requestHandler.sendResponse(exchange, responseBody);
	}

}
