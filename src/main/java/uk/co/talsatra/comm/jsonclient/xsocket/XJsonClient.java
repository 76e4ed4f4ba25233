/*
 * Turns any object into JSON, wraps that text in a JsonObject envelope carrying the object's class
 * name, and writes the envelope as one CRLF-terminated line over a pooled xSocket blocking
 * connection. In synchronous mode the send runs on the caller's thread and its result is returned.
 * In asynchronous mode an AsynchronousJsonClient task is queued on a fixed-size thread pool, and
 * sendObject returns true at once. A send that fails on its first attempt is stored in a static
 * RetryManager shared by every instance, and XJsonRetryHandler resends it later with
 * isRetryAttempt set to true. Counters, timing and pool settings are exposed through the
 * XJsonClientMBean interface.
 */
package uk.co.talsatra.comm.jsonclient.xsocket;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Date;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xsocket.connection.BlockingConnectionPool;
import org.xsocket.connection.IBlockingConnection;

import uk.co.talsatra.comm.constants.JsonClientConstants;
import uk.co.talsatra.comm.jsonclient.JsonObject;
import uk.co.talsatra.comm.jsonclient.JsonRequest;
import uk.co.talsatra.session.BerkeleyDatabaseDPL;
import uk.co.talsatra.session.retry.RetryManager;
import uk.co.talsatra.util.DefaultThreadFactory;
import uk.co.talsatra.util.SystemUtil;
import uk.co.talsatra.util.ThreadUtil;
import uk.co.talsatra.util.ThroughputCalculator;
import uk.co.talsatra.util.TimeCalculator;
import uk.co.talsatra.util.queue.QueueWatcher;

/**
 * It is a Utility class sending JSON request over TCP connection. The input to this is any pojo, which is converted as
 * JSON request using JacksonMapper.
 * 
 */
public class XJsonClient implements XJsonClientMBean {

	private static Logger log = LoggerFactory.getLogger(XJsonClient.class);

	/**
	 * Supplies each instance with its own JMX name suffix; incrementAndGet makes the first
	 * instance number 1.
	 */
	private static AtomicInteger clientNumber = new AtomicInteger();

	// variable to hold reference to BDB retry Manager
	public static RetryManager<JsonRequest> retryManager;

	// Asynchronous Submission?
	private boolean asynchronous;

	// Threadpool Executor for asynchronous submission
	private ThreadPoolExecutor threadPoolExecuter;

	// Pool and Connection handling
	private BlockingConnectionPool socketPool;

	/**
	 * Only sendObject checks this flag; sendJsonRequest does not, so calls from the retry handler
	 * and from already-queued tasks still go through it.
	 */
	private boolean isShutdown = false;

	/**
	 * Created only in asynchronous mode and stays null otherwise; only the asynchronous branch of
	 * sendObject uses it.
	 */
	private QueueWatcher queueWatcher;

	/**
	 * Counts every sendJsonRequest call, including retries, at its start, before the connection is
	 * obtained.
	 */
	private AtomicLong totalRquests = new AtomicLong();
	private AtomicLong sentRequests = new AtomicLong();
	private AtomicLong failedRequests = new AtomicLong();
	/**
	 * Times each sendJsonRequest call from its start to its finally block, so failed sends are
	 * included in the average that getSentTime reports.
	 */
	private TimeCalculator sentTime = new TimeCalculator();

	/**
	 * Counts attempts per second, not successful sends.
	 */
	private ThroughputCalculator sentThroughput = new ThroughputCalculator();

	/**
	 * XJsonClient constructor.
	 * 
	 * @param asynchronous
	 * @param threadPoolSize
	 */
	public XJsonClient(boolean asynchronous, int threadPoolSize) {
		this(asynchronous, threadPoolSize, true);
	}

	public XJsonClient(boolean asynchronous, int threadPoolSize, boolean initializeRetryManager) {
		// retryManager is static. The first instance built with initializeRetryManager true
		// creates it, and later instances reuse it whatever their own flag. If no instance ever
		// passes true, it stays null, and failures are only logged and counted.
		if (retryManager == null && initializeRetryManager) {
			retryManager = new RetryManager<JsonRequest>(JsonClientConstants.get().RETRY_BDB_PATH, JsonClientConstants
					.get().RETRY_BDB_NAME, JsonClientConstants.get().FAILED_MESSAGES_RETRY_INTERVAL,
					JsonClientConstants.get().MAX_RETRIES_FOR_FAILED_MESSAGES, BerkeleyDatabaseDPL.SYNC_AUTO,
					JsonClientConstants.get().RETRY_BDB_SYNC_INTERVAL, new XJsonRetryHandler());
		}

		this.asynchronous = asynchronous;
		// Created in both modes, so synchronous sends also reuse pooled connections.
		this.socketPool = new BlockingConnectionPool();

		if (asynchronous) {

			// The core and maximum sizes are equal, and the queue is an unbounded
			// LinkedBlockingQueue. At most threadPoolSize sends run at once, and any further ones
			// wait in the queue with no limit. A threadPoolSize of 0 makes ThreadPoolExecutor
			// throw IllegalArgumentException in this mode.
			this.threadPoolExecuter = new ThreadPoolExecutor(threadPoolSize, threadPoolSize, 60, TimeUnit.SECONDS,
					new LinkedBlockingQueue<Runnable>(), new DefaultThreadFactory("JsonClient"));

			this.queueWatcher = new QueueWatcher(log, "Too many messages queued in JSON client threadpool: {}",
					JsonClientConstants.get().QUEUE_WATCHER_WARN_LIMIT,
					JsonClientConstants.get().QUEUE_WATCHER_ERROR_LIMIT);
		}

		// Every instance registers its own MBean, including the one client XJsonRetryHandler
		// creates for its retries.
		SystemUtil.registerJmxBean("uk.co.talsatra.comm:type=XJsonClient-" + clientNumber.incrementAndGet(), this);
	}

