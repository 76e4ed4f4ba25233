/*
 * Gives each new thread a name made of the factory's name, a dash and a counter that starts at 1,
 * so the third thread of "MoExecutor" is "MoExecutor-3".
 */
package uk.co.talsatra.util;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Names each thread after its pool, e.g. "HttpClientThreadPool-1".
 */
public class DefaultThreadFactory implements ThreadFactory {
	private final String name;
	/**
	 * Atomic because a pool may ask for threads from several threads at once.
	 */
	private final AtomicInteger threadNumber = new AtomicInteger();

	public DefaultThreadFactory(String name) {
		this.name = name;
	}

	@Override
	public Thread newThread(Runnable runnable) {
		return new Thread(runnable, name + "-" + threadNumber.incrementAndGet());
	}
}
