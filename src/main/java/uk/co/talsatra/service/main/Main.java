/*
 * Starts the service by launching the email sending thread and then starting the REST server with
 * the unsubscribe resource registered.
 */
package uk.co.talsatra.service.main;

import java.text.ParseException;
import java.util.HashSet;

import uk.co.talsatra.rest.server.RestServer;
import uk.co.talsatra.service.rest.RestWebservice;
import uk.co.talsatra.util.mail.EmailServer;

public class Main {

	public static void main(String[] args) throws ParseException {
		initialize();
	}
	
	public static void initialize() {
		try {
			EmailServer.getInstance().startEmailSendingThread();
			
			HashSet<Class<?>> classes = new HashSet<Class<?>>();
			classes.add(RestWebservice.class);
			RestServer.startServer(classes);
			
		} catch(Throwable e) {
			// Any startup failure, including errors, is only printed, so main returns without
			// throwing.
			e.printStackTrace();
		}
	}
	
}
