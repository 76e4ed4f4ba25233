/*
 * Loads the cpa_client property bundle through CustomResourceBundle and exposes its values as
 * typed final fields, read once when an instance is built. Callers should fetch values through
 * get() each time rather than keep an instance, since get() may replace it.
 */
package uk.co.talsatra.cpaclient.constants;

import uk.co.talsatra.util.CustomResourceBundle;

public class CpaClientConstants extends CustomResourceBundle {

    public CpaClientConstants() {
        super("cpa_client");
    }

    private static CpaClientConstants instance = null;

    /**
     * Synchronized so concurrent callers never build two instances at once; a new instance with
     * freshly read fields is created on first use or whenever reloadProperties() returns true.
     */
    public static synchronized CpaClientConstants get() {
        if (instance == null || instance.reloadProperties()) {
            instance = new CpaClientConstants();
        }
        return instance;
    }

    public final int SERVER_LISTENER_PORT = getInteger("SERVER_LISTENER_PORT");
    public final int SERVER_LISTENER_THREADPOOL_SIZE = getInteger("SERVER_LISTENER_THREADPOOL_SIZE");
    public final int SERVER_EXECUTOR_THREADPOOL_SIZE = getInteger("SERVER_EXECUTOR_THREADPOOL_SIZE");
    public final String CPA_CENTRAL_SERVER_ADDRESS = getString("CPA_CENTRAL_SERVER_ADDRESS");
    public final int CPA_CENTRAL_SERVER_PORT_FOR_MT = getInteger("CPA_CENTRAL_SERVER_PORT_FOR_MT");
    public final int CPA_CENTRAL_SERVER_PORT_FOR_SIP = getInteger("CPA_CENTRAL_SERVER_PORT_FOR_SIP");
    public final int REQUEST_TRANSMITTER_THREADPOOL_SIZE = getInteger("REQUEST_TRANSMITTER_THREADPOOL_SIZE");
    public final boolean IS_TEST_MODE = Boolean.valueOf(getString("IS_TEST_MODE"));
}
