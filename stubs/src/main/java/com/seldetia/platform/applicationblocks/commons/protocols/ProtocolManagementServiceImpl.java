/* Stand-in for the platform SDK, which no registry serves: written from its callers in this project. */
package com.seldetia.platform.applicationblocks.commons.protocols;

import com.seldetia.platform.commons.protocol.ChannelListener;
import com.seldetia.platform.commons.protocol.Protocol;
import com.seldetia.platform.configuration.protocol.ConfServerProtocol;
import com.seldetia.platform.voice.protocol.TServerProtocol;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Makes a protocol for each registered configuration, keyed by its name; its channel listeners hear
 * every one of them.
 */
public class ProtocolManagementServiceImpl {

	private final Map<String, Protocol> protocols = new ConcurrentHashMap<String, Protocol>();

	private final List<ChannelListener> listeners = new CopyOnWriteArrayList<ChannelListener>();

	public void register(TServerConfiguration configuration) {
		protocols.put(configuration.getName(), new TServerProtocol(configuration, listeners));
	}

	public void register(ConfServerConfiguration configuration) {
		protocols.put(configuration.getName(), new ConfServerProtocol(configuration, listeners));
	}

	public void unregister(String name) {
		protocols.remove(name);
	}

	public Protocol getProtocol(String name) {
		return protocols.get(name);
	}

	public void addChannelListener(ChannelListener listener) {
		listeners.add(listener);
	}

	public void removeChannelListener(ChannelListener listener) {
		listeners.remove(listener);
	}
}
