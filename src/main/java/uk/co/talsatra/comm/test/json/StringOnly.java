/*
 * Holds two strings, str1 and str2, filled by the constructor or the setters, and prints them as
 * "[str1=..., str2=...]". The no-argument constructor leaves both null.
 */
package uk.co.talsatra.comm.test.json;

public class StringOnly
{
	private String str1;
	private String str2;
	
	
	public StringOnly(){}
	
	
	public StringOnly(String str1, String str2)
	{
		this.str1 = str1;
		this.str2 = str2;
	}
	
	
	public String getStr1()
	{
		return str1;
	}
	
	
	public void setStr1(String str1)
	{
		this.str1 = str1;
	}
	
	
	public String getStr2()
	{
		return str2;
	}
	
	
	public void setStr2(String str2)
	{
		this.str2 = str2;
	}
	
	
	@Override
	public String toString()
	{
		return "[str1=" + this.str1 + ", str2=" + this.str2 + "]";
	}
}
