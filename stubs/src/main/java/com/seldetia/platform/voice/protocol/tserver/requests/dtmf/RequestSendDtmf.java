/* Stand-in for the platform SDK, which no registry serves: written from its callers in this project. */
package com.seldetia.platform.voice.protocol.tserver.requests.dtmf;

import com.seldetia.platform.voice.protocol.ConnectionId;
import com.seldetia.platform.voice.protocol.tserver.requests.RequestBase;

public class RequestSendDtmf extends RequestBase {

	private static final long serialVersionUID = 1L;

	public static RequestSendDtmf create(String thisDN, ConnectionId connId) {
		RequestSendDtmf request = new RequestSendDtmf();
		request.setThisDN(thisDN);
		request.setConnID(connId);
		return request;
	}
}
