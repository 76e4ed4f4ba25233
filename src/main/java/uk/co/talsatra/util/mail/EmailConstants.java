/*
 * Mail settings read from the "mail" bundle through CustomResourceBundle, exposed as final fields
 * that are filled in when an instance is built.
 */
package uk.co.talsatra.util.mail;

import uk.co.talsatra.util.CustomResourceBundle;

public class EmailConstants extends CustomResourceBundle {
	public EmailConstants() {
		super("mail");
	}

	private static EmailConstants instance = null;

	/**
	 * Returns the cached instance and builds a new one on first use or whenever reloadProperties()
	 * returns true. Callers should call get() each time rather than keep the instance, so they see
	 * reloaded values.
	 */
	public static synchronized EmailConstants get() {
		if (instance == null || instance.reloadProperties()) {
			instance = new EmailConstants();
		}
		return instance;
	}




	/**
	 * Field initializers run after super("mail") returns, so each setting is read once per
	 * instance and then fixed.
	 */
	public final String SMTP_SERVER = getString("SMTP_SERVER");
	public final boolean AUTHENTICATION_REQUIRED = getBoolean("AUTHENTICATION_REQUIRED");
	public final int SMTP_PORT = getInteger("SMTP_PORT");
	public final boolean SMTP_PORT_SECURED = getBoolean("SMTP_PORT_SECURED");
	public final String USERNAME = getString("USERNAME");
	public final String PASSWORD = getString("PASSWORD");
	/**
	 * These three are read with an explicit default value, for example 90000 for TIMEOUT_MILLIS.
	 */
	public final Integer SEND_EMAIL_MAX_ATTEMPTS = getInteger("SEND_EMAIL_MAX_ATTEMPTS", 1000);
	public final Integer TIMEOUT_MILLIS = getInteger("TIMEOUT_MILLIS", 90000);
	public final Integer SLEEP_MILLIS_AFTER_ERROR = getInteger("SLEEP_MILLIS_AFTER_ERROR", 10000);

}
