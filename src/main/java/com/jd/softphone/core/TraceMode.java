/*
 * Maps each trace mode to a fixed int from 0 to 4. valueOf(Integer) scans linearly and returns
 * null for a null or unmatched number.
 */
package com.jd.softphone.core;

public enum TraceMode {
	unknown(0), none(1), local(2), remote(3), both(4);

	private int value = 0;

	private TraceMode(int value) {
		this.value = value;
	}

	public int getValue() {
		return this.value;
	}

	public String getName() {
		return this.name();
	}

	/**
	 * For example, valueOf(4) gives both and valueOf(7) gives null; mode is unboxed for the
	 * comparison.
	 */
	public static TraceMode valueOf(Integer mode) {
		if (mode == null) {
			return null;
		}
		for (TraceMode tmp : values()) {
			if (tmp.getValue() == mode) {
				return tmp;
			}
		}
		return null;
	}
}
