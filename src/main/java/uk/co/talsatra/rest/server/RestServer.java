package uk.co.talsatra.rest.server;

import java.net.URI;
import java.util.HashSet;

import javax.ws.rs.core.UriBuilder;

import org.glassfish.grizzly.http.server.HttpServer;
import org.glassfish.grizzly.ssl.SSLContextConfigurator;
import org.glassfish.grizzly.ssl.SSLEngineConfigurator;
import org.glassfish.jersey.grizzly2.httpserver.GrizzlyHttpServerFactory;
import org.glassfish.jersey.server.ResourceConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import uk.co.talsatra.rest.constants.RestServerConstants;
import uk.co.talsatra.rest.helper.JsonBodyWriter;

public class RestServer
{
	private static HttpServer webServer = null;

	/**
	 * Fixed once at class load; later property reloads do not change it.
	 */
	public static final URI BASE_URI = getBaseURI();

	private static Logger log = LoggerFactory.getLogger(RestServer.class);

	// Builds the server URI from the configured protocol, address, root context and port
	private static URI getBaseURI()
	{
		String protocol = (RestServerConstants.get().IS_SECURE) ? "https" : "http";
		return UriBuilder
				.fromUri(protocol + "://" + RestServerConstants.get().REST_SERVER_IP_ADDRESS + RestServerConstants.get().REST_SERVER_ROOT_CONTEXT)
				.port(RestServerConstants.get().REST_SERVER_PORT).build();
	}

	public static void startServer(HashSet<Class<?>> classes) throws Throwable
	{
		// Rejected before any state changes. The set passed in also gains JsonBodyWriter below.
		if ((classes == null) || (classes.size() <= 0))
		{
			throw new IllegalArgumentException("No classes specified to be registered for REST server...");
		}

		// The server is static, so only one can run at a time until stopServer() clears it.
		if (webServer != null)
		{
			throw new IllegalStateException("REST server already started and initialized...");
		}

		try
		{
			// Log the classes being registered
			for (Class<?> c : classes)
				log.info("Registering class for REST server: {}", c.toString());

			// Add the Json writer that is used to convert object graphs to Json
			classes.add(JsonBodyWriter.class);

			// Register all resource and provider classes
			final ResourceConfig rc = new ResourceConfig();
			rc.registerClasses(classes);

			// Create a web server to serve REST services on the specified URI!
			// Set up server for secure or unsecure communication
			if (!RestServerConstants.get().IS_SECURE)
			{
				log.info("Going to start unsecure REST server: {}", BASE_URI);
				// Built afresh here, so it can differ from the logged BASE_URI after a property
				// reload.
				webServer = GrizzlyHttpServerFactory.createHttpServer(getBaseURI(), rc);

				// Start web server listener on specified port
				webServer.start();

				log.info("Unsecure REST server started: {}", BASE_URI);
			}
			else
			{
				log.info("Going to start secure REST server: {}", BASE_URI);
				SSLContextConfigurator sslContext = new SSLContextConfigurator();
				sslContext.setKeyStoreFile(RestServerConstants.get().KEYSTORE_NAME);
				sslContext.setKeyStorePass(RestServerConstants.get().KEYSTORE_PASSWORD);
				// Checks the keystore before the listener is created, so bad settings fail without
				// binding the port.
				if (!sslContext.validateConfiguration())
					throw new RuntimeException(
							"The keystore name or password for secure REST server is not correct. Please make sure these values are defined in the properties file and that the keystore is available on the classpath");

				// Create web server with secure listener on specified port
				webServer = GrizzlyHttpServerFactory.createHttpServer(getBaseURI(), rc, true, new SSLEngineConfigurator(sslContext).setClientMode(false)
						.setNeedClientAuth(false));

				// Start web server listener on specified port
				webServer.start();

				log.info("Secure REST server started: {}", BASE_URI);
			}
		}
		catch (Throwable e)
		{
			// stopServer() also resets webServer, so a later startServer() can retry after this
			// failure.
			log.error(e.toString(), e);
			// Try to gracefully clean up server
			stopServer();
			// rethrow exception
			throw e;
		}
	}

	public static void stopServer()
	{
		try
		{
			// Gracefully stop web server
			if (webServer != null)
			{
				log.info("Going to stop REST server: {}", BASE_URI);
				webServer.shutdownNow();
				log.info("REST server stopped: {}", BASE_URI);
			}
			else
				log.info("REST server already stopped: {}", BASE_URI);
		}
		catch (Throwable e)
		{
			log.error(e.toString(), e);
		}
		// Cleared even when shutdown throws, so startServer() can run again.
		webServer = null;
	}
}
