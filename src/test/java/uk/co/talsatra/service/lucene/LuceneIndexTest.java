package uk.co.talsatra.service.lucene;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Date;

import org.junit.Test;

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

		assertEquals(2, index.search("entrtainent", Object.class).size());
		ArrayList<LuceneEntry<Object>> hits = index.search("ptv world", Object.class);
		assertEquals(1, hits.size());
		TestBean bean = (TestBean) hits.get(0).getData();
		assertEquals(6, bean.getId());
		assertEquals(new Date(2000), bean.getDate());
		assertEquals("PTV World", hits.get(0).getIndexText());
		assertEquals(0, index.search("world ptv", Object.class).size());
		assertEquals(TestBean2.class, index.search("express", Object.class).get(0).getData().getClass());

		index.reset(entries);
		assertEquals(2, index.search("entertainment", Object.class).size());
		index.shutdown();
	}
}
