/*
 * Holds one message record: an Account, shortcode, msisdn and text strings, a timestamp, an
 * integer id and a validity flag. Each field has a bean-style getter and setter. Jackson's
 * ObjectMapper uses these to write the record as JSON (in Client) and to rebuild it from the class
 * name carried in a JsonObject (in Server). The three argument constructors differ only in which
 * fields they set. Fields a constructor does not set keep their Java defaults.
 */
package uk.co.talsatra.comm.test.json;

import java.util.Date;

public class Message
{
	private Account account;
	private String shortcode;
	private String msisdn;
	private String text;
	private Date timestamp;
	
	private int messageId;
	private boolean valid;
	
	
	/**
	 * Jackson needs this no-argument constructor to create an instance before it fills the fields
	 * through the setters. Without it, reading a Message back from JSON fails.
	 */
	public Message(){}
	
	
	/**
	 * Sets no account, so account stays null until setAccount is called.
	 */
	public Message(	String shortcode,
			String msisdn,
			String text,
			Date timestamp,
			int messageId,
			boolean valid)
	{
		this.shortcode = shortcode;
		this.msisdn = msisdn;
		this.text = text;
		this.timestamp = timestamp;
		this.messageId = messageId;
		this.valid = valid;
	}
	
	
	/**
	 * Takes no id, so messageId stays 0.
	 */
	public Message(	Account account,
							String shortcode,
							String msisdn,
							String text,
							Date timestamp,
							boolean valid)
	{
		this.account = account;
		this.shortcode = shortcode;
		this.msisdn = msisdn;
		this.text = text;
		this.timestamp = timestamp;
		this.valid = valid;
	}
	
	
	/**
	 * The only constructor that sets all seven fields; Client uses it.
	 */
	public Message(Account account,
							String shortcode,
							String msisdn,
							String text,
							Date timestamp,
							int messageId,
							boolean valid)
	{
		this.account = account;
		this.shortcode = shortcode;
		this.msisdn = msisdn;
		this.text = text;
		this.timestamp = timestamp;
		this.messageId = messageId;
		this.valid = valid;
	}
	
	
	public Account getAccount()
	{
		return account;
	}
	
	
	public void setAccount(Account account)
	{
		this.account = account;
	}
	
	
	public String getShortcode()
	{
		return shortcode;
	}
	
	
	public void setShortcode(String shortcode)
	{
		this.shortcode = shortcode;
	}
	
	
	public String getMsisdn()
	{
		return msisdn;
	}
	
	
	public void setMsisdn(String msisdn)
	{
		this.msisdn = msisdn;
	}
	
	
	public String getText()
	{
		return text;
	}
	
	
	public void setText(String text)
	{
		this.text = text;
	}
	
	
	public Date getTimestamp()
	{
		return timestamp;
	}
	
	
	public void setTimestamp(Date timestamp)
	{
		this.timestamp = timestamp;
	}
	
	
	public int getMessageId()
	{
		return messageId;
	}
	
	
	public void setMessageId(int messageId)
	{
		this.messageId = messageId;
	}
	
	
	/**
	 * Jackson derives the JSON property name "valid" from this is-prefixed boolean getter.
	 */
	public boolean isValid()
	{
		return valid;
	}
	
	
	public void setValid(boolean valid)
	{
		this.valid = valid;
	}
	
	
	@Override
	public String toString()
	{
		// Fields are printed in a different order from the declarations, with timestamp last. Null
		// fields appear as the text null.
		return "[account=" + this.account +
			", shortcode=" + this.shortcode +
			", msisdn=" + this.msisdn +
			", text=" + this.text +
			", messageId=" + this.messageId +
			", isValid=" + this.valid +
			", timestamp=" + this.timestamp + "]";
	}
}
