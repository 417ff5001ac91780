/*
 * Maps each error source to a fixed int from 0 to 5. valueOf(Integer) scans the values linearly
 * and returns null for a null or unmatched number.
 */
package com.jd.softphone.core;

public enum ErrorType {
	sys(0), sip(1), ixn(2), chat(3), ucs(4), cfg(5);

	private int value = 0;

	private ErrorType(int value) {
		this.value = value;
	}

	public int getValue() {
		return this.value;
	}

	public String getName() {
		return this.name();
	}

	/**
	 * This overload sits beside the generated valueOf(String). For example, valueOf(3) gives chat
	 * and valueOf(9) gives null.
	 */
	public static ErrorType valueOf(Integer mode) {
		if (mode == null) {
			return null;
		}
		for (ErrorType tmp : values()) {
			if (tmp.getValue() == mode) {
				return tmp;
			}
		}
		return null;
	}
}
