/*
 * Turns an HttpRequest into an Apache GET or POST request, chosen by the method constant from
 * HttpClient.
 */
package uk.co.talsatra.comm.httpclient;

import java.util.HashMap;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;

public class DefaultHttpRequestCreator implements HttpRequestCreatorInterface {

	@Override
	public HttpUriRequest createHttpRequest(String url,
			HashMap<String, Parameter> parameters, int requestMethod, HttpRequest request)
			throws Exception
	{
		HttpUriRequest req = null;
		if( requestMethod == HttpClient.REQUEST_METHOD_GET )
		{
			// GET uses the request's full raw url rather than the url argument.
			req = new HttpGet( request.getRawUrl() );
		}
		else if( requestMethod == HttpClient.REQUEST_METHOD_POST )
		{
			// POST sends to the bare url, with the query string as a form-encoded body.
			HttpPost postRequest = new HttpPost( url );
			StringEntity params = new StringEntity( request.getQueryString(), ContentType.APPLICATION_FORM_URLENCODED );
			postRequest.setEntity( params );
			req = postRequest;
		}
		else {
			// Any other method value, such as 0 or 3, yields null instead of a request.
			return null;
		}

		return req;
	}
}