	/**
	 * This method takes a pojo obj, wraps it in a JsonObject and sends it as JSON to the given IP and Port.
	 * 
	 * @param serverAddress
	 * @param serverPort
	 * @param obj
	 * @return boolean - Successful or Failure
	 * @throws Exception
	 */
	public boolean sendObject(String serverAddress, int serverPort, Object obj) throws Exception {

		// This check comes before argument validation, so after shutdown every call fails with
		// IllegalStateException, even one with bad arguments.
		if (this.isShutdown) {
			throw new IllegalStateException("Shutdown process has been initiated");
		}

		if (obj == null) {
			throw new NullPointerException("Invalid Object: NULL");
		}

		if (serverAddress == null || serverPort <= 0) {
			throw new IllegalArgumentException("Invalid value of serverAddress or serverPort; " + serverAddress + ":"
					+ serverPort);
		}

		String jsonRequest = new ObjectMapper().writeValueAsString(obj);
		// The JSON is nested as a string. For example, an object serialising to {"a":1} is sent as
		// {"className":"<its class name>","jsonQuery":"{\"a\":1}"}. JsonObject.messageClass
		// accepts only class names that start with MESSAGE_PACKAGE.
		String jsonObj = new ObjectMapper().writeValueAsString(new JsonObject(obj.getClass().getName(), jsonRequest));

		if (this.asynchronous) {
			// The queue size is checked only when isTimeToLog returns true, not on every call.
			if (this.queueWatcher.isTimeToLog()) {
				this.queueWatcher.check(this.threadPoolExecuter.getQueue().size());
			}
			AsynchronousJsonClient asyncSender = new AsynchronousJsonClient(serverAddress, serverPort, jsonObj);
			this.threadPoolExecuter.execute(asyncSender);
			// True here means only that the send was queued. The real outcome shows up only in the
			// counters, the logs and the retry store.
			return true;
		}
		else {
			return this.sendJsonRequest(serverAddress, serverPort, jsonObj, false,
			                            System.currentTimeMillis());
		}
	}

	/**
	 * Sends jsonRequest to the serverAddress:serverPort as a line terminated by CRLF. Failed requests are queued for
	 * retry unless this already is a retry attempt.
	 * 
	 * @param serverAddress
	 * @param serverPort
	 * @param jsonRequest
	 * @param isRetryAttempt
	 * @param submissionTime
	 * @return boolean - Successful or Failure
	 * @throws Exception
	 */
	boolean sendJsonRequest(String serverAddress, int serverPort, String jsonRequest, boolean isRetryAttempt,
	                        long submissionTime) throws Exception {

		this.totalRquests.incrementAndGet();
		this.sentThroughput.incrementThroughputPerSec();
		this.sentTime.startCounter();

		IBlockingConnection conn = null;

		try {
			conn = this.socketPool.getBlockingConnection(serverAddress, serverPort);
			conn.setConnectionTimeoutMillis(JsonClientConstants.get().SOCKET_CONNECTION_TIMEOUT * 1000);
			conn.setReadTimeoutMillis(JsonClientConstants.get().SOCKET_READ_TIMEOUT * 1000);
			// Jackson's default output has no raw line breaks and escapes control characters
			// inside strings, so the trailing CRLF marks the end of exactly one message.
			conn.write(jsonRequest + "\r\n");

			// Counted only after write returns without throwing.
			this.sentRequests.incrementAndGet();
			log.info("JSON-SENT|{}|{}", JsonClientConstants.get().SUBMISSION_DATE_FORMATTER.format(new Date(
					submissionTime)), jsonRequest);

			return true;
		}
		catch (Throwable e) {
			this.failedRequests.incrementAndGet();
			// Timeouts and other socket errors are logged as warnings without a stack trace; any
			// other Throwable is logged as an error with its stack.
			if (e instanceof SocketTimeoutException) {
				log.warn("JSON-FAILED|{}|{}|{}", serverAddress, serverPort, e.toString());
			}
			else if (e instanceof SocketException) {
				log.warn("JSON-FAILED|{}|{}|{}", serverAddress, serverPort, e.toString());
			}
			else {
				log.error(e.toString(), e);
			}

			if (conn != null) {
				// Removes the failed connection from the pool so it is not handed out again.
				this.socketPool.destroy(conn);
			}

			if (retryManager != null && !isRetryAttempt) {
				// The original submissionTime is stored, so later retries still report when the
				// request was first sent. A failed retry arrives here with isRetryAttempt true and
				// is not stored a second time.
				retryManager.addRecord(new JsonRequest(serverAddress, serverPort, jsonRequest, submissionTime));
			}

			return false;
		}
		finally {
			if (conn != null) {
				// For a connection taken from the xSocket pool, close hands it back to the pool.
				conn.close();
			}
			this.sentTime.stopCounter();
		}

	}

