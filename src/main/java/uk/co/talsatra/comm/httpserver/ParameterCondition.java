/*
 * Pairs a parameter name and value with the handler to run when a request carries that exact pair.
 */
package uk.co.talsatra.comm.httpserver;

public class ParameterCondition {
	private String parameterName;
	private String parameterValue;
	private HttpsServerRequestHandler handler;
	
	public ParameterCondition(String parameterName, String parameterValue,
			HttpsServerRequestHandler handler) {
		this.parameterName = parameterName;
		this.parameterValue = parameterValue;
		this.handler = handler;
	}

	public String getParameterName() {
		return parameterName;
	}

	public void setParameterName(String parameterName) {
		this.parameterName = parameterName;
	}

	public String getParameterValue() {
		return parameterValue;
	}

	public void setParameterValue(String parameterValue) {
		this.parameterValue = parameterValue;
	}

	public HttpsServerRequestHandler getHandler() {
		return handler;
	}

	public void setHandler(HttpsServerRequestHandler handler) {
		this.handler = handler;
	}
	
	/**
	 * Equality ignores the handler, so HttpsServerRegistrar can probe with a handler-less
	 * condition and can detect duplicate registrations; names and values are compared
	 * case-sensitively.
	 */
	@Override
	public boolean equals(java.lang.Object obj) {
		if (!(obj instanceof ParameterCondition)) {
			return false;
		}
		
		ParameterCondition o = (ParameterCondition) obj;
		
		return (o.getParameterName().equals(this.parameterName) &&
				o.getParameterValue().equals(this.parameterValue));
	}
}
