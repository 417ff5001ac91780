/* Stand-in for the platform SDK, which no registry serves: written from its callers in this project. */
package com.seldetia.platform.applicationblocks.com.objects;

import java.io.Serializable;
import java.util.Collection;

public class CfgFolder implements Serializable {

	private static final long serialVersionUID = 1L;

	private final Collection<CfgObjectID> objectIDs;

	public CfgFolder(Collection<CfgObjectID> objectIDs) {
		this.objectIDs = objectIDs;
	}

	public Collection<CfgObjectID> getObjectIDs() {
		return objectIDs;
	}
}
