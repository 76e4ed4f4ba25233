package uk.co.talsatra.comm.httpclient;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.pool.PoolStats;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import uk.co.talsatra.comm.constants.HttpClientConstants;
import uk.co.talsatra.session.retry.RetryHandlerInterface;
import uk.co.talsatra.session.retry.RetryManager;
import uk.co.talsatra.util.DefaultThreadFactory;
import uk.co.talsatra.util.SystemUtil;
import uk.co.talsatra.util.ThreadUtil;
import uk.co.talsatra.util.ThroughputCalculator;
import uk.co.talsatra.util.TimeCalculator;
import uk.co.talsatra.util.queue.QueueWatcher;

/**
 * 
 * A class to send HTTP requests for a given URL using the Apache HTTP
 * client, offering the following functionality:<br />
 * <br />
 * <br />
 * <ul>
 * <li>Asynchronous (in background) or Synchronous (now) HTTP request sending
 * <br />
 * </li>
 * <li>Failed request re-trying (via BDB) <br />
 * </li>
 * <li>Scalability using a ThreadPool - min threads to be set to minimum number
 * of requests you can send per second to the external HTTP system<br />
 * </li>
 * <li>Basic logging <br />
 * </li>
 * </ul>
 * 
 * 
 */
public class HttpClient implements HttpClientMBean
{

	/** The logger for this class */
	private static Logger				log									= LoggerFactory.getLogger( HttpClient.class );

	/**
	 * Only GET and POST produce a request through DefaultHttpRequestCreator; any other value makes
	 * it return null.
	 */
	public static final int				REQUEST_METHOD_GET					= 1;

	public static final int				REQUEST_METHOD_POST					= 2;

	/* variables related to configuration */
	private String						url;

	/**
	 * This value is only returned by getRequestMethod(). Each send takes its own method argument,
	 * and the short overloads always pass GET.
	 */
	private final int					requestMethod;

	/**
	 * Created on the first background send. It has a fixed size and an unbounded queue.
	 */
	private volatile ThreadPoolExecutor	threadPoolExecuter;
	/**
	 * Created on the first failed send that asks for a retry.
	 */
	public volatile RetryManager<HttpRequest>	retryManager;

	/**
	 * Once set, background sends throw IllegalStateException. sendRequestNow does not check this
	 * flag.
	 */
	private boolean						isShutdown							= false;
	private volatile org.apache.http.impl.client.DefaultHttpClient	client;
	private QueueWatcher queueWatcher;
	private String objectName;
	private int threadPoolSize;
	public String bdbNameForRetryManager;

	/**
	 * Guards the one-time creation of the client, the thread pool and the retry manager.
	 */
	private Object modificationLock = new Object();
	//stats
	private AtomicLong totalRquests = new AtomicLong();
	private AtomicLong sentRequests = new AtomicLong();
	private AtomicLong failedRequests = new AtomicLong();
	private AtomicLong invalidRequests = new AtomicLong();
	private TimeCalculator sentTime = new TimeCalculator();
	private ThroughputCalculator sentThroughput = new ThroughputCalculator();
	/**
	 * Shared by every instance, so each JMX object name gets its own suffix, e.g. HttpClient-1,
	 * then HttpClient-2.
	 */
	private static AtomicInteger clientNumber = new AtomicInteger();

	/**
	 * This value is only returned by isRetryFailedMessages(). Each send takes its own retry flag.
	 */
	private final boolean retryFailedMessages;

	/**
	 * Constructor used to initialise HttpClient with default message sending
	 * retry option and default thread pool size Values are loaded from properties
	 * file
	 */
	public HttpClient() {
		// No default URL is set here, so the overloads without a URL argument throw
		// IllegalArgumentException.
		this(null, HttpClientConstants.get().HTTP_CLIENT_THREADPOOL_SIZE, REQUEST_METHOD_GET, true );
	}

	/**
	 * Constructor used to initialise HttpClient with default message sending
	 * retry option and thread pool size
	 * 
	 * @param threadPoolSize
	 *            the minimum number of threads created in the thread pool
	 * @param requestMethod
	 *            GET/POST
	 */
	public HttpClient( int threadPoolSize, int requestMethod )
	{
		this( null, threadPoolSize, requestMethod, true );
	}


