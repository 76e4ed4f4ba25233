/*
 * Holds a name and an address, set by the constructor or the setters, and prints both in toString
 * as "[name=..., address=...]".
 */
package uk.co.talsatra.comm.test.json;

public class Account
{
	private String name;
	private String address;
	
	
	/**
	 * Leaves both fields null until the setters fill them.
	 */
	public Account(){}
	
	
	public Account(String name, String address)
	{
		this.name = name;
		this.address = address;
	}
	
	
	public String getName()
	{
		return name;
	}
	
	
	public void setName(String name)
	{
		this.name = name;
	}
	
	
	public String getAddress()
	{
		return address;
	}
	
	
	public void setAddress(String address)
	{
		this.address = address;
	}
	
	
	@Override
	public String toString()
	{
		return "[name=" + this.name + ", address=" + this.address + "]";
	}
}
