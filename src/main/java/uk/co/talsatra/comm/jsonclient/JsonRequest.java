/*
 * Holds the address, port, JSON text and first submission time of a send that failed, so the retry
 * manager can store it and a retry handler can resend it later. The persistence annotation and the
 * no-argument constructor let the Berkeley DB store rebuild instances.
 */
package uk.co.talsatra.comm.jsonclient;

import com.sleepycat.persist.model.Persistent;

import java.io.Serializable;
import java.util.Date;

import uk.co.talsatra.comm.constants.JsonClientConstants;

/**
 * Holder class for the JSON request data that needs to be resent in case of failures.
 * 
 */
@Persistent
public class JsonRequest implements Serializable {

	private static final long serialVersionUID = 7442584048492655929L;

	private String serverAddress;
	private int serverPort;
	private String jsonRequest;
	/**
	 * Epoch milliseconds taken at the first attempt; the clients pass it unchanged through every
	 * retry, and toString prints it with SUBMISSION_DATE_FORMATTER.
	 */
	private long submissionTime;

	public JsonRequest() {
		// default constructor
	}

	public JsonRequest(String serverAddress, int serverPort, String jsonRequest, long submissionTime) {
		this.serverAddress = serverAddress;
		this.serverPort = serverPort;
		this.jsonRequest = jsonRequest;
		this.submissionTime = submissionTime;
	}

	public String getServerAddress() {
		return this.serverAddress;
	}

	public int getServerPort() {
		return this.serverPort;
	}

	public String getJsonRequest() {
		return this.jsonRequest;
	}

	public long getSubmissionTime() {
		return this.submissionTime;
	}

	@Override
	public String toString() {
		return "JsonRequest [serverAddress=" + this.serverAddress + ", serverPort=" + this.serverPort + ", submissionTime=" + JsonClientConstants.get().SUBMISSION_DATE_FORMATTER.format(new Date(submissionTime)) + ", jsonRequest="
				+ this.jsonRequest + "]";
	}
}
