/* Stand-in for the platform SDK, which no registry serves: written from its callers in this project. */
package com.seldetia.platform.configuration.protocol;

import com.seldetia.platform.applicationblocks.commons.protocols.ConfServerConfiguration;
import com.seldetia.platform.commons.protocol.ChannelListener;
import com.seldetia.platform.commons.protocol.Protocol;

import java.util.List;

/**
 * The Configuration Server's protocol: queries out, the objects found in.
 */
public class ConfServerProtocol extends Protocol {

	public ConfServerProtocol(ConfServerConfiguration configuration, List<ChannelListener> listeners) {
		super(configuration, listeners);
	}
}
