/*
 * Runs the shared index end to end: indexes nine entries of two bean types, runs three searches,
 * rebuilds with reset and repeats them, then shuts down.
 */
package uk.co.talsatra.service.lucene.test;

import java.util.ArrayList;
import java.util.Date;

import uk.co.talsatra.service.lucene.DefaultLuceneIndex;
import uk.co.talsatra.service.lucene.LuceneEntry;

public class LuceneTestRun {
	public static void main(String args[]) {
		ArrayList<LuceneEntry<Object>> entries = new ArrayList<LuceneEntry<Object>>();
		entries.add(new LuceneEntry<Object>(new TestBean(1, "aa", new Date()), "Geo News"));
		entries.add(new LuceneEntry<Object>(new TestBean(2, "bb", new Date()), "Geo Entertainment"));
		entries.add(new LuceneEntry<Object>(new TestBean(3, "cc", new Date()), "Geo Teiz"));
		entries.add(new LuceneEntry<Object>(new TestBean(4, "dd", new Date()), "PTV One"));
		entries.add(new LuceneEntry<Object>(new TestBean(5, "ee", new Date()), "PTV Sports"));
		entries.add(new LuceneEntry<Object>(new TestBean(6, "ff", new Date()), "PTV World"));
		entries.add(new LuceneEntry<Object>(new TestBean2(7, "gg"), "Express World"));
		entries.add(new LuceneEntry<Object>(new TestBean2(8, "hh"), "Samaa World"));
		entries.add(new LuceneEntry<Object>(new TestBean2(9, "ii"), "Express entertainment"));

		// init() must come first, or verifyIndexState throws on put.
		DefaultLuceneIndex.getInstance().init();
		DefaultLuceneIndex.getInstance().put(entries);
		
		// Object.class only fixes the generic type; each hit is rebuilt as its own bean class.
		// 'world' is expected to match the three World entries.
		System.out.println("Search result for world: " + DefaultLuceneIndex.getInstance().search("world", Object.class));
		System.out.println("Search result for ptv: " + DefaultLuceneIndex.getInstance().search("ptv", Object.class));
		// 'entrtainent' is two edits from 'entertainment', within FuzzyQuery's default edit
		// distance, so both entertainment entries are expected.
		System.out.println("Search result for entrtainent: " + DefaultLuceneIndex.getInstance().search("entrtainent", Object.class));

		// reset clears the index before adding the same entries again, so the repeated searches
		// should give the same hits, whereas a second put would double them.
		DefaultLuceneIndex.getInstance().reset(entries);
		
		System.out.println("Search result for world: " + DefaultLuceneIndex.getInstance().search("world", Object.class));
		System.out.println("Search result for ptv: " + DefaultLuceneIndex.getInstance().search("ptv", Object.class));
		System.out.println("Search result for entrtainent: " + DefaultLuceneIndex.getInstance().search("entrtainent", Object.class));
		
		DefaultLuceneIndex.getInstance().shutdown();
	}
}
