/*
 * Holds the sender, recipients, subject, body and optional attachment of one email, all fixed at
 * construction. The attempt count is the only value that changes.
 */
package uk.co.talsatra.util.mail;

import java.io.File;

/**
 * One queued email and the number of attempts made to send it.
 */
public class Email {
	private String from;
	private String to;
	private String cc;
	private String bcc;
	private String subject;
	private String body;
	private File fileAttachment;
	/**
	 * Starts at 1 to count the first send, so after one incrementSendingAttempts it reads 2.
	 */
	private int sendingAttempts = 1;

	public Email(String from, String to, String cc, String bcc, String subject, String body, File fileAttachment) {
		this.from = from;
		this.to = to;
		this.cc = cc;
		this.bcc = bcc;
		this.subject = subject;
		this.body = body;
		this.fileAttachment = fileAttachment;
	}

	public String getFrom() {
		return from;
	}

	public String getTo() {
		return to;
	}

	public String getCc() {
		return cc;
	}

	public String getBcc() {
		return bcc;
	}

	public String getSubject() {
		return subject;
	}

	public String getBody() {
		return body;
	}

	public File getFileAttachment() {
		return fileAttachment;
	}

	public int getSendingAttempts() {
		return sendingAttempts;
	}

	public void incrementSendingAttempts() {
		sendingAttempts++;
	}

	@Override
	public String toString() {
		// Leaves out the body and prints the attachment as the File's path.
		return "Email [from=" + from + ", to=" + to + ", cc=" + cc + ", bcc=" + bcc + ", subject=" + subject
				+ ", attachment=" + fileAttachment + ", sendingAttempts=" + sendingAttempts + "]";
	}
}
