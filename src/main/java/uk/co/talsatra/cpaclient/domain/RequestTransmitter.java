package uk.co.talsatra.cpaclient.domain;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import uk.co.talsatra.comm.jsonclient.xsocket.XJsonClient;
import uk.co.talsatra.comm.jsonserver.xsocket.XJsonRequestHandler;
import uk.co.talsatra.comm.jsonserver.xsocket.XJsonServer;
import uk.co.talsatra.cpaclient.constants.CpaClientConstants;
import uk.co.talsatra.cpaclient.mo.MoExecutor;
import uk.co.talsatra.cpaserver.mo.CpaMessage;
import uk.co.talsatra.util.DefaultThreadFactory;

/**
 * Holds the asynchronous JSON client that carries MT requests to the CPA central server, and the
 * listener on SERVER_LISTENER_PORT, the port every MT names, where MO messages come back.
 */
public class RequestTransmitter {

    private static Logger log = LoggerFactory.getLogger(RequestTransmitter.class);
    private static RequestTransmitter instance;
    private XJsonClient jsonClient;

    private RequestTransmitter() {
        jsonClient = new XJsonClient(true, CpaClientConstants.get().REQUEST_TRANSMITTER_THREADPOOL_SIZE);
        // Each MO runs through MoExecutor on its own pool, so a slow handler does not hold the listener.
        final ThreadPoolExecutor moExecutorPool = new ThreadPoolExecutor(CpaClientConstants.get().SERVER_EXECUTOR_THREADPOOL_SIZE,
                CpaClientConstants.get().SERVER_EXECUTOR_THREADPOOL_SIZE, 60, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(), new DefaultThreadFactory("MoExecutor"));
        try {
            new XJsonServer<CpaMessage>(CpaClientConstants.get().SERVER_LISTENER_PORT,
                    CpaClientConstants.get().SERVER_LISTENER_THREADPOOL_SIZE, new XJsonRequestHandler<CpaMessage>() {
                        @Override
                        public void processRequest(CpaMessage message) {
                            moExecutorPool.execute(new MoExecutor(message));
                        }
                    });
        } catch (Exception e) {
            log.error("Unable to start the MO listener", e);
        }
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
