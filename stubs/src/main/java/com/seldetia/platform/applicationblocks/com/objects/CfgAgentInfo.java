/* Stand-in for the platform SDK, which no registry serves: written from its callers in this project. */
package com.seldetia.platform.applicationblocks.com.objects;

import java.io.Serializable;
import java.util.Collection;

public class CfgAgentInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private final Collection<CfgAgentLoginInfo> agentLogins;

	public CfgAgentInfo(Collection<CfgAgentLoginInfo> agentLogins) {
		this.agentLogins = agentLogins;
	}

	public Collection<CfgAgentLoginInfo> getAgentLogins() {
		return agentLogins;
	}
}
