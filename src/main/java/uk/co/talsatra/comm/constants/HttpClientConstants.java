/*
 * Exposes the "http_client" resource bundle as typed public fields for the HTTP client. get()
 * hands out a shared instance, and each new instance reads every field once during construction,
 * so a reload replaces all values together. HttpClient calls get() at each use rather than keeping
 * an instance.
 */
package uk.co.talsatra.comm.constants;

import uk.co.talsatra.util.CustomResourceBundle;

public class HttpClientConstants extends CustomResourceBundle
{
	public HttpClientConstants()
	{
		super( "http_client" );
	}


	private static HttpClientConstants instance = null;


	/**
	 * Thread safe way to get a new instance of the properties file
	 */
	public static synchronized HttpClientConstants get()
	{
		// A new instance is built when none exists or when reloadProperties() returns true;
		// synchronization stops two callers from replacing it at once.
		if( instance == null || instance.reloadProperties() )
			instance = new HttpClientConstants();
		return instance;
	}


	// BDB stuff
	public String		RETRY_BDB_PATH				= getString( "RETRY_BDB_PATH" );
	public String		RETRY_BDB_NAME				= getString( "RETRY_BDB_NAME" );
	public int			RETRY_BDB_SYNC_INTERVAL		= getInteger( "RETRY_BDB_SYNC_INTERVAL" );

	public int			SYNC_TYPE					= getInteger( "SYNC_TYPE" );
	public int			FAILED_MESSAGES_RETRY_INTERVAL	= getInteger( "FAILED_MESSAGE_RETRY_INTERVAL" );
	public int			MAX_RETRIES_FOR_FAILED_MESSAGES	= getInteger( "MAX_RETRIES_FOR_FAILED_MESSAGES" );
	/**
	 * Kept as a string; HttpClient converts it with new Integer for both the socket and connection
	 * timeouts, so it must hold a decimal integer.
	 */
	public String		TIMEOUT						= getString( "TIMEOUT" );

	// queue watcher
	public int			QUEUE_WATCHER_WARN_LIMIT	= getInteger( "QUEUE_WATCHER_WARN_LIMIT", 1000 );

	public int			QUEUE_WATCHER_ERROR_LIMIT	= getInteger( "QUEUE_WATCHER_ERROR_LIMIT", 20000 );

	// custom
	public int MAX_CONNECTIONS_PER_ROUTE  = getInteger( "MAX_CONNECTIONS_PER_ROUTE", 2 );
	public int MAX_TOTAL_CONNECTIONS  = getInteger( "MAX_TOTAL_CONNECTIONS", 10 );
	public long IDLE_CONNECTION_TIMEOUT_SECS = getInteger( "IDLE_CONNECTION_TIMEOUT_SECS", 60 );
	public int HTTP_CLIENT_THREADPOOL_SIZE = getInteger( "HTTP_CLIENT_THREADPOOL_SIZE", 10 );
	public int DEFAULT_HTTP_CLIENT_THREADPOOL_SIZE = getInteger( "DEFAULT_HTTP_CLIENT_THREADPOOL_SIZE", 10 );
}
