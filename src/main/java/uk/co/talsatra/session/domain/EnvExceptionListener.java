package uk.co.talsatra.session.domain;

import com.sleepycat.je.ExceptionEvent;
import com.sleepycat.je.ExceptionListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs the exceptions that JE's background threads report for an environment.
 */
public class EnvExceptionListener implements ExceptionListener {
	private static Logger log = LoggerFactory.getLogger(EnvExceptionListener.class);

	@Override
	public void exceptionThrown(ExceptionEvent event) {
		log.error("BDB environment exception in thread " + event.getThreadName(), event.getException());
	}
}