	/**
	 * Shutdown the Threadpool Executor and release all the resources of the socket pool.
	 */
	public void shutdown() {
		log.info("Shutting down JSON client...");
		// The flag is set first, so new sendObject calls are refused while the pools are being
		// stopped. The static retryManager, which other instances share, is left running.
		this.isShutdown = true;
		if (this.threadPoolExecuter != null) {
			ThreadUtil.stopThreadPool(this.threadPoolExecuter);
		}

		if (this.socketPool != null) {
			this.socketPool.close();
		}

		log.info("Shut down complete for JSON client.");
	}

	public static RetryManager<JsonRequest> getRetryManager() {
		return retryManager;
	}

	public ThreadPoolExecutor getThreadPoolExecuter() {
		return this.threadPoolExecuter;
	}

	@Override
	public boolean isAsynchronous() {
		return this.asynchronous;
	}

	@Override
	public boolean isShutdown() {
		return this.isShutdown;
	}

	@Override
	public long getTotalRquests() {
		return this.totalRquests.get();
	}

	@Override
	public long getSentRequests() {
		return this.sentRequests.get();
	}

	@Override
	public long getFailedRequests() {
		return this.failedRequests.get();
	}

	@Override
	public float getSentTime() {
		return this.sentTime.getAverageTimeTaken();
	}

	@Override
	public String getSentThroughput() {
		return this.sentThroughput.toString();
	}

	@Override
	public int getQueueSize() {
		if (this.threadPoolExecuter == null) {
			// -1 means the client is synchronous and has no thread pool.
			return -1;
		}
		return this.threadPoolExecuter.getQueue().size();
	}

	/**
	 * Asynchronous version of sending a message via TCP.
	 */
	private class AsynchronousJsonClient implements Runnable {

		private String jsonRequest;
		private String serverAddress;
		private int serverPort;
		private long submissionTime;

		public AsynchronousJsonClient(String serverAddress, int serverPort, String jsonRequest) {
			this.serverAddress = serverAddress;
			this.serverPort = serverPort;
			this.jsonRequest = jsonRequest;
			// Taken when the task is created, which happens when it is queued in sendObject. Logs
			// and retries therefore show the enqueue time, not the moment the send runs.
			submissionTime = System.currentTimeMillis();
		}

		@Override
		public void run() {
			try {
				// isRetryAttempt is false, so a failed asynchronous send is stored for retry just
				// like a synchronous one.
				sendJsonRequest(this.serverAddress, this.serverPort, this.jsonRequest, false, this.submissionTime);
			}
			catch (Exception e) {
				// Exceptions are only logged here; nothing reaches the code that called
				// sendObject.
				log.error(e.toString(), e);
			}
		}

	}

	@Override
	public void setMaxActiveConnections(int maxActive) {
		// The connection-pool setters forward straight to the BlockingConnectionPool, so the
		// limits can be changed at runtime through JMX.
		this.socketPool.setMaxActive(maxActive);
	}

	@Override
	public void setMaxActiveConnectionsPerServer(int maxActivePerServer) {
		this.socketPool.setMaxActivePerServer(maxActivePerServer);
	}

	@Override
	public void setMaxIdleConnections(int maxIdle) {
		this.socketPool.setMaxIdle(maxIdle);
	}

	@Override
	public void setConnectionIdleTimeMillis(int pooledMaxIdleTimeMillis) {
		this.socketPool.setPooledMaxIdleTimeMillis(pooledMaxIdleTimeMillis);
	}

	@Override
	public int getMaxActiveConnections() {
		return this.socketPool.getMaxActive();
	}

	@Override
	public int getMaxActiveConnectionsPerServer() {
		return this.socketPool.getMaxActivePerServer();
	}

	@Override
	public int getMaxIdleConnections() {
		return this.socketPool.getMaxIdle();
	}

	@Override
	public int getConnectionIdleTimeMillis() {
		return this.socketPool.getPooledMaxIdleTimeMillis();
	}

	@Override
	public int getCurrentlyActiveConnections() {
		return this.socketPool.getNumActive();
	}

	@Override
	public String getRetryQueueSize() {
		if (retryManager == null) {
			// The "(Global)" suffix marks the count as belonging to the static store shared by
			// every instance. -1 means no store was ever created.
			return "-1 (Global)";
		}

		try {
			return retryManager.getRetryDB().countAll() + " (Global)";
		}
		catch (Exception e) {
			// -100 marks a failure while counting the records in the store.
			return "-100 (Global)";
		}
	}

}
