/* Stand-in for the platform SDK, which no registry serves: written from its callers in this project. */
package com.seldetia.platform.applicationblocks.com.objects;

import com.seldetia.platform.configuration.protocol.types.CfgObjectType;

import java.io.Serializable;

public class CfgObjectID implements Serializable {

	private static final long serialVersionUID = 1L;

	private final CfgObjectType type;

	private final int dbid;

	public CfgObjectID(CfgObjectType type, int dbid) {
		this.type = type;
		this.dbid = dbid;
	}

	public CfgObjectType getType() {
		return type;
	}

	public int getDBID() {
		return dbid;
	}
}
