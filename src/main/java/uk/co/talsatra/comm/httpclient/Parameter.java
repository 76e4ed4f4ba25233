package uk.co.talsatra.comm.httpclient;

import com.sleepycat.persist.model.Persistent;

import java.io.Serializable;

/**
 * HTTP parameter serializable class
 * <p>
 * This is needed for saving parameter map to database
 * <p>
 */
@Persistent
public class Parameter implements Serializable {
	/**
	 * Changing this stops instances serialized under the current value from deserializing.
	 */
	private static final long serialVersionUID = 5474635931457010663L;
	private String value;
	/**
	 * When true, the value goes into the query string as is and is decoded for the unencoded URL.
	 * When false, it is UTF-8 encoded when the query string is built.
	 */
	private boolean isUrlEncoded;

	/**
	 * 
	 * No-argument constructor needed by Berkeley DB JE
	 * 
	 */
	public Parameter() {
	}

	/**
	 * Creates parameter with value
	 * 
	 * @param value
	 *            the value of the parameter
	 * @param isUrlEncoded
	 *            indicates whether the value is URL encoded already
	 */
	public Parameter(String value, boolean isUrlEncoded) {
		super();
		this.value = value;
		this.isUrlEncoded = isUrlEncoded;
	}

	/**
	 * Returns the value of this parameter
	 * 
	 * @return the value
	 */
	public String getValue() {
		return value;
	}

	/**
	 * Sets the value of this parameter
	 * 
	 * @param value
	 *            the value to set
	 */
	public void setValue(String value) {
		this.value = value;
	}

	/**
	 * Checks whether the value is URL encoded or not
	 * 
	 * @return the isUrlEncoded
	 */
	public boolean isUrlEncoded() {
		return isUrlEncoded;
	}

	/**
	 * Sets whether the value is URL encoded
	 * 
	 * @param isUrlEncoded
	 *            the isUrlEncoded to set
	 */
	public void setUrlEncoded(boolean isUrlEncoded) {
		this.isUrlEncoded = isUrlEncoded;
	}

	/**
	 * Returns the value of the parameter
	 * <p>
	 * {@inheritDoc}
	 * 
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// Returns null for a parameter made with the no-argument constructor and never given a
		// value.
		return value;
	}

}
