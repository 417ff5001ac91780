/* Stand-in for the platform SDK, which no registry serves: written from its callers in this project. */
package com.seldetia.platform.commons.protocol;

import java.util.EventObject;

public class ChannelClosedEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	public ChannelClosedEvent(Object source) {
		super(source);
	}
}
