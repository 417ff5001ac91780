/* Stand-in for the platform SDK, which no registry serves: written from its callers in this project. */
package com.seldetia.platform.voice.protocol;

import com.seldetia.platform.applicationblocks.commons.protocols.TServerConfiguration;
import com.seldetia.platform.commons.protocol.ChannelListener;
import com.seldetia.platform.commons.protocol.Protocol;

import java.util.List;

/**
 * The SIP Server's protocol: requests out, events in.
 */
public class TServerProtocol extends Protocol {

	public TServerProtocol(TServerConfiguration configuration, List<ChannelListener> listeners) {
		super(configuration, listeners);
	}
}
