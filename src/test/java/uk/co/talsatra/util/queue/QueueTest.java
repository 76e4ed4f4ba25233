/*
 * Tests that SingleThreadedQueue hands entries to its consumer in order and throws once shut down.
 * It also tests that ThreadpoolQueue, as both work queue and rejection handler of a
 * ThreadPoolExecutor, lets the pool grow to its maximum before tasks pile up, and that
 * QueueWatcher logs sizes against its limits.
 */
package uk.co.talsatra.util.queue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.slf4j.Logger;

import uk.co.talsatra.TestSupport;

public class QueueTest {

	@Test
	public void singleThreadedQueueProcessesInOrderAndRefusesAfterShutdown() throws Exception {
		List<Integer> processed = new CopyOnWriteArrayList<Integer>();
		SingleThreadedQueue<Integer> queue = new SingleThreadedQueue<Integer>("test-queue", processed::add);
		// An entry put before init() is still processed, and first.
		queue.put(1);
		queue.init();
		for (int i = 2; i <= 5; i++)
			queue.put(i);
		// A null is put too, yet the expected list holds only the five integers.
		queue.put(null);
		TestSupport.waitFor("processed", () -> processed.size() == 5);
		assertEquals(Arrays.asList(1, 2, 3, 4, 5), processed);
		queue.shutdown();
		try {
			queue.put(6);
			fail("an entry was taken after shutdown");
		} catch (IllegalStateException expected) {
		}
	}

	@Test
	public void threadpoolQueueGrowsThePoolBeforeQueueingMore() throws Exception {
		ThreadpoolQueue queue = new ThreadpoolQueue(1);
		// Of 5 tasks, the first starts the core thread, the second fills the queue, the third and
		// fourth add threads up to the maximum of 3, and the fifth is rejected, so the handler
		// queues it.
		ThreadPoolExecutor pool = new ThreadPoolExecutor(1, 3, 60, TimeUnit.SECONDS, queue, queue);
		CountDownLatch release = new CountDownLatch(1);
		AtomicInteger done = new AtomicInteger();
		for (int i = 0; i < 5; i++) {
			pool.execute(() -> {
				try {
					release.await();
				} catch (InterruptedException e) {
				}
				done.incrementAndGet();
			});
		}
		// one task on the core thread, one queued, two more threads, then the rest queued past the
		// capacity
		assertEquals(3, pool.getPoolSize());
		assertEquals(2, queue.size());
		release.countDown();
		TestSupport.waitFor("all run", () -> done.get() == 5);
		pool.shutdown();
		try {
			// Once the pool is shut down the handler no longer queues, so execute throws.
			pool.execute(() -> {
			});
			fail("a task was taken after shutdown");
		} catch (RejectedExecutionException expected) {
		}
	}

	@Test
	public void queueWatcherRaisesItsErrorLimitAndResetsIt() {
		List<String> logged = new ArrayList<String>();
		// The proxy records each call as its method name and second argument, the size.
		Logger logger = (Logger) Proxy.newProxyInstance(Logger.class.getClassLoader(), new Class<?>[] { Logger.class },
				(proxy, method, args) -> {
					logged.add(method.getName() + " " + args[1]);
					return null;
				});
		QueueWatcher watcher = new QueueWatcher(logger, "queue: {}", 50, 100);
		for (int size : new int[] { 50, 101, 150, 201, 10, 101 })
			watcher.check(size);
		// 50 logs nothing; 101 is an error; then 150 is only a warning and 201 an error; 10
		// resets, so 101 is an error again.
		assertEquals(Arrays.asList("error 101", "warn 150", "error 201", "error 101"), logged);

		// isTimeToLog() answers true once, then false on an immediate second call.
		assertTrue(watcher.isTimeToLog());
		assertFalse(watcher.isTimeToLog());
	}
}
