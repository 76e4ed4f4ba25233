/*
 * Runs a blocking TCP listener on its own thread, started by the constructor, which accepts
 * connections and hands each one to a fixed-size thread pool. Each pooled task reads one
 * Java-serialized String from the socket and passes it to the request handler. Only the String
 * class may be resolved while reading. The volatile shutdown flag is shared between the accept
 * loop and shutdown(). shutdown() closes the server socket to break a blocked accept, then stops
 * the pool from taking new tasks.
 */
package uk.co.talsatra.comm.jsonserver;

import java.io.EOFException;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import uk.co.talsatra.util.DefaultThreadFactory;

@Deprecated
public class JsonServer extends Thread {
	private int port;
	private ServerSocket socket;
	private ThreadPoolExecutor threadPoolExecuter;
	/**
	 * Written by whichever thread calls shutdown() and read by the listener thread, so it must be
	 * volatile.
	 */
	private volatile boolean shutdown = false;
	private static Logger log = LoggerFactory.getLogger(JsonServer.class);

	private JsonRequestHandler requestHandler;

	public JsonServer(int port, int threadPoolSize, JsonRequestHandler requestHandler) throws Exception {
		super("JsonServer-" + port);
		this.port = port;
		this.requestHandler = requestHandler;
		// Core and maximum sizes are equal and the queue is unbounded, so the pool never grows
		// past threadPoolSize. Extra connections wait in the queue.
		this.threadPoolExecuter = new ThreadPoolExecutor(threadPoolSize, threadPoolSize, 60, TimeUnit.SECONDS,
				new LinkedBlockingQueue(), new DefaultThreadFactory("JsonServerThreadPool"));
		// The listener starts as soon as the object exists, so every field it uses is assigned
		// above this call.
		start();
	}

	public void shutdown() {
		shutdown = true;
		log.info("Stopping JSON server on Port: " + port);
		// The socket is null if shutdown() runs before run() has bound the port, or if binding
		// failed.
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				log.error(e.toString(), e);
			}
		}
		if (this.threadPoolExecuter != null) {
			// Queued and running requests still finish, because shutdown() does not interrupt pool
			// threads.
			this.threadPoolExecuter.shutdown();
		}

		log.info("JSON server stopped on Port: " + port);
	}

	public void run() {
		try {
			log.info("Starting JSON server on Port: " + port);
			socket = new ServerSocket(port);
			log.info("JSON server started on Port: " + port);
		} catch (Throwable e) {
			log.error(e.toString(), e);
			// A bind failure ends the server for good, since there is no retry. The pool is
			// stopped so its threads do not linger.
			shutdown();
			return;
		}

		acceptConnections();
	}

	private void acceptConnections() {
		while (!shutdown) {
			try {
				Socket clientSocket = this.socket.accept();

				// Check again in case the waitforclient request returned
				// because of shutdown.
				if (shutdown) {
					log.warn("Received request on JSON server (" + this.port
							+ ") but ignoring since the shutdown process has been initiated...");
					clientSocket.close();
					continue;
				}
				threadPoolExecuter.execute(new RequestExecutor(clientSocket));
			} catch (Throwable e) {
				if (!shutdown) {
					log.error(e.toString(), e);
					try {
						// The pause keeps a repeating accept error from spinning the loop and
						// flooding the log.
						Thread.sleep(2000);
					} catch (InterruptedException e1) {
						// Ignore...
					}
				} else {
					// Closing the socket in shutdown() makes accept throw. With the flag set, the
					// loop logs this and exits.
					log.info("JSON server socket stopped on port: " + port);
				}
			}
		}
	}

	class RequestExecutor implements Runnable {

		private Socket clientSocket;

		public RequestExecutor(Socket clientSocket) {
			super();
			this.clientSocket = clientSocket;
		}

		public void run() {
			ObjectInputStream ois = null;
			try {
				ois = new ObjectInputStream(clientSocket.getInputStream()) {
					@Override
					protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
						// Any class other than String causes an InvalidClassException, which is
						// logged by the catch below.
						if (!String.class.getName().equals(desc.getName())) {
							throw new InvalidClassException(desc.getName(), "Unexpected class in JSON request");
						}
						return super.resolveClass(desc);
					}

					@Override
					protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
						throw new InvalidClassException("Unexpected proxy class in JSON request");
					}
				};
				// Note that the object has been pre-serialized and
				// this
				// is just a JSON string as an object.
				String jsonRequest = (String) ois.readObject();

				log.info("JSON-RECIEVED|{}", jsonRequest);
				// The handler runs on a pool thread, and anything it throws is caught and logged
				// below.
				requestHandler.processRequest(jsonRequest);
			} catch (EOFException e) {
				// Ignore. No job for us.
			} catch (Throwable e) {
				log.error(e.toString(), e);
			} finally {
				try {
					// The stream is null if opening it failed, for example on a missing stream
					// header, but the socket is still closed.
					if (ois != null) {
						ois.close();
					}

					if (clientSocket != null) {
						clientSocket.close();
					}
				} catch (Exception e) {
					log.error(e.toString(), e);
				}
			}

		}
	}

}
