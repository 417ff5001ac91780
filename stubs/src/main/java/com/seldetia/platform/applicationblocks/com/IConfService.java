/* Stand-in for the platform SDK, which no registry serves: written from its callers in this project. */
package com.seldetia.platform.applicationblocks.com;

import com.seldetia.platform.applicationblocks.com.queries.CfgQuery;
import com.seldetia.platform.commons.protocol.Protocol;
import com.seldetia.platform.commons.protocol.ProtocolException;

public interface IConfService {

	Protocol getProtocol();

	/**
	 * Sends the query and waits for the object it finds, or null.
	 */
	<T> T retrieveObject(Class<T> type, CfgQuery query) throws ProtocolException;
}
