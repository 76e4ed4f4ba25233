/*
 * Exposes the "json_client" resource bundle as typed public fields. get() returns a shared
 * instance that is rebuilt when none exists or when reloadProperties() returns true. Field
 * initializers run in source order during construction, so each instance reads every value once.
 */
package uk.co.talsatra.comm.constants;

import java.text.SimpleDateFormat;

import uk.co.talsatra.util.CustomResourceBundle;

public class JsonClientConstants extends CustomResourceBundle
{
	public JsonClientConstants()
	{
		super( "json_client" );
	}


	private static JsonClientConstants instance = null;


	/**
	 * Thread safe way to get a new instance of the properties file
	 */
	public static synchronized JsonClientConstants get()
	{
		if( instance == null || instance.reloadProperties() )
			instance = new JsonClientConstants();
		return instance;
	}


	public String RETRY_BDB_PATH= getString("RETRY_BDB_PATH");
	public String RETRY_BDB_NAME = getString("RETRY_BDB_NAME");
	/**
	 * Unlike getInteger, these parseInt fields have no default: a value that is not a decimal
	 * integer makes construction throw NumberFormatException.
	 */
	public int RETRY_BDB_SYNC_INTERVAL= Integer.parseInt(getString("RETRY_BDB_SYNC_INTERVAL"));
	public int FAILED_MESSAGES_RETRY_INTERVAL = Integer.parseInt(getString("FAILED_MESSAGE_RETRY_INTERVAL"));
	public int MAX_RETRIES_FOR_FAILED_MESSAGES = Integer.parseInt(getString("MAX_RETRIES_FOR_FAILED_MESSAGES"));

	// queue watcher
	public int			QUEUE_WATCHER_WARN_LIMIT			= getInteger( "QUEUE_WATCHER_WARN_LIMIT", 1000 );

	public int			QUEUE_WATCHER_ERROR_LIMIT			= getInteger( "QUEUE_WATCHER_ERROR_LIMIT", 20000 );

	public String SUBMISSION_DATE_FORMAT = getString("SUBMISSION_DATE_FORMAT","HH:mm:ss.S");
	public int SOCKET_CONNECTION_TIMEOUT= Integer.parseInt(getString("SOCKET_CONNECTION_TIMEOUT"));
	public int SOCKET_READ_TIMEOUT= Integer.parseInt(getString("SOCKET_READ_TIMEOUT"));
	/**
	 * Built after SUBMISSION_DATE_FORMAT has been read; with the default pattern, 14:05:09 plus
	 * 250 ms formats as "14:05:09.250".
	 */
	public SimpleDateFormat SUBMISSION_DATE_FORMATTER = new SimpleDateFormat(SUBMISSION_DATE_FORMAT);

	public final String SOCKET_DELIMETER = "\r\n";
}
