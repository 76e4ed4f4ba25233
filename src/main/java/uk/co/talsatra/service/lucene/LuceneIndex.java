/*
 * Keeps a Lucene index of LuceneEntry objects, held in memory or in a folder on disk, and answers
 * fuzzy phrase searches over their index text. init() opens the Directory that every other
 * operation uses. put() and reset() open a fresh IndexWriter per call, store each entry's
 * lowercased text, original text, JSON payload and class name, then close the writer. search()
 * fuzzily matches each query word and rebuilds entries from the stored JSON and class name. While
 * reset() runs it sets a flag that makes put() and search() wait.
 */
package uk.co.talsatra.service.lucene;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexNotFoundException;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.FuzzyQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.spans.SpanMultiTermQueryWrapper;
import org.apache.lucene.search.spans.SpanNearQuery;
import org.apache.lucene.search.spans.SpanQuery;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.store.RAMDirectory;
import org.apache.lucene.util.Version;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LuceneIndex
{
	private static Logger log = LoggerFactory.getLogger(LuceneIndex.class);

	/**
	 * Field names of each stored document; writeData and search must use the same keys.
	 */
	private static final String DATA_KEY = "id";
	private static final String ORIGINAL_TEXT_KEY = "originalText";
	private static final String INDEX_TEXT_KEY = "indexText";
	private static final String CLASS_NAME_KEY = "className";

	public final static int INDEX_TYPE_MEMORY = 1;
	public final static int INDEX_TYPE_FILE = 2;

	private Directory directory = null;
	/**
	 * True only while reset() runs; verifyIndexState polls it so put and search wait for the
	 * rebuild.
	 */
	private AtomicBoolean rebuildInProgress = new AtomicBoolean(false);

	/**
	 * Any value other than INDEX_TYPE_FILE gives an in-memory directory in init().
	 */
	private int indexType = INDEX_TYPE_MEMORY;

	private Integer maxTokensToSearch;
	private Integer maxSearchResults;
	private String luceneIndexFile;

	public LuceneIndex(int indexType,
					   int maxTokensToSearch,
					   int maxSearchResults,
					   String luceneIndexFile)
	{
		this.indexType = indexType;
		this.maxSearchResults = maxSearchResults;
		this.maxTokensToSearch = maxTokensToSearch;
		this.luceneIndexFile = luceneIndexFile;
	}

	public synchronized void init()
	{
		// Opens only when no directory is held, so a second call keeps the existing one.
		if(directory == null) {
			if(indexType == INDEX_TYPE_FILE) {
				try {
					directory = FSDirectory.open(new File(this.luceneIndexFile));
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
			} else {
				directory = new RAMDirectory();
			}
		}
	}

	public synchronized <T extends Object> void reset(ArrayList<LuceneEntry<T>> entries)
	{
		try {
			log.info("Resetting lucene index...");
			rebuildInProgress.set(true);
			// Closing and nulling the directory lets init() below open a new one; if close throws,
			// the old directory stays and init() keeps it.
			shutdown();

			// For a file index every file directly in the index folder is deleted so the new
			// writer starts empty; a new RAMDirectory is already empty.
			if(indexType == INDEX_TYPE_FILE) {
				File oldIndexDirectory = new File(this.luceneIndexFile);
				File[] files = oldIndexDirectory.listFiles();
				if(files != null) {
					for(final File file : files) {
						file.delete();
					}
				}
			}

			init();

			//populate new index
			if(entries != null) {
				// A null list leaves the rebuilt index empty.
				populateIndex(entries);
			}
		} finally {
			// Cleared even when init or populating throws, so waiting put and search calls are
			// released.
			rebuildInProgress.set(false);
		}
	}

	public <T extends Object> void put(ArrayList<LuceneEntry<T>> entries)
	{
		// Appends without removing anything, so putting the same entries twice stores them twice.
		if(entries == null) {
			return;
		}

		verifyIndexState();

		populateIndex(entries);
	}

	private <T extends Object> void populateIndex(ArrayList<LuceneEntry<T>> entries) {
		log.info("Adding {} entries to lucene index...", entries.size());
		IndexWriter iwriter = null;
		try {
			Analyzer analyzer = new StandardAnalyzer();
			IndexWriterConfig config = new IndexWriterConfig(Version.LATEST, analyzer);
			// A new writer per call; IndexWriter holds the directory's write lock, so it must be
			// closed before another writer can open.
			iwriter = new IndexWriter(directory, config);
			for(LuceneEntry<T> entry : entries) {
				writeEntry(entry, iwriter);
			}
		} catch(Exception e) {
			// Failures are logged, not thrown; callers get no signal that entries were lost.
			log.error(e.toString(), e);
		} finally {
			closeWriter(iwriter);
		}
	}

	/**
	 * Polls every 50 ms until any rebuild started by reset finishes, then throws if init() has not
	 * run. An interrupt while waiting is kept on the thread and thrown.
	 */
	private void verifyIndexState()
	{
		while(rebuildInProgress.get()) {
			try {
				Thread.sleep(50);//allow current rebuild to complete
			} catch(InterruptedException e) {
				log.error(e.toString(), e);
				Thread.currentThread().interrupt();
				throw new RuntimeException(e);
			}
		}

		// Catches use before init() and use after shutdown().
		if(directory == null) {
			throw new RuntimeException("Lucene index has not been initialized. Make sure init() is called before any operation on the index...");
		}
	}

	private void closeWriter(IndexWriter iwriter) {
		try {
			if(iwriter != null) {
				iwriter.close();
			}
		} catch(IOException e) {
			log.error(e.toString(), e);
		}
	}

	public <T extends Object> void put(LuceneEntry<T> entry)
	{
		if(entry == null) {
			return;
		}

		verifyIndexState();

		// Same steps as populateIndex for one entry: own writer, errors logged, writer always
		// closed.
		IndexWriter iwriter = null;
		try {
			Analyzer analyzer = new StandardAnalyzer();
			IndexWriterConfig config = new IndexWriterConfig(Version.LATEST, analyzer);
			iwriter = new IndexWriter(directory, config);

			writeEntry(entry, iwriter);
		} catch(Exception e) {
			log.error(e.toString(), e);
		} finally {
			closeWriter(iwriter);
		}
	}

	public <T extends Object> ArrayList<LuceneEntry<T>> search(String searchText, Class<T> classObj)
	{
		verifyIndexState();

		ArrayList<LuceneEntry<T>> retVal = new ArrayList<LuceneEntry<T>>();
		// Blank text returns an empty list without opening a reader, but only after the rebuild
		// wait and init check.
		if((searchText == null) || searchText.trim().equals("")) {
			return retVal;
		}

		DirectoryReader ireader = null;
		IndexSearcher isearcher = null;
		try {
			ireader = DirectoryReader.open(directory);
			isearcher = new IndexSearcher(ireader);

			// Lowercased to match the lowercased indexText field; splitting is on spaces only, so
			// tabs or punctuation stay inside a token.
			StringTokenizer st = new StringTokenizer(searchText.toLowerCase().trim(), " ");
			ArrayList<SpanQuery> conditions = new ArrayList<SpanQuery>();
			int tokenCount = 0;
			// The count is checked before each token is read, so with maxTokensToSearch 6 a
			// ten-word query searches only its first six words.
			while(st.hasMoreTokens() && tokenCount++ < maxTokensToSearch) {
				conditions.add(
						new SpanMultiTermQueryWrapper<FuzzyQuery>(
								new FuzzyQuery(new Term(INDEX_TEXT_KEY, st.nextToken()))));
			}

			// Slop 0 with inOrder true means the matched words must be adjacent and in query
			// order: 'ptv sports' finds 'PTV Sports', 'sports ptv' does not.
			SpanNearQuery query = new SpanNearQuery(conditions.toArray(new SpanQuery[conditions.size()]),
					0, true);

			// At most maxSearchResults hits, highest score first.
			ScoreDoc[] hits = isearcher.search(query, maxSearchResults).scoreDocs;

			// Iterate through the results:
			for(int i = 0; i < hits.length; i++) {
				Document hitDoc = isearcher.doc(hits[i].doc);

				LuceneEntry<T> entry = new LuceneEntry<T>();
				entry.setIndexText(hitDoc.get(ORIGINAL_TEXT_KEY));
				entry.setJsonData(hitDoc.get(DATA_KEY));

				// The type comes from the stored class name, not from classObj, so one search can
				// return several classes.
				String className = hitDoc.get(CLASS_NAME_KEY);
				entry.jsonToData(Class.forName(className));

				retVal.add(entry);
			}
		} catch(IndexNotFoundException e) {
			//no index written yet, so nothing to find
			return retVal;
		} catch(Exception e) {
			// Any other failure, such as a stored class that cannot be loaded, is logged and the
			// hits built so far are returned.
			log.error(e.toString(), e);
		} finally {
			try {
				if(ireader != null) {
					ireader.close();
				}
			} catch(IOException e) {
				log.error(e.toString(), e);
			}
		}

		log.info("Lucene search results: Text={}, ResultCount={}", searchText, retVal.size());

		return retVal;
	}

	public void shutdown()
	{
		// Not synchronized; after this, put and search throw until init() runs again.
		if(directory != null) {
			try {
				directory.close();
				directory = null;
			} catch(IOException e) {
				log.error(e.toString(), e);
			}
		}
	}

	private <T extends Object> void writeEntry(LuceneEntry<T> entry, IndexWriter iwriter) throws IOException {
		//will only index objects which have indexing strings and data
		if(entry.getIndexText() != null && entry.getData() != null) {
			writeData(iwriter, entry);
		} else {
			// Entries without index text or data are logged and left out.
			log.info("Ignoring lucene entry: {}", entry.toString());
		}
	}

	private void writeData(IndexWriter iwriter, LuceneEntry<?> entry) throws IOException {
		Document doc = new Document();
		//add index text, original text, data and its class name
		doc.add(new TextField(INDEX_TEXT_KEY, entry.getIndexText().toLowerCase(), Field.Store.YES));
		doc.add(new Field(ORIGINAL_TEXT_KEY, entry.getIndexText(), TextField.TYPE_STORED));
		// jsonData is stored as held, not re-derived from data here, so it reflects the object as
		// it was when serialised.
		doc.add(new Field(DATA_KEY, entry.getJsonData(), TextField.TYPE_STORED));
		doc.add(new Field(CLASS_NAME_KEY, entry.getData().getClass().getName(), TextField.TYPE_STORED));

		iwriter.addDocument(doc);
	}
}
