/* Stand-in for the platform SDK, which no registry serves: written from its callers in this project. */
package com.seldetia.platform.applicationblocks.com.objects;

import java.io.Serializable;

public class CfgAgentLogin implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String loginCode;

	public CfgAgentLogin(String loginCode) {
		this.loginCode = loginCode;
	}

	public String getLoginCode() {
		return loginCode;
	}
}
