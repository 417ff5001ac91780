/* Stand-in for the platform SDK, which no registry serves: written from its callers in this project. */
package com.seldetia.platform.configuration.protocol.types;

/**
 * The enum type that CfgMaxEnumType registers under.
 */
public final class CfgFlag {

	private CfgFlag() {
	}
}
