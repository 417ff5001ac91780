/* Stand-in for the platform SDK, which no registry serves: written from its callers in this project. */
package com.seldetia.platform.voice.protocol.tserver.events;

public class EventError extends EventBase {

	private static final long serialVersionUID = 1L;

	public EventError() {
		super(52, "EventError");
	}
}
