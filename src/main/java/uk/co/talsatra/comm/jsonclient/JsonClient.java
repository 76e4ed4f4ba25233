package uk.co.talsatra.comm.jsonclient;

import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.net.SocketFactory;

import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import uk.co.talsatra.comm.constants.JsonClientConstants;
import uk.co.talsatra.session.BerkeleyDatabaseDPL;
import uk.co.talsatra.session.retry.RetryManager;
import uk.co.talsatra.util.DefaultThreadFactory;

/**
 * A Utility class for submitting objects as JSON over TCP, written through an ObjectOutputStream.
 */
@Deprecated
public class JsonClient {

	// logger
	private static Logger log = LoggerFactory.getLogger(JsonClient.class);

	// variable to hold reference to BDB retry Manager
	public static RetryManager<JsonRequest> retryManager;

	// Default server information
	private String serverAddress;
	private int serverPort;

	private boolean asynchronous;

	// Threadpool Executor for asynchronous submission
	private ThreadPoolExecutor threadPoolExecuter;

	private boolean isShutdown = false;

	static {
		// Built once when the class loads and shared by every instance and by JsonRetryHandler. A
		// failure here is only logged, so class loading still succeeds.
		try {
			retryManager = new RetryManager<JsonRequest>(JsonClientConstants.get().RETRY_BDB_PATH, JsonClientConstants
					.get().RETRY_BDB_NAME, JsonClientConstants.get().FAILED_MESSAGES_RETRY_INTERVAL,
					JsonClientConstants.get().MAX_RETRIES_FOR_FAILED_MESSAGES, BerkeleyDatabaseDPL.SYNC_AUTO,
					JsonClientConstants.get().RETRY_BDB_SYNC_INTERVAL, new JsonRetryHandler());
		}
		catch (Exception e) {
			log.error("Unable to initialize retryManager of JsonClient", e);
		}
	}

	/**
	 * JsonClient constructor.
	 * 
	 * @param serverAddress
	 * @param serverPort
	 * @param asynchronous
	 * @param threadPoolSize
	 */
	public JsonClient(String serverAddress, int serverPort, boolean asynchronous, int threadPoolSize) {
		this.serverAddress = serverAddress;
		this.serverPort = serverPort;
		this.asynchronous = asynchronous;

		// The executor exists only in asynchronous mode. Core and max size are equal, so the pool
		// keeps threadPoolSize threads. Its queue is unbounded, so execute never refuses a task
		// for lack of room while the pool runs.
		if (asynchronous) {
			this.threadPoolExecuter = new ThreadPoolExecutor(threadPoolSize, threadPoolSize, 60, TimeUnit.SECONDS,
					new LinkedBlockingQueue<Runnable>(), new DefaultThreadFactory("JsonClient"));
		}
	}

	/**
	 * Sends the given object to the default server.
	 * 
	 * @param obj
	 * @throws Exception
	 */
	public void sendObject(Object obj) throws Exception {
		sendObject(obj, this.serverAddress, this.serverPort);
	}

	/**
	 * This method takes a pojo and sends it as JSON to the given IP and Port.
	 * 
	 * @param obj
	 * @param serverAddress
	 * @param serverPort
	 * @return boolean - Successful or Failure
	 * @throws Exception
	 */
	public boolean sendObject(Object obj, String serverAddress, int serverPort) throws Exception {

		// Checked before any work, so after shutdown nothing is serialized, sent or queued.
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

		// Serialization runs on the caller's thread, so mapping errors reach the caller even in
		// asynchronous mode.
		String jsonRequest = new ObjectMapper().writeValueAsString(obj);

		// In asynchronous mode true only means the task was queued. The outcome of the send is
		// logged and retried, never returned.
		if (this.asynchronous) {
			AsynchronousJsonClient asyncSender = new AsynchronousJsonClient(serverAddress, serverPort, jsonRequest);
			this.threadPoolExecuter.execute(asyncSender);
			return true;
		}
		else {
			return this.sendJsonRequest(serverAddress, serverPort, jsonRequest, false,
			                            System.currentTimeMillis());
		}
	}

