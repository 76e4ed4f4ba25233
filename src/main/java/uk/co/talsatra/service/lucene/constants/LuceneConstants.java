/*
 * Reads the index settings from the 'lucene' resource bundle, with defaults of 6 search tokens, 30
 * results and index type 1, which is in memory.
 */
package uk.co.talsatra.service.lucene.constants;

import uk.co.talsatra.util.CustomResourceBundle;

public class LuceneConstants extends CustomResourceBundle
{
	private static LuceneConstants instance;

	private LuceneConstants()
	{
		super("lucene");
	}

	public synchronized static LuceneConstants get()
	{
		// A new instance, and so freshly read values, is built when none exists or
		// reloadProperties() returns true.
		if(null == instance || instance.reloadProperties()) {
			instance = new LuceneConstants();
		}
		return instance;
	}

	public int MAX_TOKENS_TO_SEARCH = this.getInteger("MAX_TOKENS_TO_SEARCH", 6);
	public int MAX_SEARCH_RESULTS = this.getInteger("MAX_SEARCH_RESULTS", 30);
	public int INDEX_TYPE = this.getInteger("INDEX_TYPE", 1);
	public String LUCENE_INDEX_FILE = this.getString("LUCENE_INDEX_FILE");
}
