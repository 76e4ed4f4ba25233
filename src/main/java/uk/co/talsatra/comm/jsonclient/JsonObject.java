package uk.co.talsatra.comm.jsonclient;

/**
 * This class represents a Json Payload: the class name of the sent object and the object itself as JSON.
 */
public class JsonObject {

	/**
	 * A received message is turned back into an object only when it names a class of this package,
	 * so a peer cannot have any other class on the classpath built from its JSON.
	 */
	public static final String MESSAGE_PACKAGE = "uk.co.talsatra.";

	private String className;
	/**
	 * Holds the payload already serialized as JSON, so the message carries JSON as a string inside
	 * the wrapper's JSON.
	 */
	private String jsonQuery;

	/**
	 * Jackson needs this no-argument constructor to deserialize the wrapper.
	 */
	public JsonObject() {
		// default constructor for Json Handling.
	}

	public JsonObject(String className, String jsonQuery) {
		this.className = className;
		this.jsonQuery = jsonQuery;
	}

	public String getClassName() {
		return this.className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public String getJsonQuery() {
		return this.jsonQuery;
	}

	public void setJsonQuery(String jsonQuery) {
		this.jsonQuery = jsonQuery;
	}

	/**
	 * The class named by className, loaded only when it belongs to MESSAGE_PACKAGE.
	 */
	public Class<?> messageClass() throws ClassNotFoundException {
		if (this.className == null || !this.className.startsWith(MESSAGE_PACKAGE)) {
			throw new ClassNotFoundException("Class not allowed in a JSON message: " + this.className);
		}
		return Class.forName(this.className);
	}

	@Override
	public String toString() {
		return "JsonObject [className=" + this.className + ", jsonQuery=" + this.jsonQuery + "]";
	}

}
