/*
 * Tests the Lucene-backed index of tagged objects. Each entry pairs any object with the text it is
 * found by. A search returns the matching entries with their objects, and reset rebuilds the index
 * from a given list. An index must be initialised before it is searched, and it can be shut down
 * and initialised again. With the file type, entries written before a shutdown are found after the
 * next init. One test runs a reset on a second thread and searches while the index is closed, to
 * show that the search waits for the rebuild.
 */
package uk.co.talsatra.service.lucene;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.CountDownLatch;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import uk.co.talsatra.TestSupport;
import uk.co.talsatra.service.lucene.test.LuceneTestRun;
import uk.co.talsatra.service.lucene.test.TestBean;
import uk.co.talsatra.service.lucene.test.TestBean2;

public class LuceneIndexTest {

	@Test
	public void fuzzyAdjacentSearchAndRebuild() {
		ArrayList<LuceneEntry<Object>> entries = new ArrayList<LuceneEntry<Object>>();
		entries.add(new LuceneEntry<Object>(new TestBean(1, "aa", new Date(1000)), "Geo Entertainment"));
		entries.add(new LuceneEntry<Object>(new TestBean(6, "ff", new Date(2000)), "PTV World"));
		entries.add(new LuceneEntry<Object>(new TestBean2(9, "ii"), "Express entertainment"));
		LuceneIndex index = DefaultLuceneIndex.getInstance();
		index.init();
		index.put(entries);

		// The misspelled query still matches both texts containing "entertainment", and nothing
		// else, so matching is fuzzy for each word.
		assertEquals(2, index.search("entrtainent", Object.class).size());
		ArrayList<LuceneEntry<Object>> hits = index.search("ptv world", Object.class);
		assertEquals(1, hits.size());
		TestBean bean = (TestBean) hits.get(0).getData();
		assertEquals(6, bean.getId());
		assertEquals(new Date(2000), bean.getDate());
		assertEquals("PTV World", hits.get(0).getIndexText());
		// The same two words in the other order find nothing, so the words of a query must appear
		// adjacent and in order.
		assertEquals(0, index.search("world ptv", Object.class).size());
		// Objects of different classes share one index, and each hit returns the original object
		// with its own class.
		assertEquals(TestBean2.class, index.search("express", Object.class).get(0).getData().getClass());

		// Reset rebuilds the index from the same list, so the search after it finds the same two
		// entries as before.
		index.reset(entries);
		assertEquals(2, index.search("entertainment", Object.class).size());
		index.shutdown();
	}

	@Test
	public void testRunPrintsTheSameHitsBeforeAndAfterReset() {
		// The run prints one line per search, for three searches before a reset and the same three
		// after it, so the last three lines must repeat the first three.
		String[] lines = TestSupport.printedBy(() -> LuceneTestRun.main(new String[0])).split("\n");
		assertEquals(6, lines.length);
		assertTrue(lines[0], lines[0].startsWith("Search result for world: [LuceneEntry [data=TestBean [id=6"));
		assertTrue(lines[0], lines[0].contains("data=TestBean2 [id=7, name=gg], indexText=Express World"));
		assertTrue(lines[2], lines[2].contains("indexText=Geo Entertainment") && lines[2].contains("indexText=Express entertainment"));
		for (int i = 0; i < 3; i++)
			assertEquals(lines[i], lines[i + 3]);
	}

	@Test
	public void searchDuringAResetWaitsForTheRebuild() throws Exception {
		CountDownLatch closed = new CountDownLatch(1);
		// The override releases the latch once reset has closed the index, then holds the reset
		// thread for 300 ms so the search below runs while the index is shut. If reset never
		// called shutdown, await would block forever.
		LuceneIndex index = new LuceneIndex(LuceneIndex.INDEX_TYPE_MEMORY, 6, 30, null) {
			@Override
			public void shutdown() {
				super.shutdown();
				closed.countDown();
				try {
					Thread.sleep(300);
				} catch (InterruptedException e) {
				}
			}
		};
		index.init();
		ArrayList<LuceneEntry<Object>> entries = new ArrayList<LuceneEntry<Object>>();
		entries.add(new LuceneEntry<Object>(new TestBean2(1, "aa"), "Geo News"));
		Thread reset = new Thread(() -> index.reset(entries));
		reset.start();
		closed.await();
		// The search must wait for the rebuild instead of failing on the closed index, and then it
		// sees the one new entry.
		assertEquals(1, index.search("news", Object.class).size());
		reset.join();
	}

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void fileIndexKeepsEntriesAcrossShutdownAndInit() {
		// The index is stored under a temporary folder, so what is written there survives the
		// shutdown below.
		LuceneIndex index = new LuceneIndex(LuceneIndex.INDEX_TYPE_FILE, 6, 30, folder.getRoot().getPath() + "/lucene");
		try {
			// Any RuntimeException counts here, because a search before init must be refused.
			index.search("news", Object.class);
			fail("searched before init()");
		} catch (RuntimeException expected) {
		}
		index.init();
		index.put(new LuceneEntry<Object>(new TestBean2(1, "aa"), "Geo News"));
		index.shutdown();

		// A second init on the same folder reopens the written index, so the entry put before the
		// shutdown is found.
		index.init();
		ArrayList<LuceneEntry<Object>> hits = index.search("geo news", Object.class);
		assertEquals(1, hits.size());
		assertEquals(1, ((TestBean2) hits.get(0).getData()).getId());
		// A query made only of spaces returns no hits rather than failing.
		assertEquals(0, index.search("  ", Object.class).size());
		// Reset with null leaves the index empty.
		index.reset(null);
		assertEquals(0, index.search("news", Object.class).size());
		index.shutdown();
	}
}
