/*
 * Runs an HTTPS server on one port and context and passes each request's parameters to a handler
 * chosen by HttpsServerRegistrar. The constructor builds a TLS context from a JKS keystore, starts
 * the server on a fixed-size thread pool and registers this instance as a JMX bean. The bean's
 * getters expose the request counters and pool state kept here. handle reads the body or query
 * string and parseParameters turns it into a name/value map. The chosen HttpsServerRequestHandler
 * then runs either after an empty 200 has been sent or before any response, depending on
 * closeConnectionBeforeHandler.
 */
package uk.co.talsatra.comm.httpserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import uk.co.talsatra.comm.constants.HttpServerConstants;
import uk.co.talsatra.util.DefaultThreadFactory;
import uk.co.talsatra.util.SmsUtil;
import uk.co.talsatra.util.StringUtil;
import uk.co.talsatra.util.SystemUtil;
import uk.co.talsatra.util.ThreadUtil;
import uk.co.talsatra.util.ThroughputCalculator;
import uk.co.talsatra.util.TimeCalculator;

public class HttpsServer implements HttpHandler, HttpsServerMBean {
	private HttpServer server = null;
	private int port;
	private String context;
	private ThreadPoolExecutor threadPoolExecuter;
	/**
	 * When true, the client gets an empty 200 and the exchange is closed before the handler runs,
	 * so the handler's boolean result is ignored; when false, the handler controls the response.
	 */
	private boolean closeConnectionBeforeHandler = true;
	/**
	 * Assigned only after the server has started; shutdown passes it to unregisterJmxBean.
	 */
	private String objectName;

	private static Logger log = LoggerFactory.getLogger(HttpsServer.class);

	/**
	 * Incremented at the start of handle and decremented in its finally block, so it counts
	 * requests in progress across pool threads.
	 */
	private AtomicLong currentlyRunningRequests = new AtomicLong();
	private AtomicLong totalRequests = new AtomicLong();
	/**
	 * Counts exceptions caught in handle, whether they come from parsing, handler lookup, the
	 * handler itself or writing the response.
	 */
	private AtomicLong totalErrors = new AtomicLong();
	private TimeCalculator requestProcessingTime = new TimeCalculator();
	private ThroughputCalculator requestThroughput = new ThroughputCalculator();

	public HttpsServer(int port, String context, int threadPoolSize,
			boolean closeConnectionBeforeHandler, String keystoreFilename, String keystorePassword) throws Exception {
		this.port = port;
		this.context = context;
		this.closeConnectionBeforeHandler = closeConnectionBeforeHandler;

		initializeServer(port, context, threadPoolSize, keystoreFilename, keystorePassword);
	}


