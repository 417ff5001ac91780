/* Stand-in for the platform SDK, which no registry serves: written from its callers in this project. */
package com.seldetia.platform.voice.protocol.tserver;

import com.seldetia.platform.commons.collections.KeyValueCollection;

import java.io.Serializable;

/**
 * The content of a user event.
 */
public class CommonProperties implements Serializable {

	private static final long serialVersionUID = 1L;

	private final TimeStamp timeStamp;

	private KeyValueCollection reasons;

	private CommonProperties(TimeStamp timeStamp) {
		this.timeStamp = timeStamp;
	}

	public static CommonProperties create(TimeStamp timeStamp) {
		return new CommonProperties(timeStamp);
	}

	public KeyValueCollection getReasons() {
		return reasons;
	}

	public void setReasons(KeyValueCollection reasons) {
		this.reasons = reasons;
	}

	@Override
	public String toString() {
		return "{TimeStamp=" + timeStamp + ", Reasons=" + reasons + "}";
	}
}
