package uk.co.talsatra.comm.jsonclient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import uk.co.talsatra.session.BerkeleyDatabaseEntryDPL;
import uk.co.talsatra.session.retry.RetryHandlerInterface;

/**
 * Retry Handler for the JSON request data that needs to be resent in case of failures.
 * Returns RETRY_SUCCESS on success and RETRY_FAILED on failure.
 *
 */
public class JsonRetryHandler implements RetryHandlerInterface<JsonRequest> {

	private static final long serialVersionUID = 2651331270351074252L;
	private static Logger log = LoggerFactory.getLogger(JsonRetryHandler.class);

	@Override
	public int retry(BerkeleyDatabaseEntryDPL<JsonRequest> retryObject) {
		JsonClient client;
		try {
			// Address, port and pool size are not used here. The stored request carries its own
			// target, and a synchronous client needs no executor.
			client = new JsonClient(null, 0, false,0);
			JsonRequest request = retryObject.getObject();

			log.info("JSON-RETRY|{}", request);

			// Passing true keeps a failed retry from adding a second record. The result is
			// reported to the retry manager only through the return value, RETRY_SUCCESS or
			// RETRY_FAILED.
			if (client.sendJsonRequest(request.getServerAddress(), request.getServerPort(), request.getJsonRequest(),
			                           true,
			                           request.getSubmissionTime())) {
				log.debug("JSON-RETRY-SUCCESSFULL|{}", request);
				return RETRY_SUCCESS;
			}
		}
		catch (Throwable e) {
			// Any exception counts as a failed retry and falls through to return RETRY_FAILED.
			log.error(e.toString(), e);
		}

		log.debug("JSON-RETRY-FAILED|{}", retryObject.getObject());
		return RETRY_FAILED;
	}

}
