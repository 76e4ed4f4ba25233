/*
 * Describes one MT request in one of two shapes. The seven-argument constructor builds a reply
 * that names an MO's correlationId and leaves serviceId, msisdn and parentCorrelationId null. The
 * nine-argument constructor builds a new message: it passes a null correlationId through the reply
 * constructor, then sets serviceId, msisdn and parentCorrelationId. No constructor sets clientIp,
 * clientPort or testMode; only their setters do.
 */
package uk.co.talsatra.cpaserver.mt;

/**
 * An MT request that a client sends to the CPA central server, as JSON. A reply names the
 * correlationId of the MO it answers; any other MT names the serviceId and msisdn.
 */
public class MtRequest {

    /**
     * Null for any message that is not a reply, because the nine-argument constructor always
     * passes null here.
     */
    private Integer correlationId;
    private Integer serviceId;
    private String msisdn;
    private String shortcode;
    private String text;
    /**
     * Boxed, so an unset priority stays null, unlike deliveryConfirmation, which defaults to 0.
     */
    private Integer priority;
    /**
     * A plain int, so an unset value reads 0 and toString always prints it as a number.
     */
    private int deliveryConfirmation;
    private String callbackParameter;
    private boolean chargingRequest;
    /**
     * Set only by the nine-argument constructor or its setter. The reply constructor leaves it
     * null.
     */
    private Integer parentCorrelationId;
    private String clientIp;
    /**
     * Defaults to 0 and changes only through setClientPort.
     */
    private int clientPort;
    private boolean testMode;

    public MtRequest() {
    }

    /**
     * A reply to the MO with the given correlationId.
     */
    public MtRequest(Integer correlationId, String shortcode, String text, Integer priority, int deliveryConfirmation,
            String callbackParameter, boolean chargingRequest) {
        this.correlationId = correlationId;
        this.shortcode = shortcode;
        this.text = text;
        this.priority = priority;
        this.deliveryConfirmation = deliveryConfirmation;
        this.callbackParameter = callbackParameter;
        this.chargingRequest = chargingRequest;
    }

    public MtRequest(Integer serviceId, String msisdn, String shortcode, String text, Integer priority,
            int deliveryConfirmation, String callbackParameter, boolean chargingRequest, Integer parentCorrelationId) {
        // Reuses the reply constructor for the shared fields and passes it a null correlationId.
        // Java requires this call to come first, so the three fields below are set after it. For
        // example, new MtRequest(1, msisdn, shortcode, text, null, 0, null, false, null) gives
        // serviceId 1 and a null correlationId.
        this(null, shortcode, text, priority, deliveryConfirmation, callbackParameter, chargingRequest);
        this.serviceId = serviceId;
        this.msisdn = msisdn;
        this.parentCorrelationId = parentCorrelationId;
    }

    public Integer getCorrelationId() {
        return correlationId;
    }

    public void setCorrelationId(Integer correlationId) {
        this.correlationId = correlationId;
    }

    public Integer getServiceId() {
        return serviceId;
    }

    public void setServiceId(Integer serviceId) {
        this.serviceId = serviceId;
    }

    public String getMsisdn() {
        return msisdn;
    }

    public void setMsisdn(String msisdn) {
        this.msisdn = msisdn;
    }

    public String getShortcode() {
        return shortcode;
    }

    public void setShortcode(String shortcode) {
        this.shortcode = shortcode;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public Integer getPriority() {
        return priority;
    }

    public void setPriority(Integer priority) {
        this.priority = priority;
    }

    public int getDeliveryConfirmation() {
        return deliveryConfirmation;
    }

    public void setDeliveryConfirmation(int deliveryConfirmation) {
        this.deliveryConfirmation = deliveryConfirmation;
    }

    public String getCallbackParameter() {
        return callbackParameter;
    }

    public void setCallbackParameter(String callbackParameter) {
        this.callbackParameter = callbackParameter;
    }

    public boolean isChargingRequest() {
        return chargingRequest;
    }

    public void setChargingRequest(boolean chargingRequest) {
        this.chargingRequest = chargingRequest;
    }

    public Integer getParentCorrelationId() {
        return parentCorrelationId;
    }

    public void setParentCorrelationId(Integer parentCorrelationId) {
        this.parentCorrelationId = parentCorrelationId;
    }

    public String getClientIp() {
        return clientIp;
    }

    public void setClientIp(String clientIp) {
        this.clientIp = clientIp;
    }

    public int getClientPort() {
        return clientPort;
    }

    public void setClientPort(int clientPort) {
        this.clientPort = clientPort;
    }

    public boolean isTestMode() {
        return testMode;
    }

    public void setTestMode(boolean testMode) {
        this.testMode = testMode;
    }

    @Override
    public String toString() {
        // Prints unset boxed fields as null and unset primitives as 0 or false.
        return "MtRequest [correlationId=" + correlationId + ", serviceId=" + serviceId + ", msisdn=" + msisdn
                + ", shortcode=" + shortcode + ", text=" + text + ", priority=" + priority + ", deliveryConfirmation="
                + deliveryConfirmation + ", callbackParameter=" + callbackParameter + ", chargingRequest="
                + chargingRequest + ", parentCorrelationId=" + parentCorrelationId + ", clientIp=" + clientIp
                + ", clientPort=" + clientPort + ", testMode=" + testMode + "]";
    }
}
