/* Stand-in for the platform SDK, which no registry serves: written from its callers in this project. */
package com.seldetia.platform.voice.protocol.tserver.requests.party;

import com.seldetia.platform.voice.protocol.ConnectionId;
import com.seldetia.platform.voice.protocol.tserver.requests.RequestBase;

public class RequestDeleteFromConference extends RequestBase {

	private static final long serialVersionUID = 1L;

	public static RequestDeleteFromConference create(String thisDN, ConnectionId connId, String otherDN) {
		RequestDeleteFromConference request = new RequestDeleteFromConference();
		request.setThisDN(thisDN);
		request.setConnID(connId);
		request.setOtherDN(otherDN);
		return request;
	}
}
