package uk.co.talsatra.session;

import static com.sleepycat.persist.model.Relationship.MANY_TO_ONE;

import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;
import com.sleepycat.persist.model.SecondaryKey;

import java.util.Date;

/**
 * One record of a BerkeleyDatabaseDPL: the object stored under its key, indexed by its expiry
 * time. The object's class must be one that JE's DPL can persist.
 */
@Entity
public class BerkeleyDatabaseEntryDPL<T> {

	@PrimaryKey
	private String key;

	private T object;

	@SecondaryKey(relate = MANY_TO_ONE)
	private Date expiryTimestamp;

	/**
	 * Failed retries so far, counted by RetryManager.
	 */
	private int retryCount;

	/**
	 * JE's DPL needs a no-argument constructor to rebuild stored records.
	 */
	public BerkeleyDatabaseEntryDPL() {
	}

	public BerkeleyDatabaseEntryDPL(String key, T object, Date expiryTimestamp) {
		this.key = key;
		this.object = object;
		this.expiryTimestamp = expiryTimestamp;
	}

	public String getKey() {
		return key;
	}

	public T getObject() {
		return object;
	}

	public Date getExpiryTimestamp() {
		return expiryTimestamp;
	}

	public void setExpiryTimestamp(Date expiryTimestamp) {
		this.expiryTimestamp = expiryTimestamp;
	}

	public int getRetryCount() {
		return retryCount;
	}

	public void setRetryCount(int retryCount) {
		this.retryCount = retryCount;
	}

	@Override
	public String toString() {
		return "BerkeleyDatabaseEntryDPL [key=" + key + ", object=" + object + ", expiryTimestamp=" + expiryTimestamp
				+ ", retryCount=" + retryCount + "]";
	}
}
