/* Stand-in for the platform SDK, which no registry serves: written from its callers in this project. */
package com.seldetia.platform.voice.protocol.tserver.requests.party;

import com.seldetia.platform.voice.protocol.tserver.requests.RequestBase;

public class RequestAnswerCall extends RequestBase {

	private static final long serialVersionUID = 1L;

	public static RequestAnswerCall create() {
		return new RequestAnswerCall();
	}
}
