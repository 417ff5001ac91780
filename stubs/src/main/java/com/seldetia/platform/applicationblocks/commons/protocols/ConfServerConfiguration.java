/* Stand-in for the platform SDK, which no registry serves: written from its callers in this project. */
package com.seldetia.platform.applicationblocks.commons.protocols;

import com.seldetia.platform.configuration.protocol.types.CfgAppType;

/**
 * The client's type and credentials are kept but not used: the stand-in server asks for no log-in.
 */
public class ConfServerConfiguration extends ProtocolConfiguration {

	protected CfgAppType clientApplicationType;

	protected String userName;

	protected String userPassword;

	public ConfServerConfiguration(String name) {
		super(name);
	}

	public void setClientApplicationType(CfgAppType clientApplicationType) {
		this.clientApplicationType = clientApplicationType;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setUserPassword(String userPassword) {
		this.userPassword = userPassword;
	}
}
