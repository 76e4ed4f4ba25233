/*
 * Runs an xlightweb HTTP server on one port that accepts GET query strings or POST bodies under a
 * path prefix and hands them to an XHttpServerRequestHandler through XHttpRequestProcessor. The
 * constructor builds the worker pool, optionally an executor pool, starts the server and registers
 * the instance as a JMX bean; shutdown reverses these steps. In one mode onRequest answers with an
 * empty 200 at once and queues the handler on the executor. In the other it runs the handler on
 * the worker thread and answers afterwards. Atomic counters and calculators updated in onRequest
 * back the MBean getters.
 */
package uk.co.talsatra.comm.httpserver.xlight;

import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xlightweb.BadMessageException;
import org.xlightweb.HttpResponse;
import org.xlightweb.IHttpExchange;
import org.xlightweb.IHttpRequest;
import org.xlightweb.IHttpRequestHandler;
import org.xlightweb.server.HttpServer;
import org.xsocket.Execution;

import uk.co.talsatra.comm.constants.HttpServerConstants;
import uk.co.talsatra.util.DefaultThreadFactory;
import uk.co.talsatra.util.SystemUtil;
import uk.co.talsatra.util.ThreadUtil;
import uk.co.talsatra.util.ThroughputCalculator;
import uk.co.talsatra.util.TimeCalculator;
import uk.co.talsatra.util.queue.QueueWatcher;

	/**
	 * The server is given this instance as its request handler, so every request arrives through
	 * onRequest.
	 */
	public class XHttpServer implements IHttpRequestHandler, XHttpServerMBean {

		private HttpServer server = null;
		private int port;
		private String context;
		private ThreadPoolExecutor executerThreadPool;
		private ThreadPoolExecutor serverThreadPool;

		/**
		 * Applied to the server in the constructor before start; later changes go through the
		 * setter so the running server picks them up.
		 */
		private Integer idleConnectionTimeoutInMillies = 30000; // 30 seconds
		/**
		 * When true, each request is acknowledged before its handler runs, and the handler's
		 * result cannot change the reply.
		 */
		private boolean closeConnectionBeforeHandler = true;
		private static Logger log = LoggerFactory.getLogger(XHttpServer.class);
		private QueueWatcher queueWatcher;
		private String objectName;
		private XHttpServerRequestHandler requestHandler;

		// performance vars
		private AtomicLong currentlyRunningRequests = new AtomicLong();
		/**
		 * These are updated from concurrent worker threads, hence the atomic types; the getters
		 * expose them over JMX.
		 */
		private AtomicLong totalRequests = new AtomicLong();
		private AtomicLong totalErrors = new AtomicLong();
		private TimeCalculator requestProcessingTime = new TimeCalculator();
		private ThroughputCalculator requestThroughput = new ThroughputCalculator();

		static {
			// disable detailed error collection (for HTTP parsing errors etc.)
			System.setProperty("org.xlightweb.showDetailedError", "false");
		}

		/**
		 * Returns only after the server is listening and the bean is registered; a failure in
		 * either step propagates as an exception. The executor pool exists only when
		 * closeConnectionBeforeHandler is true, which is why its getters check for null.
		 */
		public XHttpServer(int port, String context, int serverThreadPoolSize, int executorThreadPoolSize,
				XHttpServerRequestHandler requestHandler, boolean closeConnectionBeforeHandler) throws Exception {
			this.port = port;
			this.context = context;
			this.requestHandler = requestHandler;
			this.closeConnectionBeforeHandler = closeConnectionBeforeHandler;
			queueWatcher = new QueueWatcher(log, "Too many messages queued in HTTP server (" + port
					+ ") threadpool: {}", HttpServerConstants.get().QUEUE_WATCHER_WARN_LIMIT,
					HttpServerConstants.get().QUEUE_WATCHER_ERROR_LIMIT);
			server = new HttpServer(port, this);
			// Fixed-size pools with unbounded queues: extra requests wait in the queue rather than
			// being rejected. The keep-alive time never applies because the core size equals the
			// maximum.
			serverThreadPool = new ThreadPoolExecutor(serverThreadPoolSize, serverThreadPoolSize, 60L,
					TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), new DefaultThreadFactory("HttpServer"));
			if (closeConnectionBeforeHandler) {
				executerThreadPool = new ThreadPoolExecutor(executorThreadPoolSize, executorThreadPoolSize, 60L,
						TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), new DefaultThreadFactory(
								"HttpServerExecutor"));
			}
			// The pool and idle timeout are set before start so the first connections already use
			// them.
			server.setWorkerpool(serverThreadPool);
			server.setIdleTimeoutMillis(idleConnectionTimeoutInMillies);
			log.info("Starting XHTTP server on Port: " + port + " Context: " + context);
			server.start();
			log.info("XHTTP server started on Port: " + port + " Context: " + context);
			objectName = "uk.co.talsatra.comm:type=XHttpServer-" + port;
			SystemUtil.registerJmxBean(objectName, this);
		}

		public int getPort() {
			return port;
		}

		public String getContext() {
			return context;
		}

		/**
		 * Unregisters the JMX name even when no server exists. Both pools are stopped after the
		 * server closes, so no new work arrives while they drain.
		 */
		public void shutdown() {
			if (server != null) {
				log.info("Stopping XHTTP server on Port: " + port + " Context: " + context);
				server.close();
				ThreadUtil.stopThreadPool(serverThreadPool);
				if (executerThreadPool != null) {
					ThreadUtil.stopThreadPool(executerThreadPool);
				}
				log.info("XHTTP server stopped on Port: " + port + " Context: " + context);
			}
			SystemUtil.unregisterJmxBean(objectName);
		}

		@Execution(1)
		public void onRequest(IHttpExchange exchange) throws IOException, BadMessageException {
			try {
				requestProcessingTime.startCounter();
				currentlyRunningRequests.incrementAndGet();
				totalRequests.incrementAndGet();
				requestThroughput.incrementThroughputPerSec();

				// request object
				IHttpRequest request = exchange.getRequest();
				// validate context
				String requestContext = request.getPathInfo();
				// Equality implies startsWith, so this is a prefix test: with context "/sms", the
				// paths "/sms", "/sms/send" and "/smsx" all pass.
				if (!requestContext.equals(context) && !requestContext.startsWith(context)) {
					log.warn("Request received on context: {}. Ignoring...", requestContext);
					exchange.send(new HttpResponse(404));
					return;
				}
				String method = request.getMethod();
				String queryString = null;
				// Never assigned below, so every reply sent from this method is an empty 200.
				String responseBody = null;
				if (method.equalsIgnoreCase("GET")) {
					// get queryString
					queryString = request.getQueryString();
				} else if (method.equalsIgnoreCase("POST")) {
					// get queryString
					queryString = request.getBlockingBody().readString("UTF-8");
				} else {
					log.warn("Bad method: {}. Ignoring...", method);
					exchange.send(new HttpResponse(400));
					return;
				}

				// Send request to thread
				XHttpRequestProcessor processor = new XHttpRequestProcessor(exchange, queryString, requestHandler);
				// Acknowledges first and then queues, so the client gets its 200 even if the
				// handler later fails. The queue size is checked against the watcher limits only
				// when the watcher says it is time to log.
				if (closeConnectionBeforeHandler) {
					log.debug("XHTTP-INCOMING|Queue={}|QueryString={}", executerThreadPool.getQueue().size(),
							queryString);
					processor.sendResponse(exchange, responseBody);
					if (queueWatcher.isTimeToLog()) {
						queueWatcher.check(executerThreadPool.getQueue().size());
					}
					executerThreadPool.execute(processor);
				} else {
					// Runs the handler on this worker thread; when it returns false nothing is
					// sent here, and the reply is left to the handler through the exchange.
					boolean sendOkResponse = processor.processIncomingRequest();
					if (sendOkResponse) {
						processor.sendResponse(exchange, responseBody);
					}
				}
			} catch (Throwable e) {
				// Errors close the connection without a reply, so the client sees a dropped
				// connection instead of a status code.
				totalErrors.incrementAndGet();
				log.error(e.toString(), e);
				exchange.getConnection().closeQuitly();
				return;
			} finally {
				// Also runs on the early 404 and 400 returns, keeping the running count balanced.
				// In queued mode the timing covers only the dispatch, not the handler's work.
				currentlyRunningRequests.decrementAndGet();
				requestProcessingTime.stopCounter();
			}
		}

		public Integer getIdleConnectionTimeoutInMillies() {
			return idleConnectionTimeoutInMillies;
		}

		/**
		 * Also applies the new timeout to the running server.
		 */
		public void setIdleConnectionTimeoutInMillies(Integer idleConnectionTimeoutInMillies) {
			this.idleConnectionTimeoutInMillies = idleConnectionTimeoutInMillies;
			server.setIdleTimeoutMillis(idleConnectionTimeoutInMillies);
		}

		public HttpServer getServer() {
			return server;
		}

		public ThreadPoolExecutor getExecuterThreadPool() {
			return executerThreadPool;
		}

		public ThreadPoolExecutor getServerThreadPool() {
			return serverThreadPool;
		}

		public boolean isCloseConnectionBeforeHandler() {
			return closeConnectionBeforeHandler;
		}

		public XHttpServerRequestHandler getRequestHandler() {
			return requestHandler;
		}

		public QueueWatcher getQueueWatcher() {
			return queueWatcher;
		}

		public long getCurrentlyRunningRequests() {
			return currentlyRunningRequests.get();
		}

		public long getTotalRequests() {
			return totalRequests.get();
		}

		public long getTotalErrors() {
			return totalErrors.get();
		}

		public float getRequestProcessingTime() {
			return requestProcessingTime.getAverageTimeTaken();
		}

		public String getRequestThroughput() {
			return requestThroughput.toString();
		}

		/**
		 * Each pool getter returns -1 when its pool is absent, which for the executor means the
		 * synchronous mode.
		 */
		public long getServerThreadpoolQueueSize() {
			if (serverThreadPool != null) {
				return serverThreadPool.getQueue().size();
			}
			return -1;
		}

		public int getServerThreadpoolActiveCount() {
			if (serverThreadPool != null) {
				return serverThreadPool.getActiveCount();
			}
			return -1;
		}

		public long getServerThreadpoolMaxThreadsCount() {
			if (serverThreadPool != null) {
				return serverThreadPool.getMaximumPoolSize();
			}
			return -1;
		}

		public int getExecutorThreadpoolActiveCount() {
			if (executerThreadPool != null) {
				return executerThreadPool.getActiveCount();
			}
			return -1;
		}

		public long getExecutorThreadpoolMaxThreadsCount() {
			if (executerThreadPool != null) {
				return executerThreadPool.getMaximumPoolSize();
			}
			return -1;
		}

		public long getExecutorThreadpoolQueueSize() {
			if (executerThreadPool != null) {
				return executerThreadPool.getQueue().size();
			}
			return -1;
		}

	}
