package uk.co.talsatra.util;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Average time of one kind of operation. Each thread times its own operation between
 * startCounter and stopCounter.
 */
public class TimeCalculator {
	private ThreadLocal<Long> startTime = new ThreadLocal<Long>();
	private AtomicLong totalNanos = new AtomicLong();
	private AtomicLong count = new AtomicLong();

	public void startCounter() {
		startTime.set(System.nanoTime());
	}

	public void stopCounter() {
		Long start = startTime.get();
		if (start != null) {
			totalNanos.addAndGet(System.nanoTime() - start);
			count.incrementAndGet();
			startTime.remove();
		}
	}

	/**
	 * Mean in milliseconds of all finished operations, 0 before the first one.
	 */
	public float getAverageTimeTaken() {
		long finished = count.get();
		return finished == 0 ? 0 : totalNanos.get() / 1000000f / finished;
	}
}
