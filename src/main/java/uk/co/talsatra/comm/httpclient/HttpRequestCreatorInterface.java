package uk.co.talsatra.comm.httpclient;

import java.util.HashMap;

import org.apache.http.client.methods.HttpUriRequest;

/**
 * HttpRequestCreator Interface
 * <p>
 * This interface has only one method:
 * {@link HttpRequestCreatorInterface#createHttpRequest(String, HashMap, int, HttpRequest)}.
 * <p>
 */
public interface HttpRequestCreatorInterface {

	/**
	 * Creates the http request to be sent to the client and returns it.
	 * <p>
	 * This method should also apply all the required headers to the method.
	 * <p>
	 * 
	 * @param authString
	 *            authentication string for the client
	 * @param params
	 *            {@link HashMap} of parameters to sent
	 * @param totalRetries
	 *            total number of retries so far
	 * @param httpRequest
	 *            {@link uk.co.talsatra.comm.httpclient.HttpRequest} object
	 *            used to pass the url,parameters to the method
	 * @return the {@link HttpUriRequest} to be sent
	 * @throws Exception
	 */
	public HttpUriRequest createHttpRequest(String authString, HashMap<String, Parameter> params,
			int totalRetries, HttpRequest httpRequest) throws Exception;

}
