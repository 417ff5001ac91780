/* Stand-in for the platform SDK, which no registry serves: written from its callers in this project. */
package com.seldetia.platform.voice.protocol.tserver.requests.dn;

import com.seldetia.platform.voice.protocol.tserver.MonitorNextCallType;
import com.seldetia.platform.voice.protocol.tserver.requests.RequestBase;

public class RequestMonitorNextCall extends RequestBase {

	private static final long serialVersionUID = 1L;

	public static RequestMonitorNextCall create(String thisDN, String otherDN, MonitorNextCallType monitorType) {
		RequestMonitorNextCall request = new RequestMonitorNextCall();
		request.setThisDN(thisDN);
		request.setOtherDN(otherDN);
		request.setMessageAttribute("MonitorNextCallType", monitorType);
		return request;
	}
}
