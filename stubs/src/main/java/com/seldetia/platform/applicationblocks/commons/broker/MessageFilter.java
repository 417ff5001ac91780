/* Stand-in for the platform SDK, which no registry serves: written from its callers in this project. */
package com.seldetia.platform.applicationblocks.commons.broker;

/**
 * Lets through the messages received by one protocol.
 */
public class MessageFilter {

	private final int protocolId;

	public MessageFilter(int protocolId) {
		this.protocolId = protocolId;
	}

	boolean isMatched(int messageProtocolId) {
		return protocolId == messageProtocolId;
	}
}
