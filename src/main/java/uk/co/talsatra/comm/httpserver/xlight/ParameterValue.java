/*
 * Holds one request parameter both as it arrived and after decoding. It also turns maps of these
 * into plain name-to-decoded-text maps for callers that only need text. The request parser builds
 * these objects, and toString returns the decoded form, so logging a parameter map shows decoded
 * values.
 */
package uk.co.talsatra.comm.httpserver.xlight;

import java.util.HashMap;
import java.util.Map;

public class ParameterValue {

	private String originalValue;
	private String decodedValue;

	public ParameterValue(String originalValue, String decodedValue) {
		this.originalValue = originalValue;
		this.decodedValue = decodedValue;
	}

	public String getOriginalValue() {
		return originalValue;
	}

	public void setOriginalValue(String originalValue) {
		this.originalValue = originalValue;
	}

	public String getDecodedValue() {
		return decodedValue;
	}

	public void setDecodedValue(String decodedValue) {
		this.decodedValue = decodedValue;
	}

	/**
	 * Copies only the decoded values and drops the original text; a null input map gives null
	 * rather than an empty map.
	 */
	public static HashMap<String, String> toStringMap(HashMap<String, ParameterValue> params) {
		if (params == null) {
			return null;
		}
		HashMap<String, String> ret = new HashMap<String, String>();
		for (Map.Entry<String, ParameterValue> param : params.entrySet()) {
			ret.put(param.getKey(), param.getValue().getDecodedValue());
		}
		return ret;
	}

	/**
	 * An absent name and a name mapped to null both yield null. The map itself must not be null.
	 */
	public static String getParameterValue(HashMap<String, ParameterValue> parameters, String paramName) {
		if (parameters.get(paramName) != null) {
			return parameters.get(paramName).getDecodedValue();
		}
		return null;
	}

	@Override
	public String toString() {
		return decodedValue;
	}

}
