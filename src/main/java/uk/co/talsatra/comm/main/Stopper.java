/*
 * Shuts down the shared HTTP client and, where present, the static retry managers of both JSON
 * clients.
 */
package uk.co.talsatra.comm.main;

import uk.co.talsatra.comm.httpclient.DefaultHttpClient;
import uk.co.talsatra.comm.jsonclient.JsonClient;
import uk.co.talsatra.comm.jsonclient.xsocket.XJsonClient;

public class Stopper {
	public static void stop() {
		DefaultHttpClient.getInstance().shutdown();

		// The null checks skip a retry manager that was never set, so stop() can run regardless of
		// which clients were used.
		if (JsonClient.retryManager != null) {
			JsonClient.retryManager.shutdown();
		}

		if (XJsonClient.retryManager != null) {
			XJsonClient.retryManager.shutdown();
		}
	}
}
