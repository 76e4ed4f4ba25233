package uk.co.talsatra.comm.httpclient;

import java.util.ArrayList;

import uk.co.talsatra.session.BerkeleyDatabaseEntryDPL;
import uk.co.talsatra.session.retry.RetryHandlerInterface;
import uk.co.talsatra.session.retry.RetryManager;

/**
 * HTTPRetryManager.java
 * <p>
 * Local storage management solution for HTTP requests and their responses that
 * needs to be retried
 * <p>
 * This class makes use of Berkeley DB Java Edition
 * <p>
 */
public class HttpRetryManager extends RetryManager<HttpRequest> {

	/**
	 * Create retry manager object
	 * <p>
	 * 
	 * @param retryBdbPath
	 * @param retryBdbName
	 * @param retryIntervalInSecs
	 * @param maxNumberOfRetries
	 * @param syncType
	 * @param syncIntervalInSecs
	 * @param retryHandler
	 */
	public HttpRetryManager(String retryBdbPath, String retryBdbName, int retryIntervalInSecs,
			int maxNumberOfRetries, int syncType, int syncIntervalInSecs,
			RetryHandlerInterface<HttpRequest> retryHandler) {
		super(retryBdbPath, retryBdbName, retryIntervalInSecs, maxNumberOfRetries, syncType,
				syncIntervalInSecs, retryHandler);
	}

	/**
	 * 
	 * @see RetryManager#processRetryDatabase()
	 */
	@Override
	protected void processRetryDatabase() throws Exception {
		// Only records whose retry time has passed are handled in this pass. The rest wait for a
		// later run.
		ArrayList<BerkeleyDatabaseEntryDPL<HttpRequest>> retryObjects = retryDB
				.getExpiredRecords();
		for (BerkeleyDatabaseEntryDPL<HttpRequest> obj : retryObjects) {
			int response;
			// check if any custom http retry handler specified
			if (obj.getObject().getRetryHandler() != null)
				response = obj.getObject().getRetryHandler().retry(obj);
			else
				response = retryHandler.retry(obj);
			// On RETRY_FAILED the record is updated and kept. On RETRY_SUCCESS it is deleted. Any
			// other value is only logged and leaves the record as it is.
			if (response == RetryHandlerInterface.RETRY_FAILED)
				updateRecord(obj);
			else if (response == RetryHandlerInterface.RETRY_SUCCESS)
				removeRecord(obj.getKey());
			else
				log
						.error("Invalid response received from retry handler. The response must be either RetryHandlerInterface.RETRY_SUCCESS or RetryHandlerInterface.RETRY_FAILED");
		}
	}

}
