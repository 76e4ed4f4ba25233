package uk.co.talsatra.cpaclient.mo;

/**
 * The handler for users whose session map holds value under key.
 */
public class SessionCondition {

    private String key;
    private Object value;
    private MoHandler handler;

    public SessionCondition(String key, Object value, MoHandler handler) {
        this.key = key;
        this.value = value;
        this.handler = handler;
    }

    public String getKey() {
        return key;
    }

    public Object getValue() {
        return value;
    }

    public MoHandler getHandler() {
        return handler;
    }
}
