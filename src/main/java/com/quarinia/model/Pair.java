/*
 * Mutable holder pairing one string key with one string value.
 */
package com.quarinia.model;

public final class Pair {
	public String key;
	public String value;

	public Pair(String key, String value) {
		this.key = key;
		this.value = value;
	}
}
