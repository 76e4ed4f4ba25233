/*
 * Holds an int id and a name, set by the constructor or the setters, and prints both in toString.
 * id defaults to 0.
 */
package uk.co.talsatra.service.lucene.test;

public class TestBean2 {
	private int id;
	private String name;

	public TestBean2() {
	}

	public TestBean2(int id, String name) {
		this.id = id;
		this.name = name;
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

	@Override
	public String toString() {
		return "TestBean2 [id=" + id + ", name=" + name + "]";
	}
}
