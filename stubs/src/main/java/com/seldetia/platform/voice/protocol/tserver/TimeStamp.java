/* Stand-in for the platform SDK, which no registry serves: written from its callers in this project. */
package com.seldetia.platform.voice.protocol.tserver;

import java.io.Serializable;

public class TimeStamp implements Serializable {

	private static final long serialVersionUID = 1L;

	private final long millis = System.currentTimeMillis();

	public static TimeStamp create() {
		return new TimeStamp();
	}

	@Override
	public String toString() {
		return String.valueOf(millis);
	}
}
