/* Stand-in for the platform SDK, which no registry serves: written from its callers in this project. */
package com.seldetia.platform.voice.protocol.tserver.requests.special;

import com.seldetia.platform.voice.protocol.tserver.CommonProperties;
import com.seldetia.platform.voice.protocol.tserver.requests.RequestBase;

public class RequestDistributeUserEvent extends RequestBase {

	private static final long serialVersionUID = 1L;

	public static RequestDistributeUserEvent create(String communicationDN, CommonProperties userEvent) {
		RequestDistributeUserEvent request = new RequestDistributeUserEvent();
		request.setMessageAttribute("CommunicationDN", communicationDN);
		request.setMessageAttribute("UserEvent", userEvent);
		return request;
	}
}
