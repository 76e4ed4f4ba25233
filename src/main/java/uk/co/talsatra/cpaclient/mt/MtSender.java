/*
 * Builds outgoing message requests and sends them as JSON to the central server's MT port through
 * the shared RequestTransmitter. sendReply answers an earlier incoming message identified by its
 * correlation ID, while sendMt addresses an MSISDN for a service and can link to a parent
 * correlation ID. Both long overloads validate arguments, serialise any callback parameter, stamp
 * the client's IP, port and test-mode flag, then transmit.
 */
package uk.co.talsatra.cpaclient.mt;

import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import uk.co.talsatra.cpaclient.constants.CpaClientConstants;
import uk.co.talsatra.cpaclient.domain.RequestTransmitter;
import uk.co.talsatra.cpaserver.mt.MtRequest;
import uk.co.talsatra.util.SystemUtil;

public class MtSender {

    private static Logger log = LoggerFactory.getLogger(MtSender.class);
    /**
     * Delivery-confirmation modes; the send methods reject anything outside 0 to 3, for example 4
     * or -1.
     */
    public static final int NO_CONFIRMATION = 0;
    public static final int CONFIRMATION_FOR_SUCCESS_AND_FAILURE = 1;
    public static final int CONFIRMATION_FOR_SUCCESS = 2;
    public static final int CONFIRMATION_FOR_FAILURE = 3;
    private static String clientIp;
    /**
     * Read once at class load, so a later properties reload changes the server address, port and
     * test mode used per send but not this port.
     */
    private static int clientPort = CpaClientConstants.get().SERVER_LISTENER_PORT;

    static {
        try {
            // Resolved once from the central server address; if resolution throws, the error is
            // logged and clientIp stays null, and that null is then set on every request.
            clientIp = SystemUtil.getIpAddress(CpaClientConstants.get().CPA_CENTRAL_SERVER_ADDRESS);
        } catch (Throwable e) {
            LoggerFactory.getLogger(MtSender.class).error(e.toString(), e);
        }
    }

    public MtSender() {
        // Calls getInstance only for its side effects at construction; the returned instance is
        // not kept.
        RequestTransmitter.getInstance();
    }

    public void sendReply(String messageText, String shortcode, Integer correlationId) throws Exception {
        // Short form: no charging, no delivery confirmation and no callback parameter.
        sendReply(messageText, shortcode, correlationId, false, NO_CONFIRMATION, null);
    }

    public void sendReply(String messageText, String shortcode, Integer correlationId, boolean isChargingRequest, int deliveryConfirmation, Object callbackParameter) throws Exception {
        if (messageText == null) {
            throw new IllegalArgumentException("Message Text cannot be NULL");
        }
        if (shortcode == null || shortcode.equals("")) {
            throw new IllegalArgumentException("Shortcode cannot be NULL or EMPTY");
        }
        if (correlationId == null) {
            throw new IllegalArgumentException("CorrelationID cannot be NULL");
        }
        if (deliveryConfirmation < NO_CONFIRMATION || deliveryConfirmation > CONFIRMATION_FOR_FAILURE) {
            throw new IllegalArgumentException("Invalid value for delivery confirmation parameter: " + deliveryConfirmation);
        }
        String mtCallbackParameter = null;
        if (callbackParameter != null) {
            // Jackson turns the callback object into a JSON string; a serialisation failure
            // propagates to the caller and nothing is sent.
            mtCallbackParameter = new ObjectMapper().writeValueAsString(callbackParameter);
        }
        MtRequest request = new MtRequest(correlationId, shortcode, messageText, Integer.valueOf(1), deliveryConfirmation, mtCallbackParameter, isChargingRequest);
        // Stamping happens after construction so every request carries the sender's address, port
        // and current test-mode setting.
        updateExtraParamsForMtRequests(request);
        log.info("OUTGOING|correlationId={}|shortcode={}|text={}", correlationId, shortcode, messageText);
        // Address and port are read from CpaClientConstants.get() at send time, so they follow any
        // reload.
        RequestTransmitter.getInstance().getJsonClient().sendObject(CpaClientConstants.get().CPA_CENTRAL_SERVER_ADDRESS, CpaClientConstants.get().CPA_CENTRAL_SERVER_PORT_FOR_MT, request);
    }

    public void sendMt(Integer serviceId, Integer parentCorrelationId, String messageText, String shortcode, String msisdn) throws Exception {
        sendMt(serviceId, parentCorrelationId, messageText, shortcode, msisdn, false, NO_CONFIRMATION, null);
    }

    public void sendMt(Integer serviceId, Integer parentCorrelationId, String messageText, String shortcode, String msisdn, boolean isChargingRequest, int deliveryConfirmation, Object callbackParameter) throws Exception {
        if (messageText == null) {
            throw new IllegalArgumentException("Message Text cannot be NULL");
        }
        if (shortcode == null || shortcode.equals("")) {
            throw new IllegalArgumentException("Shortcode cannot be NULL or EMPTY");
        }
        // Unlike replies, a new message needs a target MSISDN and a service ID;
        // parentCorrelationId is not checked and may be null.
        if (msisdn == null || msisdn.equals("")) {
            throw new IllegalArgumentException("MSISDN cannot be NULL or EMPTY");
        }
        if (serviceId == null) {
            throw new IllegalArgumentException("ServiceID cannot be NULL");
        }
        if (deliveryConfirmation < NO_CONFIRMATION || deliveryConfirmation > CONFIRMATION_FOR_FAILURE) {
            throw new IllegalArgumentException("Invalid value for delivery confirmation parameter: " + deliveryConfirmation);
        }
        String mtCallbackParameter = null;
        if (callbackParameter != null) {
            mtCallbackParameter = new ObjectMapper().writeValueAsString(callbackParameter);
        }
        MtRequest request = new MtRequest(serviceId, msisdn, shortcode, messageText, Integer.valueOf(1), deliveryConfirmation, mtCallbackParameter, isChargingRequest, parentCorrelationId);
        updateExtraParamsForMtRequests(request);
        log.info("OUTGOING|msisdn={}|shortcode={}|serviceId={}|text={}", msisdn, shortcode, serviceId, messageText);
        RequestTransmitter.getInstance().getJsonClient().sendObject(CpaClientConstants.get().CPA_CENTRAL_SERVER_ADDRESS, CpaClientConstants.get().CPA_CENTRAL_SERVER_PORT_FOR_MT, request);
    }

    private void updateExtraParamsForMtRequests(MtRequest request) {
        request.setClientIp(clientIp);
        request.setClientPort(clientPort);
        request.setTestMode(CpaClientConstants.get().IS_TEST_MODE);
    }
}
