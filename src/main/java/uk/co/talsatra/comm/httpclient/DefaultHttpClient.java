package uk.co.talsatra.comm.httpclient;

import uk.co.talsatra.comm.constants.HttpClientConstants;

/**
 * 
 * A singleton class to create a Default HTTP client
 * 
 * 
 */
public class DefaultHttpClient
{
	private static DefaultHttpClient instance;
	/**
	 * The wrapped client is built with the singleton. It uses DEFAULT_HTTP_CLIENT_THREADPOOL_SIZE,
	 * GET and no default URL, so callers must pass a URL on every send.
	 */
	private HttpClient httpClient = new HttpClient(HttpClientConstants.get().DEFAULT_HTTP_CLIENT_THREADPOOL_SIZE, HttpClient.REQUEST_METHOD_GET);


	private DefaultHttpClient()
	{

	}


	/**
	 * Private method to get an instance of this class.
	 */

	private static synchronized DefaultHttpClient getSingletonInstance()
	{
		if (null == instance)
		{
			instance = new DefaultHttpClient();
		}

		return instance;
	}


	/**
	 * Public method to get an (default) HTTP Client.
	 */

	public static HttpClient getInstance()
	{
		return getSingletonInstance().getHttpClient();
	}


	public HttpClient getHttpClient()
	{
		return httpClient;
	}


	/**
	 * Later calls to getInstance() return the replacement. The previous client is not shut down
	 * here.
	 */
	public void setHttpClient(HttpClient httpClient)
	{
		this.httpClient = httpClient;
	}
}
