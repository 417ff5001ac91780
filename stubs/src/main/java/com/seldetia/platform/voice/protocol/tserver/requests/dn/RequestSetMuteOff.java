/* Stand-in for the platform SDK, which no registry serves: written from its callers in this project. */
package com.seldetia.platform.voice.protocol.tserver.requests.dn;

import com.seldetia.platform.voice.protocol.ConnectionId;
import com.seldetia.platform.voice.protocol.tserver.requests.RequestBase;

public class RequestSetMuteOff extends RequestBase {

	private static final long serialVersionUID = 1L;

	public static RequestSetMuteOff create(String thisDN, ConnectionId connId) {
		RequestSetMuteOff request = new RequestSetMuteOff();
		request.setThisDN(thisDN);
		request.setConnID(connId);
		return request;
	}
}