	/**
	 * Constructor used to initialise HttpClient with default message sending
	 * retry option and thread pool size
	 * 
	 * @param url
	 *            the URL of the target system
	 * @param threadPoolSize
	 *            the minimum number of threads created in the thread pool
	 * @param requestMethod
	 *            GET/POST
	 */
	public HttpClient( String url, int threadPoolSize, int requestMethod ) {
		this( url, threadPoolSize, requestMethod, true );
	}

	/**
	 * Constructor used to initialise HttpClient with given configuration
	 * 
	 * @param url
	 *            the URL of the target system
	 * @param threadPoolSize
	 *            the minimum number of threads created in the thread pool
	 * @param requestMethod
	 *            GET/POST
	 * @param retryFailedRequests
	 *            whether to retry messages that fail
	 */
	public HttpClient( String url, int threadPoolSize, int requestMethod, boolean retryFailedRequests ) {
		this( url, threadPoolSize, requestMethod, retryFailedRequests, HttpClientConstants.get().RETRY_BDB_NAME );
	}

	/**
	 * Constructor used to initialise HttpClient with given configuration
	 * 
	 * @param url
	 *            the URL of the target system
	 * @param threadPoolSize
	 *            the minimum number of threads created in the thread pool
	 * @param requestMethod
	 *            GET/POST
	 * @param retryFailedRequests
	 *            whether to retry messages that fail
	 * @param bdbName
	 *            the name of BDB for retry functionality
	 */
	public HttpClient( String url, int threadPoolSize, int requestMethod, boolean retryFailedRequests, String bdbName )
	{
		// Only the JMX bean is registered here. Connections, threads and the retry store are
		// created on first use. Call shutdown() to unregister the bean.
		this.url = url;
		this.requestMethod = requestMethod;
		this.retryFailedMessages = retryFailedRequests;
		this.threadPoolSize = threadPoolSize;
		this.bdbNameForRetryManager = bdbName;
		queueWatcher = new QueueWatcher( log, "Too many messages queued in HTTP client threadpool: {}", HttpClientConstants.get().QUEUE_WATCHER_WARN_LIMIT, HttpClientConstants.get().QUEUE_WATCHER_ERROR_LIMIT);
		objectName = "uk.co.talsatra.comm:type=HttpClient-" + clientNumber.incrementAndGet();
		SystemUtil.registerJmxBean( objectName, this );
	}

	/**
	 * Creates the pooled Apache client once. Both callers check for null first, and the check is
	 * repeated under the lock, so concurrent first calls build a single client.
	 */
	private void initHttpClient() {
		synchronized(modificationLock )
		{
		if( client == null )
		{
			PoolingClientConnectionManager cm = new PoolingClientConnectionManager();
			cm.setDefaultMaxPerRoute( HttpClientConstants.get().MAX_CONNECTIONS_PER_ROUTE );
			cm.setMaxTotal( HttpClientConstants.get().MAX_TOTAL_CONNECTIONS );
			cm.closeIdleConnections( HttpClientConstants.get().IDLE_CONNECTION_TIMEOUT_SECS, TimeUnit.SECONDS );
			client = new org.apache.http.impl.client.DefaultHttpClient( cm );
			// One TIMEOUT value, in milliseconds, serves as both the read timeout and the connect
			// timeout.
			client.getParams().setParameter( "http.socket.timeout", new Integer( HttpClientConstants.get().TIMEOUT ) );
			client.getParams().setParameter( "http.connection.timeout", new Integer( HttpClientConstants.get().TIMEOUT ) );
		}
		}
	}


	private void initThreadPool()
	{
		synchronized(modificationLock )
		{
		if( threadPoolExecuter == null )
		{
			// Core and maximum sizes are equal, so the pool never grows past threadPoolSize. The
			// queue is unbounded: extra tasks wait in it rather than being rejected, and
			// queueWatcher reports on its depth. The 60-second keep-alive has no effect on core
			// threads unless they are allowed to time out.
			threadPoolExecuter = new ThreadPoolExecutor( threadPoolSize, threadPoolSize, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>() , new DefaultThreadFactory("HttpClientThreadPool"));
		}
		}
	}

