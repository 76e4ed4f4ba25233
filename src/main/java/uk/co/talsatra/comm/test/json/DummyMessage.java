/*
 * Holds an msisdn, shortcode, text and a map of named parameters, and prints them in toString
 * together with one Account that all instances share. The account is static and set only through
 * setAccount, so one call changes what every message prints.
 */
package uk.co.talsatra.comm.test.json;

import java.util.HashMap;

public class DummyMessage
{
	/**
	 * Static, so it is shared by every message and is not part of the JSON.
	 */
	private static Account account;
	private String msisdn;
	private String shortcode;
	private String text;
	/**
	 * Starts as an empty map so addParameter works on a new message, and a duplicate name
	 * overwrites the earlier value. setParameters swaps in the given map itself, so later
	 * addParameter calls write into that map.
	 */
	private HashMap<String, Object> parameters = new HashMap<String, Object>();
	
	
	public DummyMessage(){}
	
	
	public DummyMessage(String msisdn, String shortcode, String text)
	{
		this.msisdn = msisdn;
		this.shortcode = shortcode;
		this.text = text;
	}
	
	
	public void addParameter(String name, Object value)
	{
		parameters.put(name, value);
	}
	
	
	public static void setAccount(Account account)
	{
		DummyMessage.account = account;
	}
	
	
	public String getMsisdn()
	{
		return msisdn;
	}
	
	
	public void setMsisdn(String msisdn)
	{
		this.msisdn = msisdn;
	}
	
	
	public String getShortcode()
	{
		return shortcode;
	}
	
	
	public void setShortcode(String shortcode)
	{
		this.shortcode = shortcode;
	}
	
	
	public String getText()
	{
		return text;
	}
	
	
	public void setText(String text)
	{
		this.text = text;
	}
	
	
	public HashMap<String, Object> getParameters()
	{
		return parameters;
	}
	
	
	public void setParameters(HashMap<String, Object> parameters)
	{
		this.parameters = parameters;
	}
	
	
	@Override
	public String toString()
	{
		return "[account=" + account +
			", msisdn=" + this.msisdn +
			", shortcode=" + this.shortcode +
			", text=" + this.text +
			", parameters=" + this.parameters + "]";
	}
}
