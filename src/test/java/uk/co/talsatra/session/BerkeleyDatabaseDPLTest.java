/*
 * Tests the Berkeley DB store of expiring records kept in a temporary folder. It covers adding,
 * reading, updating, removing and purging records, expiry handling, the three sync modes,
 * read-only opening, the JMX bean, and the refusal of invalid entries and of calls after shutdown.
 * Each test opens the store through open(), which keeps it in db so the @After method can shut it
 * down. A test that shuts the store down itself either opens a new one or sets db to null.
 * Reopening the same folder shows that records written before a shutdown are still there.
 */
package uk.co.talsatra.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static uk.co.talsatra.TestSupport.waitFor;

import java.lang.management.ManagementFactory;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import uk.co.talsatra.comm.httpclient.HttpRequest;
import uk.co.talsatra.comm.httpclient.Parameter;
import uk.co.talsatra.comm.jsonclient.JsonRequest;

public class BerkeleyDatabaseDPLTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private BerkeleyDatabaseDPL<Object> db;

	private BerkeleyDatabaseDPL<Object> open(boolean autoRemove, int syncType) {
		// Each call opens the store named "test" in the same temporary folder, so a later call in
		// the same test sees records that an earlier store wrote.
		db = new BerkeleyDatabaseDPL<Object>(folder.getRoot().getPath(), "test", true, autoRemove, syncType, 1);
		return db;
	}

	@After
	public void shutdown() {
		if (db != null)
			db.shutdown();
	}

	private static BerkeleyDatabaseEntryDPL<Object> entry(String key, Object object, long expiresInMillis) {
		// The expiry is relative to now, so a negative value gives a record that has already
		// expired; for example, -1000 gives one that expired a second ago.
		return new BerkeleyDatabaseEntryDPL<Object>(key, object, new Date(System.currentTimeMillis() + expiresInMillis));
	}

	@Test
	public void recordsAreStoredReadUpdatedAndRemoved() throws Exception {
		open(false, BerkeleyDatabaseDPL.SYNC_REALTIME);
		HashMap<String, Object> session = new HashMap<String, Object>();
		session.put("state", "quiz");
		session.put("count", 3);
		HashMap<String, Parameter> parameters = new HashMap<String, Parameter>();
		parameters.put("text", new Parameter("a b", false));
		parameters.put("to", new Parameter("%2B92", true));
		// Records can hold plain maps as well as request objects, and each one is read back below
		// with its fields intact.
		db.addRecord(entry("session", session, 60000));
		db.addRecord(entry("http", new HttpRequest("http://localhost:1/send", parameters), 60000));
		db.addRecord(entry("json", new JsonRequest("localhost", 9, "{\"a\":1}", 1234L), 60000));
		// The query string of this URL is split off into parameters, so the stored URL has no
		// query and "to" holds "8001".
		db.addRecord(entry("https", new HttpRequest("https://localhost:1/send?to=8001"), 60000));
		assertEquals(4, db.countAll());

		assertEquals(session, db.getRecord("session").getObject());
		HttpRequest http = (HttpRequest) db.getRecord("http").getObject();
		assertEquals("http://localhost:1/send", http.getUrl());
		assertEquals("a b", http.getParameters().get("text").getValue());
		assertTrue(http.getParameters().get("to").isUrlEncoded());
		HttpRequest https = (HttpRequest) db.getRecord("https").getObject();
		assertEquals("https://localhost:1/send", https.getUrl());
		assertEquals("8001", https.getParameters().get("to").getValue());
		JsonRequest json = (JsonRequest) db.getRecord("json").getObject();
		assertEquals("localhost", json.getServerAddress());
		assertEquals(9, json.getServerPort());
		assertEquals("{\"a\":1}", json.getJsonRequest());
		assertEquals(1234L, json.getSubmissionTime());
		assertNull(db.getRecord("missing"));

		// The passed expiry of now is not kept: updating with 30 sets the expiry about 30 minutes
		// ahead. Because a few milliseconds pass before the check, the whole minutes can read 29
		// (for example 1,799,995 ms / 60000 = 29) or 30.
		db.updateRecord(entry("session", "changed", 0), 30);
		BerkeleyDatabaseEntryDPL<Object> updated = db.getRecord("session");
		assertEquals("changed", updated.getObject());
		long minutes = (updated.getExpiryTimestamp().getTime() - System.currentTimeMillis()) / 60000;
		assertTrue("expiry " + updated.getExpiryTimestamp(), minutes == 29 || minutes == 30);

		db.removeRecord("session");
		assertNull(db.getRecord("session"));
		assertEquals(3, db.countAll());
		// Purge removes every record, and the store still accepts records afterwards.
		db.purge();
		assertEquals(0, db.countAll());
		db.addRecord(entry("after-purge", "x", 60000));
		assertEquals(1, db.countAll());
	}

	@Test
	public void operationsOfOtherThreadsWaitForAPurge() throws Exception {
		open(false, BerkeleyDatabaseDPL.SYNC_DISABLED);
		// A copy-on-write list is used because the worker thread adds to it while the main thread
		// reads it after join.
		List<Exception> failures = new CopyOnWriteArrayList<Exception>();
		AtomicBoolean stop = new AtomicBoolean();
		Thread worker = new Thread(() -> {
			for (int i = 0; !stop.get(); i++) {
				try {
					db.addRecord(entry("k" + i, "x", 60000));
					db.getRecord("k" + i);
				} catch (Exception e) {
					failures.add(e);
				}
			}
		});
		worker.start();
		for (int i = 0; i < 20; i++)
			db.purge();
		stop.set(true);
		worker.join();
		// Comparing with an empty list prints any collected exceptions in the failure message.
		assertEquals(Collections.emptyList(), failures);
	}

	@Test
	public void expiredRecordsAreReturnedOrRemovedInTheBackground() throws Exception {
		open(false, BerkeleyDatabaseDPL.SYNC_DISABLED);
		db.addRecord(entry("old", "x", -1000));
		db.addRecord(entry("new", "y", 60000));
		// With automatic removal off, the expired record is reported but stays stored, so the
		// count is still 2.
		assertEquals(1, db.getExpiredRecords().size());
		assertEquals("old", db.getExpiredRecords().get(0).getKey());
		assertEquals(2, db.countAll());
		db.shutdown();

		// Reopening with automatic removal on lets the background removal delete both "old", kept
		// from the previous store, and "older", leaving only "new".
		open(true, BerkeleyDatabaseDPL.SYNC_DISABLED);
		db.addRecord(entry("older", "z", -1000));
		waitFor("expired records removed", () -> db.countAll() == 1);
		assertEquals("new", db.getRecord("new").getKey());
	}

	@Test
	public void eachSyncTypeFlushesWhenItShould() throws Exception {
		open(false, BerkeleyDatabaseDPL.SYNC_REALTIME);
		db.addRecord(entry("a", "x", 60000));
		db.removeRecord("a");
		// Realtime sync flushes once per write, so one add and one remove give 2.
		assertEquals(2, db.getSyncCount());
		db.shutdown();

		open(false, BerkeleyDatabaseDPL.SYNC_DISABLED);
		db.addRecord(entry("a", "x", 60000));
		// With sync disabled, nothing is flushed even after waiting, and only an explicit
		// syncRecords() call counts.
		Thread.sleep(1500);
		assertEquals(0, db.getSyncCount());
		db.syncRecords();
		assertEquals(1, db.getSyncCount());
		db.shutdown();

		open(false, BerkeleyDatabaseDPL.SYNC_AUTO);
		db.addRecord(entry("b", "y", 60000));
		// Auto sync does not flush on the write itself but in a background pass a little later.
		assertEquals(0, db.getSyncCount());
		waitFor("background sync", () -> db.getSyncCount() > 0);
	}

	@Test
	public void readOnlyStoreReadsWhatWasWritten() throws Exception {
		open(false, BerkeleyDatabaseDPL.SYNC_REALTIME);
		db.addRecord(entry("a", "x", 60000));
		db.shutdown();

		// The two-argument constructor opens the existing store read-only.
		db = new BerkeleyDatabaseDPL<Object>(folder.getRoot().getPath(), "test");
		assertTrue(db.isReadOnly());
		assertEquals(1, db.countAll());
		assertEquals("x", db.getRecord("a").getObject());
	}

	@Test
	public void jmxBeanReportsTheStoreUntilShutdown() throws Exception {
		open(false, BerkeleyDatabaseDPL.SYNC_REALTIME);
		db.addRecord(entry("a", "x", 60000));
		MBeanServer server = ManagementFactory.getPlatformMBeanServer();
		// The bean name ends with the store's name, "test", and Size and AddCount are read as long
		// values.
		ObjectName name = new ObjectName("uk.co.talsatra.session:type=BerkeleyDatabaseDPL-test");
		assertEquals(1L, server.getAttribute(name, "Size"));
		assertEquals(1L, server.getAttribute(name, "AddCount"));
		// Purging through JMX acts on the same store, so Size drops to 0.
		server.invoke(name, "purge", null, null);
		assertEquals(0L, server.getAttribute(name, "Size"));
		db.shutdown();
		assertFalse(server.isRegistered(name));
	}

	@Test
	public void invalidEntriesAreRefused() throws Exception {
		open(false, BerkeleyDatabaseDPL.SYNC_DISABLED);
		// A null entry, a null key, a null object and a null expiry are each refused with
		// IllegalArgumentException, and none of them is stored.
		for (BerkeleyDatabaseEntryDPL<Object> invalid : Arrays.asList(null, entry(null, "x", 1000),
				entry("a", null, 1000), new BerkeleyDatabaseEntryDPL<Object>("a", "x", null))) {
			try {
				db.addRecord(invalid);
				fail("Accepted " + invalid);
			} catch (IllegalArgumentException e) {
				// expected
			}
		}
		assertEquals(0, db.countAll());
	}

	@Test
	public void everyOperationAfterShutdownIsRefused() throws Exception {
		open(false, BerkeleyDatabaseDPL.SYNC_REALTIME);
		db.addRecord(entry("a", "x", 60000));
		BerkeleyDatabaseEntryDPL<Object> record = db.getRecord("a");
		db.shutdown();
		// All nine operations, reads as well as writes, must throw IllegalStateException once the
		// store is shut down.
		List<Callable<Object>> operations = Arrays.asList(
				() -> { db.addRecord(entry("b", "y", 60000)); return null; },
				() -> db.getRecord("a"),
				() -> { db.updateRecord(record); return null; },
				() -> { db.updateRecord(record, 5); return null; },
				() -> { db.removeRecord("a"); return null; },
				() -> db.countAll(),
				() -> db.getExpiredRecords(),
				() -> { db.purge(); return null; },
				() -> { db.syncRecords(); return null; });
		for (int i = 0; i < operations.size(); i++) {
			try {
				operations.get(i).call();
				fail("Operation " + i + " ran after shutdown");
			} catch (IllegalStateException e) {
				// expected
			}
		}
		// The store is already shut down, so clearing db keeps the @After method from shutting it
		// down a second time.
		db = null;
	}
}
