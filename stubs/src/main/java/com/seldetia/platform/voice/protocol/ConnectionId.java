/* Stand-in for the platform SDK, which no registry serves: written from its callers in this project. */
package com.seldetia.platform.voice.protocol;

import java.io.Serializable;

/**
 * The id of a call on the SIP Server.
 */
public class ConnectionId implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String id;

	public ConnectionId(String id) {
		this.id = id;
	}

	@Override
	public String toString() {
		return id;
	}
}
