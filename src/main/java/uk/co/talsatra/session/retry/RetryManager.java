package uk.co.talsatra.session.retry;

import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import uk.co.talsatra.session.BerkeleyDatabaseDPL;
import uk.co.talsatra.session.BerkeleyDatabaseEntryDPL;
import uk.co.talsatra.util.poller.PollerInterface;
import uk.co.talsatra.util.poller.PollerThread;

/**
 * Keeps failed requests in a BerkeleyDatabaseDPL and, every retry interval, hands those that are
 * due to the retry handler. A request is dropped after maxNumberOfRetries failed retries.
 */
public class RetryManager<T> implements PollerInterface {

	protected Logger log = LoggerFactory.getLogger(getClass());

	protected BerkeleyDatabaseDPL<T> retryDB;

	protected RetryHandlerInterface<T> retryHandler;

	private int retryIntervalInSecs;

	private int maxNumberOfRetries;

	private PollerThread retryThread;

	public RetryManager(String retryBdbPath, String retryBdbName, int retryIntervalInSecs, int maxNumberOfRetries,
			int syncType, int syncIntervalInSecs, RetryHandlerInterface<T> retryHandler) {
		this.retryIntervalInSecs = retryIntervalInSecs;
		this.maxNumberOfRetries = maxNumberOfRetries;
		this.retryHandler = retryHandler;
		// Expired records are tracked, not removed: a record expires when its retry is due.
		retryDB = new BerkeleyDatabaseDPL<T>(retryBdbPath, retryBdbName, true, false, syncType, syncIntervalInSecs);
		retryThread = new PollerThread(retryBdbName + "-RetryThread", retryIntervalInSecs * 1000, this);
		retryThread.start();
	}

	/**
	 * Stores a new request under a unique key, due one retry interval from now.
	 */
	public void addRecord(T object) throws Exception {
		retryDB.addRecord(new BerkeleyDatabaseEntryDPL<T>(UUID.randomUUID().toString(), object, getNextRetryTime()));
	}

	/**
	 * Counts one more failed retry and makes the record due again one interval later, or removes
	 * it once the retries are used up.
	 */
	public void updateRecord(BerkeleyDatabaseEntryDPL<T> entry) throws Exception {
		entry.setRetryCount(entry.getRetryCount() + 1);
		if (entry.getRetryCount() >= maxNumberOfRetries) {
			log.error("RETRY-DROPPED|Request failed {} retries and will not be retried again|{}", entry.getRetryCount(), entry.getObject());
			removeRecord(entry.getKey());
			return;
		}
		entry.setExpiryTimestamp(getNextRetryTime());
		retryDB.updateRecord(entry);
	}

	public void removeRecord(String key) throws Exception {
		retryDB.removeRecord(key);
	}

	private Date getNextRetryTime() {
		return new Date(System.currentTimeMillis() + retryIntervalInSecs * 1000L);
	}

	public BerkeleyDatabaseDPL<T> getRetryDB() {
		return retryDB;
	}

	/**
	 * Sends each due record through the retry handler: success removes it, failure updates it.
	 */
	protected void processRetryDatabase() throws Exception {
		ArrayList<BerkeleyDatabaseEntryDPL<T>> retryObjects = retryDB.getExpiredRecords();
		for (BerkeleyDatabaseEntryDPL<T> obj : retryObjects) {
			if (retryHandler.retry(obj) == RetryHandlerInterface.RETRY_SUCCESS)
				removeRecord(obj.getKey());
			else
				updateRecord(obj);
		}
	}

	@Override
	public void poll() throws Exception {
		processRetryDatabase();
	}

	@Override
	public void shutdownCustom() {
	}

	public void stopRetryThread() {
		retryThread.shutdown();
	}

	/**
	 * Stops the retry thread, then closes the retry database.
	 */
	public void shutdown() {
		stopRetryThread();
		retryDB.shutdown();
	}
}