	/**
	 * The retry manager is built at most once, using the BDB name given to the constructor.
	 */
	private synchronized void initRetryManager(String bdbName)
	{
		synchronized( modificationLock )
		{
			// initialise retry manager
			if (retryManager == null)
				retryManager = new HttpRetryManager(
						HttpClientConstants.get().RETRY_BDB_PATH, bdbName, HttpClientConstants.get().FAILED_MESSAGES_RETRY_INTERVAL,
						HttpClientConstants.get().MAX_RETRIES_FOR_FAILED_MESSAGES, HttpClientConstants.get().SYNC_TYPE,
						HttpClientConstants.get().RETRY_BDB_SYNC_INTERVAL, new HttpRetryHandler());
		}
	}


	/**
	 * Sends Request to the URL at the time of instance creation
	 * 
	 * @param parameters
	 *            the list of parameters added in request
	 * @throws Exception
	 */
	public void sendRequestInBackground( HashMap<String, Parameter> parameters ) throws Exception
	{
		sendRequestInBackground( url, parameters );
	}


	public void sendRequestInBackground( String url, HashMap<String, Parameter> parameters ) throws Exception
	{
		sendRequestInBackground( url, parameters, null );
	}

	
	/**
	 * Sends Request to the given URL in background
	 * 
	 * @param parameters
	 *            the list of parameters added in request
	 * @param retryHandler
	 *            an implementation of RetryHandlerInterface for retrying failed HTTP requests
	 * @throws Exception
	 */
	public void sendRequestInBackground( String url, HashMap<String, Parameter> parameters, RetryHandlerInterface<HttpRequest> retryHandler ) throws Exception
	{
		// This overload always uses GET and always retries on failure.
		sendRequestInBackground( url, parameters, HttpClient.REQUEST_METHOD_GET, true, retryHandler, null);
	}

	/**
	 * Sends Request to the given URL in background by submitting it to the
	 * thread pool
	 * 
	 * @param parameters
	 *            the list of parameters added in request
	 * @param retryFailedMessages
	 *            Whether the failed message is to be added in queue or not
	 * @param retryHandler
	 *            an implementation of RetryHandlerInterface for retrying failed HTTP requests
	 * @throws Exception
	 */
	public void sendRequestInBackground( String url, HashMap<String, Parameter> parameters, int requestMethod, boolean retryFailedMessages, RetryHandlerInterface<HttpRequest> retryHandler, HttpRequestCreatorInterface requestCreator ) throws Exception
	{
		if (isShutdown)	{
			throw new IllegalStateException("Shutdown process has been initiated");
		}

		// initThreadPool repeats the null check under the lock, so concurrent first calls create
		// one pool.
		if( threadPoolExecuter == null )
			initThreadPool();

		// The task calls sendRequestNow on a pool thread and discards its Response. The caller
		// sees failures only through the retry queue and the JMX counters.
		AsynchronousHttpClient asyncSender = new AsynchronousHttpClient( url, parameters, retryHandler, requestMethod, retryFailedMessages, requestCreator );
		threadPoolExecuter.execute( asyncSender );
	}


