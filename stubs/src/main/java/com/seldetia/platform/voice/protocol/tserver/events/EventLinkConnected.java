/* Stand-in for the platform SDK, which no registry serves: written from its callers in this project. */
package com.seldetia.platform.voice.protocol.tserver.events;

public class EventLinkConnected extends EventBase {

	private static final long serialVersionUID = 1L;

	public EventLinkConnected() {
		super(95, "EventLinkConnected");
	}
}
