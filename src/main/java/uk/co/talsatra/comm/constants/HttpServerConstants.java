package uk.co.talsatra.comm.constants;

import uk.co.talsatra.util.CustomResourceBundle;

/**
 * @description Provide access to various static constants related to HTTP
 *              server deployment and supporting classes.
 */
public class HttpServerConstants extends CustomResourceBundle
{
	/**
	 * The constructor is private, so instances come only from get().
	 */
	private HttpServerConstants()
	{
		super( "http_server" );
	}


	private static HttpServerConstants instance = null;


	/**
	 * Thread safe way to get a new instance of the properties file
	 */
	public static synchronized HttpServerConstants get()
	{
		// A new instance is built when none exists or reloadProperties() returns true. Every field
		// below is re-read at that point, so fetch values through get() rather than keeping the
		// instance.
		if( instance == null || instance.reloadProperties() )
			instance = new HttpServerConstants();
		return instance;
	}


	public String	MSISDN_PARAMETER_NAME					= getString( "MSISDN_PARAMETER_NAME" );
	public String	SHORTCODE_PARAMETER_NAME				= getString( "SHORTCODE_PARAMETER_NAME" );
	public String	TEXT_PARAMETER_NAME						= getString( "TEXT_PARAMETER_NAME" );
	public String	CODING_FOR_URDU							= getString( "CODING_FOR_URDU" );
	public String	CHARSET_FOR_URDU						= getString( "CHARSET_FOR_URDU" );

	// queue
	public int HTTP_SERVER_BACKLOG					= getInteger( "HTTP_SERVER_BACKLOG", 10000 );

	// queue watcher
	public int			QUEUE_WATCHER_WARN_LIMIT			= getInteger( "QUEUE_WATCHER_WARN_LIMIT", 1000 );

	public int			QUEUE_WATCHER_ERROR_LIMIT			= getInteger( "QUEUE_WATCHER_ERROR_LIMIT", 20000 );
}
