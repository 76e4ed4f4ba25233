/*
 * Holds an int id, a name and a Date, set by the constructor or the setters, and prints all three
 * in toString. The no-argument constructor leaves id at 0 and the others null.
 */
package uk.co.talsatra.service.lucene.test;

import java.util.Date;

public class TestBean {
	private int id;
	private String name;
	private Date date;

	public TestBean() {
	}

	public TestBean(int id, String name, Date date) {
		this.id = id;
		this.name = name;
		this.date = date;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	@Override
	public String toString() {
		return "TestBean [id=" + id + ", name=" + name + ", date=" + date + "]";
	}
}
