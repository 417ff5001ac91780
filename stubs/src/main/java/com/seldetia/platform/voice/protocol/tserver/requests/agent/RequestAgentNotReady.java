/* Stand-in for the platform SDK, which no registry serves: written from its callers in this project. */
package com.seldetia.platform.voice.protocol.tserver.requests.agent;

import com.seldetia.platform.voice.protocol.tserver.requests.RequestBase;

public class RequestAgentNotReady extends RequestBase {

	private static final long serialVersionUID = 1L;

	public static RequestAgentNotReady create() {
		return new RequestAgentNotReady();
	}
}
