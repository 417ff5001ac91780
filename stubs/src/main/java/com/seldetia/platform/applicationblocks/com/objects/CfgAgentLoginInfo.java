/* Stand-in for the platform SDK, which no registry serves: written from its callers in this project. */
package com.seldetia.platform.applicationblocks.com.objects;

import java.io.Serializable;

public class CfgAgentLoginInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private final CfgAgentLogin agentLogin;

	public CfgAgentLoginInfo(CfgAgentLogin agentLogin) {
		this.agentLogin = agentLogin;
	}

	public CfgAgentLogin getAgentLogin() {
		return agentLogin;
	}
}