	/**
	 * Sends HTTP Request to the URL specified. If the request fails and
	 * re-tryFailRequest is set to true, then the message is added in retry queue.
	 * 
	 * @param client
	 *            the client object that can be passed to new instance
	 * @param url
	 *            URL of the external system. For example:
	 *            http://external.example/messaging_ssl
	 * @param parameters
	 *            HashMap containing parameter-wise data needed to send request
	 * @param requestMethod
	 *            GET/POST
	 * @param retryFailedMessages
	 *            whether message should be added to retry queue if it fails
	 * @param retryHandler
	 *            an implementation of RetryHandlerInterface for retrying failed HTTP requests
	 * @param requestCreator
	 *            an implementation of HttpRequestCreatorInterface for creating post/get requests
	 * @return Response (if any) received by HTTP client. NULL if send was
	 *         unsuccessful
	 * 
	 * @throws Exception
	 */
	private Response sendRequestNow(org.apache.http.impl.client.DefaultHttpClient client, String url, HashMap<String, Parameter> parameters, int requestMethod, boolean retryFailedMessages, RetryHandlerInterface<HttpRequest> retryHandler, HttpRequestCreatorInterface requestCreator ) throws Exception
	{
		// A null or empty URL counts as invalid and is thrown here. It is never added to
		// totalRquests and never queued for retry.
		if( url == null || url.equals( "" ) ) {
			invalidRequests.incrementAndGet();
			throw new IllegalArgumentException( "Value of URL cannot be NULL or empty: " + url );
		}
		totalRquests.incrementAndGet();
		// The matching stopCounter is in finally, so failed sends are timed as well.
		sentTime.startCounter();
		HttpUriRequest req = null;
		HttpRequest request = null;
		try
		{
			// Any method other than GET is logged as "POST".
			String logStr = (requestMethod==REQUEST_METHOD_GET?"GET":"POST");
			request = new HttpRequest( url, parameters );
			request.setRetryHandler(retryHandler);

			if( requestCreator == null )
			{
				requestCreator = new DefaultHttpRequestCreator();
			}

			// requestMethod implementation in regular HttpClient
			req = requestCreator.createHttpRequest( url, parameters, requestMethod, request );

			// Queue depth is sampled only when the watcher allows it and a pool exists. Clients
			// that only send synchronously never sample it.
			if (queueWatcher.isTimeToLog() && threadPoolExecuter != null)
			{
				queueWatcher.check(threadPoolExecuter.getQueue().size());
			}

			// Idle pooled connections are closed before each send, so a stale one is not reused
			client.getConnectionManager().closeIdleConnections( HttpClientConstants.get().IDLE_CONNECTION_TIMEOUT_SECS, TimeUnit.SECONDS );
			HttpResponse response = client.execute( req );

			log.info("HTTP-SENT|{}|{}|{}", new Object[] {logStr, response.getStatusLine().getStatusCode(), parameters});
			log.trace("HTTP-SENT|{}|{}", logStr, request.getRawUrl());

			sentThroughput.incrementThroughputPerSec();
			sentRequests.incrementAndGet();
			// sentRequests has already been incremented here. If reading the body throws, the same
			// request is also counted as failed and may be queued for retry.
			return new Response( response.getStatusLine().getStatusCode(), getResponseBody( response ) );
		}
		catch( Throwable e )
		{
			// Throwable is caught, including errors raised by the request creator or by the body
			// read. Every failure after the URL check ends with a null return.
			log.warn( "HTTP-FAILED|{}|{}|{}", new Object[] {e.toString(), url, parameters });
			log.trace( e.toString(), e );
			failedRequests.incrementAndGet();
			// Aborting drops the connection instead of handing it back to the pool mid-exchange.
			if( req != null )
					req.abort();

			// request is null only if building HttpRequest threw. In that case nothing is queued.
			if( retryFailedMessages && request != null )
			{
				// The retry manager is created on the first failure that asks for a retry.
				if (retryManager == null)
					initRetryManager(bdbNameForRetryManager);
				retryManager.addRecord( request );
			}

			return null;
		}
		finally
		{
			sentTime.stopCounter();
		}
	}

	/**
	 * Sends HTTP Request to the URL specified. If the request fails and
	 * re-tryFailRequest is set to true, then the message is added in retry queue.
	 * 
	 * @param url
	 *            URL of the external system. For example:
	 *            http://external.example/messaging_ssl
	 * @param parameters
	 *            HashMap containing parameter-wise data needed to send request
	 * @param requestMethod
	 *            GET/POST
	 * @param retryFailedMessages
	 *            whether message should be added to retry queue if it fails
	 * @param retryHandler
	 *            an implementation of RetryHandlerInterface for retrying failed HTTP requests
	 * @return Response (if any) received by HTTP client. NULL if send was
	 *         unsuccessful
	 * 
	 * @throws Exception
	 */
	public Response sendRequestNow(String url, HashMap<String, Parameter> parameters, int requestMethod, boolean retryFailedMessages, RetryHandlerInterface<HttpRequest> retryHandler) throws Exception
	{
		return sendRequestNow( url, parameters, requestMethod, retryFailedMessages, retryHandler, null );
	}

