package uk.co.talsatra.comm.httpclient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import uk.co.talsatra.session.BerkeleyDatabaseEntryDPL;
import uk.co.talsatra.session.retry.RetryHandlerInterface;

/**
 * {@link HttpRetryHandler} class
 * <p>
 * This is default http retry handler if custom retry handler is not found
 * within {@link HttpRequest} object
 * <p>
 */
public class HttpRetryHandler implements RetryHandlerInterface<HttpRequest> {
	private static final long serialVersionUID = -4760495930101236425L;
	// get reference to log
	private static Logger log = LoggerFactory.getLogger(HttpRetryHandler.class);

	/**
	 * 
	 * @see RetryHandlerInterface#retry(BerkeleyDatabaseEntryDPL)
	 */
	@Override
	public int retry(BerkeleyDatabaseEntryDPL<HttpRequest> retryObject) {
		// send the HTTP request to client
		try {
			// Every retry attempt is logged at warn level with its parameters.
			log.warn("HTTP-RETRY|{}", retryObject.getObject().getParameters());
			// send HTTP request
			Response response = DefaultHttpClient.getInstance().sendRequestNow(
					retryObject.getObject().getUrl(),
					retryObject.getObject().getParameters(), false);
			// Any non-null response counts as success, whatever its status code. Only a null
			// response is treated as a failure.
			if (response != null)
				return RetryHandlerInterface.RETRY_SUCCESS;
			else
				return RetryHandlerInterface.RETRY_FAILED;
		} catch (Exception e) {
			// Exceptions become RETRY_FAILED, so the record is kept for another attempt instead of
			// aborting the pass.
			log.error(e.toString(), e);
			return RetryHandlerInterface.RETRY_FAILED;
		}
	}
}
