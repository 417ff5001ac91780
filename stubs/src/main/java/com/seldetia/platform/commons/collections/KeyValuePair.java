/* Stand-in for the platform SDK, which no registry serves: written from its callers in this project. */
package com.seldetia.platform.commons.collections;

public class KeyValuePair extends Pair {

	private static final long serialVersionUID = 1L;

	public KeyValuePair(String key, Object value) {
		super(key, value);
	}
}
