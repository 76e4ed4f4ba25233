/*
 * Blocking helpers for ending a thread or a pool. Each one logs an interruption instead of
 * throwing it.
 */
package uk.co.talsatra.util;

import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ThreadUtil {
	private static Logger log = LoggerFactory.getLogger(ThreadUtil.class);

	/**
	 * Seconds that stopThreadPool waits for running tasks before it stops the rest.
	 */
	private static final int POOL_TERMINATION_WAIT_SECS = 10;

	public static void waitForThreadToDie(Thread thread) {
		try {
			thread.join();
		} catch (InterruptedException e) {
			// Returns after logging the interruption, whether or not the thread has ended.
			log.error(e.toString(), e);
		}
	}

	public static void stopThreadPool(ThreadPoolExecutor threadPool) {
		threadPool.shutdown();
		try {
			if (!threadPool.awaitTermination(POOL_TERMINATION_WAIT_SECS, TimeUnit.SECONDS)) {
				log.warn("Thread pool did not stop within {} secs. Stopping remaining tasks: {}", POOL_TERMINATION_WAIT_SECS, threadPool.getQueue().size());
			}
		} catch (InterruptedException e) {
			log.error(e.toString(), e);
		}
		// Runs whether or not the wait succeeded. After a clean stop it has nothing left to do;
		// otherwise it interrupts running tasks and drops queued ones.
		threadPool.shutdownNow();
	}
}
