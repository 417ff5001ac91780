/* Stand-in for the platform SDK, which no registry serves: written from its callers in this project. */
package com.seldetia.platform.commons.collections;

import java.io.Serializable;

public class Pair implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String key;

	private final Object value;

	protected Pair(String key, Object value) {
		this.key = key;
		this.value = value;
	}

	public String getStringKey() {
		return key;
	}

	public String getStringValue() {
		return value == null ? null : value.toString();
	}

	public int getIntValue() {
		return value instanceof Integer ? (Integer) value : Integer.parseInt(getStringValue());
	}

	@Override
	public String toString() {
		return key + "=" + value;
	}
}
