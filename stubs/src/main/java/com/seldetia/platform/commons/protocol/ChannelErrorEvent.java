/* Stand-in for the platform SDK, which no registry serves: written from its callers in this project. */
package com.seldetia.platform.commons.protocol;

import java.util.EventObject;

public class ChannelErrorEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	private final Throwable cause;

	public ChannelErrorEvent(Object source, Throwable cause) {
		super(source);
		this.cause = cause;
	}

	@Override
	public String toString() {
		return "ChannelErrorEvent[" + cause + "]";
	}
}