	/**
	 * Both keystore filename and password must pass StringUtil.hasValue, otherwise an
	 * IllegalArgumentException is thrown and no server is created. Any failure while binding or
	 * building the TLS context is rethrown as RuntimeException.
	 */
	private void initializeServer(int port, String context, int threadPoolSize, String keystoreFilename,
			String keystorePassword) throws IOException {

		if (StringUtil.hasValue(keystoreFilename) && StringUtil.hasValue(keystorePassword)) {

			try {
				// create binds to the port on all interfaces with the configured backlog, but
				// requests are accepted only after start.
				server = com.sun.net.httpserver.HttpsServer.create(new InetSocketAddress(port), HttpServerConstants.get().HTTP_SERVER_BACKLOG);

				SSLContext sslContext = SSLContext.getInstance("TLS");
				
				char[] password = keystorePassword.toCharArray();

				// The same JKS keystore and password supply both the server's key material and the
				// certificates it trusts.
				KeyStore ks = KeyStore.getInstance("JKS");
				try (FileInputStream fis = new FileInputStream(keystoreFilename)) {
					ks.load(fis, password);
				}

				KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
				kmf.init(ks, password);

				TrustManagerFactory tmf = TrustManagerFactory.getInstance("SunX509");
				tmf.init(ks);

				sslContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

				((com.sun.net.httpserver.HttpsServer) server).setHttpsConfigurator (new HttpsConfigurator(sslContext) {
					// Runs for each new HTTPS connection: cipher suites, protocols and SSL
					// parameters come from the JVM default context, and client certificates are
					// not requested. A failure here is only logged, not rethrown.
					@Override
					public void configure (HttpsParameters params) {
						try {
							
							// used to configure the parameters
							SSLContext c = SSLContext.getDefault();
							SSLEngine engine = c.createSSLEngine();
							params.setNeedClientAuth(false);
							params.setCipherSuites(engine.getEnabledCipherSuites());
							params.setProtocols(engine.getEnabledProtocols());
							
							// get the default SSLParameters from the SSL context
							SSLParameters defaultSSLParameters = c.getDefaultSSLParameters();
							
							// now set the SSLParameters in the HttpsParameters
							params.setSSLParameters(defaultSSLParameters);

						} catch (Throwable ex) {
							log.error(ex.toString(), ex);
						}
					}
				});

			} catch (Throwable e) { 
				throw new RuntimeException(e); 
			}

			// Every request path under context is routed to handle.
			server.createContext(context, this);
			// Core and maximum sizes are equal and the queue is unbounded, so at most
			// threadPoolSize requests run at once and any others wait in the queue that
			// getQueueSize reports.
			threadPoolExecuter = new ThreadPoolExecutor(threadPoolSize, threadPoolSize, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), new DefaultThreadFactory("HttpServerThreadPool"));
			server.setExecutor(threadPoolExecuter);

			log.info("Starting HTTP server on Port: "+port+" Context: "+context);
			server.start();
			log.info("HTTP server started on Port: "+port+" Context: "+context);

			// Register for JMX
			objectName = "uk.co.talsatra.comm:type=HttpsServer-"+port;
			// The JMX name includes the port, so servers on different ports register under
			// distinct names.
			SystemUtil.registerJmxBean(objectName, this);

		} else {
			// The message reports only whether a password was set, never its value.
			throw new IllegalArgumentException("Invalid value for keystore filename or password. Filename: "+keystoreFilename+", Password set: "+StringUtil.hasValue(keystorePassword));
		}
	}

	@Override
	public int getPort() {
		return port;
	}

	@Override
	public String getContext() {
		return context;
	}

	/**
	 * Stops accepting exchanges, then stops the worker pool. JMX unregistration runs even when
	 * server is null.
	 */
	public void shutdown() {
		if (server != null) {
			log.info("Stopping HTTP server on Port: "+port+" Context: "+context);
			server.stop(1); // Wait for 1 second for other threads to finish and then shutdown
			ThreadUtil.stopThreadPool(threadPoolExecuter);
			log.info("HTTP server stopped on Port: "+port+" Context: "+context);
		}

		//Un-register from JMX
		SystemUtil.unregisterJmxBean(objectName);
	}

	/**
	 * Runs on a pool thread for each exchange. Counters are updated first, and the finally block
	 * closes the exchange and updates the counters whatever fails.
	 */
	@Override
	public void handle(HttpExchange t) throws IOException {
		InputStream is = null;
		OutputStream os = null;
		// Never assigned below, so every response sent from handle has an empty body.
		String responseBody = null;
		boolean sendOkResponse = false;

		totalRequests.incrementAndGet();
		currentlyRunningRequests.incrementAndGet();
		requestProcessingTime.startCounter();
		requestThroughput.incrementThroughputPerSec();

		try {
			String request = null;
			StringBuilder buf = new StringBuilder();

			is = t.getRequestBody();
			os = t.getResponseBody();
			int b;
			while ((b = is.read()) != -1) {
				buf.append((char) b);
			}

			if (t.getRequestMethod().equals("POST")) {
				if (buf.length() > 0) {
					request = buf.toString();
				}		
			} else if (t.getRequestMethod().equals("GET")) {
				// The raw query keeps its escapes so they are decoded only once, in
				// parseParameters; a GET without a query leaves request null.
				request = t.getRequestURI().getRawQuery();
			} else {
				// Other methods still continue with a null request, which gives an empty parameter
				// map, so only the custom or global handler can serve them.
				log.warn("Invalid request received. Ignoring|{}", t.toString());
			}

			// Sends an empty 200 and closes the exchange; the parameters are still parsed and
			// handed to the handler afterwards.
			if (closeConnectionBeforeHandler) {
				// Send OK response before processing the request
				HttpsServerRequestHandler.sendResponse(t, os, responseBody);
			}

			try {
				//Parse parameters and execute handler
				HashMap<String, String> parameters = parseParameters(request);
				log.info("HTTP-RECIEVED|{}", parameters);

				// A null result, when no custom, conditional or global handler matches, becomes an
				// exception that reaches the catch below.
				HttpsServerRequestHandler requestHandler = HttpsServerRegistrar.getInstance().getHandler(t, parameters);
				if (requestHandler == null) {
					throw new IllegalStateException("No handler found for parameters: "+parameters.toString());
				}
				sendOkResponse = requestHandler.handleRequest(t, parameters);

			} catch (Throwable e) {
				log.error("Error processing request HTTP request", e);
				totalErrors.incrementAndGet();
				// getResponseCode returns -1 until headers have been sent, which tells whether the
				// handler already answered.
				if (!closeConnectionBeforeHandler && t.getResponseCode() == -1) {
					// The response was held back for the handler and the handler sent none, so the
					// failure is answered here
					HttpsServerRequestHandler.sendResponse(t, os, responseBody, 500);
				}
			}

			// A false result sends nothing here and leaves the response to the handler.
			if (!closeConnectionBeforeHandler && sendOkResponse) {
				// Send OK response after processing the request
				HttpsServerRequestHandler.sendResponse(t, os, responseBody);
			}

		} catch (Throwable e) {
			log.error(e.toString(), e);
			totalErrors.incrementAndGet();

		} finally {
			if (t != null) {
				t.close();
			}

			currentlyRunningRequests.decrementAndGet();
			requestProcessingTime.stopCounter();
		}
	}

	/**
	 * Splits on '&' and then on '=', skipping empty pairs; a later duplicate name replaces an
	 * earlier one. For example "a=1&b=&c" gives a→"1", b→"", c→"". Null or empty input returns an
	 * empty map.
	 */
	private HashMap<String, String> parseParameters(String queryString) throws Exception {
		HashMap<String, String> retVal = new HashMap<String, String>();

		if ((queryString == null) || (queryString.equals(""))) {
			return retVal;
		}

		boolean isUrduMessage = false;
		// Urdu handling applies only when both marker constants appear anywhere in the raw query
		// string, not within one particular parameter.
		if ((queryString.indexOf(HttpServerConstants.get().CHARSET_FOR_URDU) != -1) &&
				(queryString.indexOf(HttpServerConstants.get().CODING_FOR_URDU) != -1)) {
			isUrduMessage = true;
		}

		StringTokenizer queryTokenizer = new StringTokenizer(queryString, "&");
		while (queryTokenizer.hasMoreTokens()) {
			String token = queryTokenizer.nextToken();
			if ((token == null) || (token.equals(""))) {
				continue;
			}

			// StringTokenizer skips empty tokens, so "=x" counts as one token and becomes name x
			// with an empty value, and "a=" likewise maps a to "".
			StringTokenizer parameterTokenizer = new StringTokenizer(token, "=");
			if (parameterTokenizer.countTokens() >= 2){
				String name = parameterTokenizer.nextToken();
				// With an empty delimiter set, nextToken returns the rest of the pair from the
				// first '=', so values may contain '='. For "text=a=b" this gives "=a=b" and then
				// "a=b".
				String originalValue = parameterTokenizer.nextToken("").substring(1); //substring used to get rid of '=' sign
				// URLDecoder turns '+' into a space and throws on a malformed escape such as
				// "%zz". That exception leaves parseParameters and is counted as an error in
				// handle.
				String decodedValue = URLDecoder.decode(originalValue, "UTF-8");

				if (name.equals(HttpServerConstants.get().TEXT_PARAMETER_NAME) && isUrduMessage) {
					// The conversion works on the still-encoded value and replaces the URL-decoded
					// one.
					decodedValue = SmsUtil.convertToUrdu(originalValue);
				}
				// A raw leading + has been decoded to a space, which is removed the same way
				if (name.equals(HttpServerConstants.get().MSISDN_PARAMETER_NAME) && (decodedValue.startsWith("+") || originalValue.startsWith("+"))) {
					decodedValue = decodedValue.substring(1);
				}

				retVal.put(name, decodedValue);
			} else if (parameterTokenizer.countTokens() == 1){
				// For parameters which do not have a value
				retVal.put(parameterTokenizer.nextToken(),"");
			}
		}
		return retVal;
	}


	public HttpServer getServer() {
		return server;
	}


	/**
	 * @return the threadPoolExecuter
	 */
	public ThreadPoolExecutor getThreadPoolExecuter() {
		return threadPoolExecuter;
	}

	/**
	 * @return the closeConnectionBeforeHandler
	 */
	@Override
	public boolean isCloseConnectionBeforeHandler() {
		return closeConnectionBeforeHandler;
	}


	@Override
	public long getCurrentlyRunningRequests() {
		return currentlyRunningRequests.get();
	}

	@Override
	public long getTotalRequests() {
		return totalRequests.get();
	}

	@Override
	public long getTotalErrors() {
		return totalErrors.get();
	}

	@Override
	public float getRequestProcessingTime() {
		return requestProcessingTime.getAverageTimeTaken();
	}

	@Override
	public String getRequestThroughput() {
		return requestThroughput.toString();
	}

	///////////////////// Thread pool information ///////////////////////


	@Override
	public int getActiveThreadsCount() {
		// The pool getters return -1 when there is no executor, which tells that case apart from
		// an idle pool.
		if (threadPoolExecuter == null) {
			return -1;
		}

		return threadPoolExecuter.getActiveCount();
	}


	@Override
	public int getMaxThreadsCount() {
		if (threadPoolExecuter == null) {
			return -1;
		}

		return threadPoolExecuter.getMaximumPoolSize();
	}


	@Override
	public int getQueueSize() {
		if (threadPoolExecuter == null) {
			return -1;
		}

		return threadPoolExecuter.getQueue().size();
	}


}