	/**
	 * Sends jsonRequest to the serverAddress:serverPort as a serialized String. Failed requests are queued for retry
	 * unless this already is a retry attempt.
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

		Socket socket = null;
		ObjectOutputStream oos = null;

		// Success only means the String was written and flushed. Nothing is read back from the
		// server.
		try {
			socket = SocketFactory.getDefault().createSocket();
			// The timeouts are configured in seconds, so a setting of 5 becomes 5000 ms.
			socket.connect(new InetSocketAddress(serverAddress, serverPort),
			               JsonClientConstants.get().SOCKET_CONNECTION_TIMEOUT * 1000);
			socket.setSoTimeout(JsonClientConstants.get().SOCKET_READ_TIMEOUT * 1000);

			oos = new ObjectOutputStream(socket.getOutputStream());
			oos.writeObject(jsonRequest);
			oos.flush();

			return true;
		}
		catch (SocketTimeoutException e) {
			log.warn("JSON-FAILED|{}|{}|{}", serverAddress, serverPort, e.toString());

			// A retry attempt never adds a record, so a failed retry does not store the same
			// request a second time.
			if (!isRetryAttempt) {
				retryManager.addRecord(new JsonRequest(serverAddress, serverPort, jsonRequest, submissionTime));
			}

			return false;
		}
		catch (SocketException e) {
			log.warn("JSON-FAILED|{}|{}|{}", serverAddress, serverPort, e.toString());

			if (!isRetryAttempt) {
				retryManager.addRecord(new JsonRequest(serverAddress, serverPort, jsonRequest, submissionTime));
			}

			return false;
		}
		catch (Throwable e) {
			// Any other failure, including one from ObjectOutputStream itself, is also queued for
			// retry.
			log.error(e.toString(), e);

			if (!isRetryAttempt) {
				retryManager.addRecord(new JsonRequest(serverAddress, serverPort, jsonRequest, submissionTime));
			}

			return false;
		}
		finally {
			// An exception thrown by either close leaves this method with that exception instead
			// of the returned value.
			if (oos != null) {
				oos.close();
			}
			if (socket != null) {
				socket.close();
			}
		}

	}

	/**
	 * Marks the client as shut down and shuts down the Threadpool Executor.
	 */
	public void shutdown() {
		log.info("Shutting down JSON client for: " + this.serverAddress + ":" + this.serverPort);
		// Set before stopping the executor, so new sendObject calls are refused while queued tasks
		// still run.
		this.isShutdown = true;
		if (this.threadPoolExecuter != null) {
			this.threadPoolExecuter.shutdown();
		}

		log.info("Shut down complete for JSON client: " + this.serverAddress + ":" + this.serverPort);
	}

	public static RetryManager<JsonRequest> getRetryManager() {
		return retryManager;
	}

	public ThreadPoolExecutor getThreadPoolExecuter() {
		return this.threadPoolExecuter;
	}

	/**
	 * Asynchronous version of sending a message via TCP.
	 */
	private class AsynchronousJsonClient implements Runnable {

		private String jsonRequest;
		private String serverAddress;
		private int serverPort;
		/**
		 * Taken when the task is created on the caller's thread, so the recorded time includes any
		 * wait in the queue.
		 */
		private long submissionTime = System.currentTimeMillis();

		public AsynchronousJsonClient(String serverAddress, int serverPort, String jsonRequest) {
			this.serverAddress = serverAddress;
			this.serverPort = serverPort;
			this.jsonRequest = jsonRequest;
		}

		@Override
		public void run() {
			// sendJsonRequest catches Throwable itself, so only an exception from closing the
			// stream or socket reaches this catch.
			try {
				sendJsonRequest(this.serverAddress, this.serverPort, this.jsonRequest, false, this.submissionTime);
			}
			catch (Exception e) {
				log.error(e.toString(), e);
			}
		}

	}
}
