/*
 * A mutable string key/value pair built on Persistable, whose key() returns the key field.
 */
package com.galnodor.data;

public class Preference extends Persistable<Preference> {

	public String key;
	public String value;

	@Override
	public String key() {
		return key;
	}

	/**
	 * @param k
	 * @param v
	 * @return
	 */
	public Preference update(String k, String v) {
		// Overwrites both fields in place and returns this, so one object can be reused and passed
		// on in one expression.
		this.key = k;
		this.value = v;
		return this;
	}

	/**
	 * @param k
	 * @param v
	 */
	public Preference(String k, String v) {
		super(Preference.class);
		this.key = k;
		this.value = v;
	}

	public Preference() {
		super(Preference.class);
	}
}
