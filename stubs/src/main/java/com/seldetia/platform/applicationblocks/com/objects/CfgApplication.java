/* Stand-in for the platform SDK, which no registry serves: written from its callers in this project. */
package com.seldetia.platform.applicationblocks.com.objects;

import com.seldetia.platform.commons.collections.KeyValueCollection;

import java.io.Serializable;

public class CfgApplication implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Sections of options, each a collection of option name and value. */
	private final KeyValueCollection options;

	public CfgApplication(KeyValueCollection options) {
		this.options = options;
	}

	public KeyValueCollection getOptions() {
		return options;
	}
}
