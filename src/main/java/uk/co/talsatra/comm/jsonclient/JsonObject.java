package uk.co.talsatra.comm.jsonclient;

/**
 * This class represents a Json Payload: the class name of the sent object and the object itself as JSON.
 */
public class JsonObject {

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

	@Override
	public String toString() {
		return "JsonObject [className=" + this.className + ", jsonQuery=" + this.jsonQuery + "]";
	}

}
