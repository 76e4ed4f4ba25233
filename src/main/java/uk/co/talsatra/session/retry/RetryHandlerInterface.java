package uk.co.talsatra.session.retry;

import java.io.Serializable;

import uk.co.talsatra.session.BerkeleyDatabaseEntryDPL;

/**
 * Sends one stored request again for a RetryManager.
 */
public interface RetryHandlerInterface<T> extends Serializable {

	public static final int RETRY_SUCCESS = 1;

	public static final int RETRY_FAILED = 2;

	/**
	 * @return RETRY_SUCCESS to remove the record, RETRY_FAILED to keep it for a later retry
	 */
	public int retry(BerkeleyDatabaseEntryDPL<T> retryObject);
}
