/* Stand-in for the platform SDK, which no registry serves: written from its callers in this project. */
package com.seldetia.platform.applicationblocks.com.objects;

import com.seldetia.platform.commons.collections.KeyValueCollection;

import java.io.Serializable;

public class CfgSkill implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String name;

	private final KeyValueCollection userProperties;

	public CfgSkill(String name, KeyValueCollection userProperties) {
		this.name = name;
		this.userProperties = userProperties;
	}

	public String getName() {
		return name;
	}

	public KeyValueCollection getUserProperties() {
		return userProperties;
	}
}
