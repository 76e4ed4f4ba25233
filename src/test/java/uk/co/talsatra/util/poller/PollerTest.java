/*
 * Tests that PollerThread keeps calling poll() after one throws and calls shutdownCustom() once on
 * shutdown. It also tests that a StatsCollector subclass turns the counts added since its last
 * write into one update query. The subclass records queries instead of running them, fails its
 * first update and counts day-entry creations.
 */
package uk.co.talsatra.util.poller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

import uk.co.talsatra.TestSupport;
import uk.co.talsatra.util.stats.StatsCollector;

public class PollerTest {

	@Test
	public void pollerThreadKeepsPollingAfterAFailureUntilShutdown() throws Exception {
		AtomicInteger polls = new AtomicInteger();
		AtomicInteger shutdowns = new AtomicInteger();
		PollerThread poller = new PollerThread("test-poller", 20, new PollerInterface() {
			@Override
			public void poll() throws Exception {
				// Only the first poll throws, so reaching a third poll shows the thread survived
				// that exception.
				if (polls.incrementAndGet() == 1)
					throw new Exception("first poll fails");
			}

			@Override
			public void shutdownCustom() {
				shutdowns.incrementAndGet();
			}
		});
		poller.start();
		TestSupport.waitFor("polled again", () -> polls.get() >= 3);
		// isAlive() is checked straight after with no wait, so shutdown() must return only once
		// the thread has ended.
		poller.shutdown();
		assertFalse(poller.isAlive());
		assertEquals(1, shutdowns.get());
	}

	/**
	 * Keeps the update queries it is asked to run; the first one fails.
	 */
	static class TestStatsCollector extends StatsCollector {
		/**
		 * Copy-on-write because in the polling test the poller thread adds queries while the test
		 * thread reads them.
		 */
		final List<String> queries = new CopyOnWriteArrayList<String>();
		final AtomicInteger dayEntries = new AtomicInteger();
		boolean fail = true;

		TestStatsCollector(int pollIntervalInMillies) {
			super(pollIntervalInMillies);
		}

		@Override
		protected void executeUpdateQuery(String updateQuery) {
			if (fail) {
				fail = false;
				throw new IllegalStateException("database down");
			}
			queries.add(updateQuery);
		}

		@Override
		protected String getUpdateQuery() {
			return "UPDATE daily_stats SET #fields_list# WHERE day = CURRENT_DATE";
		}

		@Override
		protected void createCurrentDateEntry() {
			dayEntries.incrementAndGet();
		}
	}

	@Test
	public void statsCollectorWritesCountersAsOneUpdate() throws Exception {
		TestStatsCollector stats = new TestStatsCollector(60000);
		stats.persistStats();
		// Persisting with nothing counted still creates the day's entry once but runs no update.
		assertEquals(1, stats.dayEntries.get());
		assertTrue(stats.queries.isEmpty());

		stats.incrementStats("hits");
		stats.incrementStats("hits", 2);
		// the failed update keeps its counts for the next one
		stats.persistStats();
		stats.incrementStats("hits");
		stats.persistStats();
		// 1 + 2 hits were counted, the failed persist kept them, and one more made 4, so the one
		// query carries hits + 4 where #fields_list# stood.
		assertEquals("UPDATE daily_stats SET hits=hits + 4 WHERE day = CURRENT_DATE", stats.queries.get(0));

		stats.incrementStats("hits");
		stats.incrementStats("errors");
		stats.persistStats();
		String query = stats.queries.get(1);
		// Two counters share one query, joined by a comma; their order is not checked.
		assertTrue(query, query.contains("hits=hits + 1") && query.contains("errors=errors + 1") && query.contains(","));
		stats.persistStats();
		assertEquals(2, stats.queries.size());
	}

	@Test
	public void statsCollectorWritesEachPollAndOnShutdown() throws Exception {
		TestStatsCollector polled = new TestStatsCollector(50);
		// With the failure off, the first poll's write is recorded and the wait below can see it.
		polled.fail = false;
		polled.start();
		polled.incrementStats("hits");
		TestSupport.waitFor("written by a poll", () -> polled.queries.size() == 1);
		polled.shutdown();

		// no poll comes before shutdown, which writes what was counted
		TestStatsCollector idle = new TestStatsCollector(60000);
		idle.fail = false;
		idle.start();
		idle.incrementStats("hits");
		idle.shutdown();
		assertEquals(1, idle.queries.size());
		assertFalse(idle.isAlive());
	}
}
