/*
 * Starts the REST server once for the class, serving only the RestWebservice resource, and checks
 * its unsubscribe answer over plain HTTP GET requests. Each request path is resolved against the
 * server's base URI. The whole body is read as UTF-8 text and compared with the exact JSON
 * expected.
 */
package uk.co.talsatra.service.rest;

import static org.junit.Assert.assertEquals;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import uk.co.talsatra.rest.server.RestServer;

public class RestWebserviceTest {

	@BeforeClass
	public static void startServer() throws Throwable {
		HashSet<Class<?>> classes = new HashSet<Class<?>>();
		classes.add(RestWebservice.class);
		RestServer.startServer(classes);
	}

	@AfterClass
	public static void stopServer() {
		RestServer.stopServer();
	}

	private String get(String pathAndQuery) throws Exception {
		// try-with-resources closes the connection's stream even when reading fails.
		try (InputStream in = RestServer.BASE_URI.resolve(pathAndQuery).toURL().openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	public void unsubscribeAnswersSuccessOnlyForTheKnownMsisdn() throws Exception {
		// Only this one msisdn gets responseCode 1; another number and a request without the
		// parameter both get the failure body.
		assertEquals("{\"responseCode\":1,\"description\":\"Success\"}", get("unsubscribe?msisdn=920000000001"));
		assertEquals("{\"responseCode\":0,\"description\":\"Failure\"}", get("unsubscribe?msisdn=920000000002"));
		assertEquals("{\"responseCode\":0,\"description\":\"Failure\"}", get("unsubscribe"));
	}
}
