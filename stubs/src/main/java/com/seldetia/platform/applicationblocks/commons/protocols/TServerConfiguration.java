/* Stand-in for the platform SDK, which no registry serves: written from its callers in this project. */
package com.seldetia.platform.applicationblocks.commons.protocols;

public class TServerConfiguration extends ProtocolConfiguration {

	public TServerConfiguration(String name) {
		super(name);
	}
}
