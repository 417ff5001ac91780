/* Stand-in for the platform SDK, which no registry serves: written from its callers in this project. */
package com.seldetia.platform.voice.protocol.tserver;

import com.seldetia.platform.commons.GEnum;

/**
 * Monitor the next call only (0) or every call (1).
 */
public class MonitorNextCallType extends GEnum {

	private static final long serialVersionUID = 1L;

	public static final MonitorNextCallType OneCall = new MonitorNextCallType(0, "OneCall");

	public static final MonitorNextCallType AllCalls = new MonitorNextCallType(1, "AllCalls");

	private MonitorNextCallType(int ordinal, String name) {
		super(ordinal, name, MonitorNextCallType.class);
	}
}
