package uk.co.talsatra.comm.jsonclient.xsocket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import uk.co.talsatra.comm.jsonclient.JsonRequest;
import uk.co.talsatra.session.BerkeleyDatabaseEntryDPL;
import uk.co.talsatra.session.retry.RetryHandlerInterface;

/**
 * Retry Handler for the JSON request data that needs to be resent in case of failures.
 * Returns RETRY_SUCCESS on success and RETRY_FAILED on failure.
 *
 */
public class XJsonRetryHandler implements RetryHandlerInterface<JsonRequest> {

	private static final long serialVersionUID = 2019117687860216727L;
	private static Logger log = LoggerFactory.getLogger(XJsonRetryHandler.class);

	/**
	 * One synchronous client, with its connection pool and JMX registration, serves every retry;
	 * the retry thread builds it on the first retry.
	 */
	private transient XJsonClient client;

	@Override
	public int retry(BerkeleyDatabaseEntryDPL<JsonRequest> retryObject) {
		try {
			// The target address and port come from the stored request.
			if (client == null) {
				client = new XJsonClient(false, 0);
			}
			JsonRequest request = retryObject.getObject();

			log.info("JSON-RETRY|{}", request);

			// Passing true keeps a failed retry from storing the request again. The outcome goes
			// back to the retry manager only as RETRY_SUCCESS or RETRY_FAILED.
			if (client.sendJsonRequest(request.getServerAddress(), request.getServerPort(), request.getJsonRequest(),
			                           true,
			                           request.getSubmissionTime())) {
				log.debug("JSON-RETRY-SUCCESSFULL|{}", request);
				return RETRY_SUCCESS;
			}
		}
		catch (Throwable e) {
			log.error(e.toString(), e);
		}

		log.debug("JSON-RETRY-FAILED|{}", retryObject.getObject());
		return RETRY_FAILED;
	}

}
