/*
 * Lazily builds one shared LuceneIndex from the LuceneConstants settings and returns that same
 * object on later calls; callers still have to call init() on it before use.
 */
package uk.co.talsatra.service.lucene;

import uk.co.talsatra.service.lucene.constants.LuceneConstants;

public class DefaultLuceneIndex
{
	private static LuceneIndex instance;

	private DefaultLuceneIndex() { }

	public static LuceneIndex getInstance()
	{
		if(null == instance) {
			instance = new LuceneIndex(LuceneConstants.get().INDEX_TYPE,
					LuceneConstants.get().MAX_TOKENS_TO_SEARCH,
					LuceneConstants.get().MAX_SEARCH_RESULTS,
					LuceneConstants.get().LUCENE_INDEX_FILE);
		}
		return instance;
	}
}
