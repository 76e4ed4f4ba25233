package uk.co.talsatra.cpaclient.domain;

import uk.co.talsatra.comm.jsonclient.xsocket.XJsonClient;
import uk.co.talsatra.cpaclient.constants.CpaClientConstants;

/**
 * Holds the asynchronous JSON client that carries MT requests to the CPA central server.
 */
public class RequestTransmitter {

    private static RequestTransmitter instance;
    private XJsonClient jsonClient;

    private RequestTransmitter() {
        jsonClient = new XJsonClient(true, CpaClientConstants.get().REQUEST_TRANSMITTER_THREADPOOL_SIZE);
    }

    public static synchronized RequestTransmitter getInstance() {
        if (instance == null) {
            instance = new RequestTransmitter();
        }
        return instance;
    }

    public XJsonClient getJsonClient() {
        return jsonClient;
    }
}