	/**
	 * Sends HTTP Request to the URL specified. If the request fails and
	 * re-tryFailRequest is set to true, then the message is added in retry queue.
	 * 
	 * @param url
	 *            URL of the external system. For example:
	 *            http://external.example/messaging_ssl
	 * @param parameters
	 *            HashMap containing parameter-wise data needed to send request
	 * @param requestMethod
	 *            GET/POST
	 * @param retryFailedMessages
	 *            whether message should be added to retry queue if it fails
	 * @param retryHandler
	 *            an implementation of RetryHandlerInterface for retrying failed HTTP requests
	 * @param requestCreator
	 * 			  an implementation of HttpRequestCreatorInterface that allows for custom HTTP request methods
	 * @return Response (if any) received by HTTP client. NULL if send was
	 *         unsuccessful
	 * 
	 * @throws Exception
	 */
	public Response sendRequestNow(String url, HashMap<String, Parameter> parameters, int requestMethod, boolean retryFailedMessages, RetryHandlerInterface<HttpRequest> retryHandler, HttpRequestCreatorInterface requestCreator) throws Exception
	{
		// Uses the shared pooled client, creating it on first call.
		return sendRequestNow( getClient(), url, parameters, requestMethod, retryFailedMessages, retryHandler, requestCreator );
	}


	/**
	 * When instance of this class is initiated using default URL. The request is
	 * supposed to be sent to defaultURL only.<br>
	 * <br>
	 * Use this method only when you have specified a default URL at the time of
	 * instance creation that can be used for sending HTTP request.
	 * 
	 * @param parameters
	 *            HashMap containing parameter-wise data needed to send request
	 * @return a HttpResponse object (if any) received from HTTP client
	 * @throws Exception
	 */
	public Response sendRequestNow(HashMap<String, Parameter> parameters) throws Exception
	{
		// Uses the URL given to the constructor, with GET, and queues the request for retry on
		// failure.
		return sendRequestNow( url, parameters, HttpClient.REQUEST_METHOD_GET, true, null );
	}


	/**
	 * Sends HTTP Request to the URL specified. If the request fails, then the
	 * message is added in retry queue for retry.
	 * 
	 * @param url
	 *            URL of the external system. For example:
	 *            http://external.example/messaging_ssl
	 * @param parameters
	 *            HashMap containing parameter-wise data needed to send request
	 * @return a HttpResponse object (if any) received from HTTP client
	 * @throws Exception
	 */
	public Response sendRequestNow(String url, HashMap<String, Parameter> parameters) throws Exception
	{
		return sendRequestNow( url, parameters, HttpClient.REQUEST_METHOD_GET, true,null );
	}


	/**
	 * Sends HTTP Request to the URL specified. If the request fails, and
	 * retryFailRequest is set to true, the message is added to retry queue.
	 * 
	 * @param url
	 *            URL of the external system. For example:
	 *            http://external.example/messaging_ssl
	 * @param parameters
	 *            HashMap containing parameter-wise data needed to send request
	 * @param retryFailedRequests
	 *            whether message should be added to retry queue if it fails
	 * @return Response (if any) received by HTTP client. NULL if send was
	 *         unsuccessful
	 * 
	 * @throws Exception
	 */
	public Response sendRequestNow(String url, HashMap<String, Parameter> parameters, boolean retryFailedRequests) throws Exception
	{
		return sendRequestNow( url, parameters, HttpClient.REQUEST_METHOD_GET, retryFailedRequests,null );
	}


	/**
	 * Sends HTTP Request to the URL specified.If the request fails, then the
	 * message is added in retry queue for retry.
	 * 
	 * @param url
	 *            URL of the external system. For example:
	 *            http://external.example/messaging_ssl
	 * @param parameters
	 *            HashMap containing parameter-wise data needed to send request
	 * @param requestMethod
	 *            GET/POST
	 * @return Response (if any) received by HTTP client. NULL if send was
	 *         unsuccessful
	 * 
	 * @throws Exception
	 */
	public Response sendRequestNow(String url, HashMap<String, Parameter> parameters, int requestMethod) throws Exception
	{
		return sendRequestNow( url, parameters, requestMethod, true,null );
	}


