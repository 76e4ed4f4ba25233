/*
 * Listens on a port through an xSocket server whose worker pool is a fixed-size thread pool, and
 * treats each CRLF-terminated line as a JSON envelope. onData decodes the envelope into a
 * JsonObject, then decodes its inner query into the class the envelope names, and passes the
 * result to the request handler. Counters, timing and throughput are updated around each request.
 * These are exposed through the MBean interface, which is registered with JMX once the server has
 * started. shutdown() closes the server and stops the pool from taking new work.
 */
package uk.co.talsatra.comm.jsonserver.xsocket;

import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.channels.ClosedChannelException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xsocket.Execution;
import org.xsocket.MaxReadSizeExceededException;
import org.xsocket.connection.IDataHandler;
import org.xsocket.connection.INonBlockingConnection;
import org.xsocket.connection.IServer;
import org.xsocket.connection.Server;

import uk.co.talsatra.comm.constants.JsonClientConstants;
import uk.co.talsatra.comm.jsonclient.JsonObject;
import uk.co.talsatra.util.DefaultThreadFactory;
import uk.co.talsatra.util.SystemUtil;
import uk.co.talsatra.util.ThroughputCalculator;
import uk.co.talsatra.util.TimeCalculator;
import uk.co.talsatra.util.queue.QueueWatcher;

/**
 * Default json client listener that can be used to receive JSON based request in real time.
 * Requests are handled on a fixed size thread pool.
 * 
 * @param <T> - Any POJO that enabled objects to be marshalled and unmarshalled into JSON string.
 */
public class XJsonServer<T> implements IDataHandler, XJsonServerMBean<T> {

	private int port;
	private IServer server;
	private ThreadPoolExecutor threadPoolExecuter;
	private QueueWatcher queueWatcher;

	private boolean shutdown = false;
	/**
	 * Raised once a full line has been read, and lowered in the finally block of onData.
	 */
	private AtomicLong currentlyRunningRequests = new AtomicLong();
	private AtomicLong totalRequests = new AtomicLong();
	private AtomicLong totalErrors = new AtomicLong();
	private TimeCalculator requestProcessingTime = new TimeCalculator();
	private ThroughputCalculator requestThroughput = new ThroughputCalculator();

	private static Logger log = LoggerFactory.getLogger(XJsonServer.class);

	private XJsonRequestHandler<T> requestHandler;

	/**
	 * startServer() is called last because the server may call onData as soon as it starts, so the
	 * handler and pool must already be set.
	 */
	public XJsonServer(int port, int threadPoolSize, XJsonRequestHandler<T> requestHandler) throws Exception {
		this.port = port;
		this.requestHandler = requestHandler;

		/**
		 * Setup the threadpool here.
		 * 
		 * The threadpool does not scale beyond its initial size.
		 *
		 */
		this.threadPoolExecuter = new ThreadPoolExecutor(threadPoolSize, threadPoolSize,
				60, TimeUnit.SECONDS, new LinkedBlockingQueue(),
				new DefaultThreadFactory("XJsonServerThreadPool"));

		// The {} placeholder is filled with the pool's queue length. The warn and error limits
		// come from the shared client constants.
		this.queueWatcher = new QueueWatcher(log, "Too many messages queued in JSON server (" + this.port + ") threadpool: {}",
				JsonClientConstants.get().QUEUE_WATCHER_WARN_LIMIT, JsonClientConstants.get().QUEUE_WATCHER_ERROR_LIMIT);

		startServer();
	}

	private void startServer() {
		try {
			log.info("Starting XJSON server on Port: " + this.port);

			// Bind to all available interfaces.
			this.server = new Server(this.port, this);
			// Combined with the MULTITHREADED execution mode on onData, request callbacks run on
			// this fixed pool rather than on xSocket's own threads.
			this.server.setWorkerpool(this.threadPoolExecuter);

			this.server.start();
			log.info("XJSON server started on Port: " + this.port);

			// Registration happens only after start succeeds. The port in the object name keeps
			// several servers in one JVM apart.
			SystemUtil.registerJmxBean("uk.co.talsatra.comm:type=XJsonServer-" + this.port, this);
		} catch (Throwable e) {
			log.error(e.toString(), e);
			// A start failure does not escape the constructor. The caller sees it only through
			// isShutdown() returning true.
			shutdown();
		}
	}

