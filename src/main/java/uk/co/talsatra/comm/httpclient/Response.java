package uk.co.talsatra.comm.httpclient;

/**
 * Status code and body of an HTTP response received by HttpClient.
 */
public class Response {
	private int statusCode;
	private String responseBody;

	public Response(int statusCode, String responseBody) {
		this.statusCode = statusCode;
		this.responseBody = responseBody;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public String getResponseBody() {
		return responseBody;
	}
}