	/**
	 * Sends HTTP Request to the URL specified. If the request fails and
	 * re-tryFailRequest is set to true, then the message is added in retry queue.
	 * 
	 * @param url
	 *            URL of the external system. For example:
	 *            http://external.example/messaging_ssl
	 * @param parameters
	 *            HashMap containing parameter-wise data needed to send request
	 * @param requestMethod
	 *            GET/POST
	 * @param retryFailedMessages
	 *            whether message should be added to retry queue if it fails
	 * @return Response (if any) received by HTTP client. NULL if send was
	 *         unsuccessful
	 * 
	 * @throws Exception
	 */
	public Response sendRequestNow(String url, HashMap<String, Parameter> parameters, int requestMethod, boolean retryFailedMessages) throws Exception
	{
		return sendRequestNow( url, parameters, requestMethod, retryFailedMessages, null );
	}


	/**
	 * initHttpClient repeats this check under the lock.
	 */
	protected org.apache.http.impl.client.DefaultHttpClient getClient()
	{
		if( client == null )
			initHttpClient();

		return client;
	}


	/**
	 * Method to call when shutting down this class
	 */
	public synchronized void shutdown()
	{
		// The flag is set first so that new background sends are refused. The retry thread stops
		// before the pool. The retry store closes only after the pool, because pool tasks add
		// failed requests to it. Connections close last, because pool tasks use them.
		isShutdown = true;
		log.info( "Shutting down HTTP client for: " + objectName);

		if( retryManager != null )
		{
			retryManager.stopRetryThread();
		}
		if( threadPoolExecuter != null )
		{
			ThreadUtil.stopThreadPool(threadPoolExecuter);
		}

		if( retryManager != null )
		{
			retryManager.shutdown();
		}

		if( client != null )
		{
			client.getConnectionManager().shutdown();
		}
		log.info( "Shut down complete for HTTP client: " + objectName);
		// Unregisters the JMX name that the constructor registered.
		SystemUtil.unregisterJmxBean( objectName);
	}


	/**
	 * Gets the string content of response
	 * 
	 * @return the response body, lines joined with "\n"
	 * @throws IOException
	 * @throws IllegalStateException
	 */
	private String getResponseBody( HttpResponse response ) throws IllegalStateException, IOException
	{
		// Returns null when there is no response, entity or stream, and "" for an empty body.
		// Bytes are decoded with the platform default charset. Line ends become "\n" and a
		// trailing newline is dropped, e.g. "a\r\nb\n" gives "a\nb".
		InputStream is=null;
		String responseText = null;
		BufferedReader in = null;
		try
		{
			if( response != null )
			{
				if (response.getEntity()==null) {
					return responseText;
				}

				is = response.getEntity().getContent();
				if( is == null )
				{
					return responseText;
				}

				in = new BufferedReader( new InputStreamReader( is ) );
				String appendLine = null;
				responseText = "";
				while (true)
				{
					appendLine = in.readLine();
					if( appendLine == null )
						break;
					// A separator is added only once the text is non-empty, so leading blank lines
					// disappear, e.g. "\n\nx" gives "x".
					if( !responseText.equals( "" ) )
						responseText = responseText + "\n";
					responseText = responseText + appendLine;
				}

			}
			return responseText;
		}
		finally
		{
			if( is != null )
				is.close();
			if( in != null )
				in.close();
		}
	}

	/**
	 * Returns an instance of the RetryManger
	 * 
	 * @return a RetryManager object
	 */
	public RetryManager<HttpRequest> getRetryManager()
	{
		return retryManager;
	}


	public String getUrl()
	{
		return url;
	}


	public int getRequestMethod()
	{
		return requestMethod;
	}


	public ThreadPoolExecutor getThreadPoolExecuter()
	{
		return threadPoolExecuter;
	}


	public boolean isShutdown()
	{
		return isShutdown;
	}


	public boolean isRetryFailedMessages()
	{
		return retryFailedMessages;
	}

	//JMX statistics
	@Override
	public long getTotalRquests()
	{
		return totalRquests.get();
	}


	@Override
	public long getSentRequests()
	{
		return sentRequests.get();
	}


	@Override
	public long getFailedRequests()
	{
		return failedRequests.get();
	}


	@Override
	public long getInvalidRequests()
	{
		return invalidRequests.get();
	}


