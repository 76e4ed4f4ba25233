/*
 * Holds a numeric response code and its description. No constructor is declared, so a new bean has
 * code 0 and a null description until the setters run.
 */
package uk.co.talsatra.service.rest;

/**
 * The JSON answer of RestWebservice: {"responseCode":1,"description":"Success"}.
 */
public class ResponseBean {
	private int responseCode;
	private String description;

	public int getResponseCode() {
		return responseCode;
	}

	public void setResponseCode(int responseCode) {
		this.responseCode = responseCode;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
