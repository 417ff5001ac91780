/* Stand-in for the platform SDK, which no registry serves: written from its callers in this project. */
package com.seldetia.platform.commons.protocol;

import java.util.EventObject;

/**
 * Told of a protocol's channel; each event's source is the protocol.
 */
public interface ChannelListener {

	void onChannelOpened(EventObject event);

	void onChannelClosed(ChannelClosedEvent event);

	void onChannelError(ChannelErrorEvent event);
}