	@Override
	public float getSentTime()
	{
		return sentTime.getAverageTimeTaken();
	}


	@Override
	public String getSentThroughput()
	{
		return sentThroughput.toString();
	}


	@Override
	public long getThreadPoolQueueSize()
	{
		if( threadPoolExecuter != null )
		{
			return threadPoolExecuter.getQueue().size();
		}
		// -1 means the pool has not been created yet.
		return -1;
	}


	@Override
	public String getRetryQueueSize()
	{
		if( retryManager != null )
		{
			try
			{
				// Errors are returned as text so that a JMX read does not fail.
				return  retryManager.getRetryDB().countAll()+ " (Global)";
			}
			catch (Exception e)
			{
				return e.toString();
			}
		}
		else
			return "N/A";
	}

	@Override
	public int getMaxConnectionsPerRoute()
	{
		// -1 means no send has created the client yet.
		if( client == null )
			return -1;
		return (( PoolingClientConnectionManager )client.getConnectionManager()).getDefaultMaxPerRoute();
	}


	@Override
	public void setMaxConnectionsPerRoute( int maxConnections )
	{
		// Before the first send creates the client, the new value is dropped without notice.
		if( client == null )
			return;
		( ( PoolingClientConnectionManager )client.getConnectionManager() ).setDefaultMaxPerRoute( maxConnections );
	}


	@Override
	public int getMaxTotalConnections()
	{
		if( client == null )
			return -1;
		return (( PoolingClientConnectionManager )client.getConnectionManager()).getMaxTotal();
	}


	@Override
	public void setMaxTotalConnections( int maxConnections )
	{
		// Before the first send creates the client, the new value is dropped without notice.
		if( client == null )
			return;
		( ( PoolingClientConnectionManager )client.getConnectionManager() ).setMaxTotal( maxConnections );
	}


	@Override
	public int getAvailableConnections()
	{
		if( client == null )
			return -1;
		PoolStats poolStats = ((PoolingClientConnectionManager)client.getConnectionManager()).getTotalStats();
		return poolStats.getAvailable();
	}


	@Override
	public int getLeasedConnections()
	{
		if( client == null )
			return -1;
		PoolStats poolStats = ((PoolingClientConnectionManager)client.getConnectionManager()).getTotalStats();
		return poolStats.getLeased();
	}


	@Override
	public int getActiveThreadPoolSize()
	{
		if( threadPoolExecuter == null )
			return -1;
		return threadPoolExecuter.getActiveCount();
	}


	@Override
	public int getMaxThreadPoolSize()
	{
		if( threadPoolExecuter == null )
			return -1;
		return threadPoolExecuter.getMaximumPoolSize();
	}

	public String getBdbNameForRetryManager()
	{
		return bdbNameForRetryManager;
	}

	//private classes

	/**
	 * Class to implement send request in Background.
	 * 
	 * 
	 */
	private class AsynchronousHttpClient implements Runnable
	{
		/**
		 * Holds the arguments of one background send. The parameters map is kept by reference, so
		 * changes made before the task runs are sent.
		 */
		private HashMap<String, Parameter> parameters;

		private RetryHandlerInterface<HttpRequest> retryHandler;

		private String url;

		int requestMethod;

		boolean retryFailedMessages;

		HttpRequestCreatorInterface requestCreator;

		public AsynchronousHttpClient(String url, HashMap<String, Parameter> parameters, RetryHandlerInterface<HttpRequest> retryHandler, int requestMethod, boolean retryFailedMessages, HttpRequestCreatorInterface requestCreator)
		{
			this.url = url;
			this.parameters = parameters;
			this.retryHandler = retryHandler;
			this.requestMethod = requestMethod;
			this.retryFailedMessages = retryFailedMessages;
			this.requestCreator = requestCreator;
		}


		public void run()
		{
			try
			{
				sendRequestNow( url, parameters, requestMethod, retryFailedMessages, retryHandler, requestCreator );
			}
			catch ( Exception e )
			{
				// The exception is logged, not rethrown, so the pool thread stays alive. Only the
				// invalid-URL case reaches here, because other failures return null.
				log.error( e.toString(), e );
			}
		}
	}

}