	public XJsonRequestHandler<T> getRequestHandler() {
		return requestHandler;
	}

	public void setRequestHandler(XJsonRequestHandler<T> requestHandler) {
		this.requestHandler = requestHandler;
	}

	public int getPort() {
		return this.port;
	}

	public IServer getServer() {
		return this.server;
	}

	public ThreadPoolExecutor getThreadPoolExecuter() {
		return this.threadPoolExecuter;
	}

	public boolean isShutdown() {
		return this.shutdown;
	}

	public static Logger getLog() {
		return log;
	}

	public void shutdown() {
		this.shutdown = true;

		log.info("Stopping XJSON server on Port: " + this.port);
		if (this.server != null) {
			try {
				this.server.close();
			} catch (IOException e) {
				log.error(e.toString(), e);
			}
		}

		if (this.threadPoolExecuter != null) {
			this.threadPoolExecuter.shutdown();
		}

		log.info("XJSON server stopped on Port: " + this.port);
	}

	@Execution(Execution.MULTITHREADED)
	public boolean onData(INonBlockingConnection nbc) throws IOException, BufferUnderflowException, ClosedChannelException,
			MaxReadSizeExceededException {
		// Read first: until the whole line has arrived this throws BufferUnderflowException, and
		// the call is repeated when more data comes, so nothing is counted yet.
		String jsonRequest = nbc.readStringByDelimiter("\r\n");
		this.totalRequests.incrementAndGet();
		this.requestThroughput.incrementThroughputPerSec();
		// This is paired with stopCounter in the finally block, so failed requests also count
		// toward the average time.
		this.requestProcessingTime.startCounter();
		this.currentlyRunningRequests.incrementAndGet();

		try {

			// Decoding happens in two stages. The outer line becomes a JsonObject envelope, and
			// then its query string is parsed into the class the envelope itself names.
			JsonObject jsonObj = new ObjectMapper().readValue(jsonRequest, JsonObject.class);
			// The cast is unchecked, so the envelope's class, not T, decides the runtime type
			// passed to the handler.
			T obj = (T) new ObjectMapper().readValue(jsonObj.getJsonQuery(), jsonObj.messageClass());

			log.info("XJSON-RECIEVED|{}", obj);

			// The queue length is read only when the watcher says it is time to log, which limits
			// how often a warning can appear.
			if (this.queueWatcher.isTimeToLog()) {
				this.queueWatcher.check(this.threadPoolExecuter.getQueue().size());
			}

			requestHandler.processRequest(obj);
		} catch (Throwable e) {
			log.error(e.toString(), e);
			// Any decode or handler failure is counted and logged. The connection stays open for
			// the next line.
			this.totalErrors.incrementAndGet();
		} finally {
			this.requestProcessingTime.stopCounter();
			this.currentlyRunningRequests.decrementAndGet();
		}

		// Returning true tells xSocket the data was handled.
		return true;
	}

	@Override
	public long getCurrentlyRunningRequests() {
		return this.currentlyRunningRequests.get();
	}

	@Override
	public long getTotalRequests() {
		return this.totalRequests.get();
	}

	@Override
	public long getTotalErrors() {
		return this.totalErrors.get();
	}

	@Override
	public float getRequestProcessingTime() {
		return this.requestProcessingTime.getAverageTimeTaken();
	}

	@Override
	public String getRequestThroughput() {
		return this.requestThroughput.toString();
	}

	@Override
	public int getActiveThreadsCount() {
		// -1 is returned as a marker when no pool exists. The next two getters do the same.
		if (this.threadPoolExecuter == null) {
			return -1;
		}
		return this.threadPoolExecuter.getActiveCount();
	}

	@Override
	public int getMaxThreadsCount() {
		if (this.threadPoolExecuter == null) {
			return -1;
		}
		return this.threadPoolExecuter.getMaximumPoolSize();
	}

	@Override
	public int getQueueSize() {
		if (this.threadPoolExecuter == null) {
			return -1;
		}
		// This counts tasks waiting for a thread, not the ones already running.
		return this.threadPoolExecuter.getQueue().size();
	}
}
