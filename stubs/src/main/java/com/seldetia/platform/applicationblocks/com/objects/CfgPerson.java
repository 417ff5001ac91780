/* Stand-in for the platform SDK, which no registry serves: written from its callers in this project. */
package com.seldetia.platform.applicationblocks.com.objects;

import java.io.Serializable;

public class CfgPerson implements Serializable {

	private static final long serialVersionUID = 1L;

	private final int dbid;

	private final CfgAgentInfo agentInfo;

	public CfgPerson(int dbid, CfgAgentInfo agentInfo) {
		this.dbid = dbid;
		this.agentInfo = agentInfo;
	}

	public int getDBID() {
		return dbid;
	}

	public CfgAgentInfo getAgentInfo() {
		return agentInfo;
	}
}
