/*
 * Carries one MO message: its service, the correlationId that a reply must name, the sender's
 * msisdn, the shortcode and the text. The object is built empty, and every field stays null until
 * its setter runs.
 */
package uk.co.talsatra.cpaserver.mo;

/**
 * An MO message that the CPA central server sends to a client, as JSON.
 */
public class CpaMessage {

    /**
     * Boxed, so a message without a service reads null rather than 0.
     */
    private Integer serviceId;
    /**
     * The value that MtRequest's reply constructor takes to answer this message.
     */
    private Integer correlationId;
    private String msisdn;
    private String shortcode;
    private String text;

    public CpaMessage() {
    }

    public Integer getServiceId() {
        return serviceId;
    }

    public void setServiceId(Integer serviceId) {
        this.serviceId = serviceId;
    }

    public Integer getCorrelationId() {
        return correlationId;
    }

    public void setCorrelationId(Integer correlationId) {
        this.correlationId = correlationId;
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

    @Override
    public String toString() {
        return "CpaMessage [serviceId=" + serviceId + ", correlationId=" + correlationId + ", msisdn=" + msisdn
                + ", shortcode=" + shortcode + ", text=" + text + "]";
    }
}
