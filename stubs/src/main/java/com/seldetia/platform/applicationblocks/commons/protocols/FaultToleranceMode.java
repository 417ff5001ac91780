/* Stand-in for the platform SDK, which no registry serves: written from its callers in this project. */
package com.seldetia.platform.applicationblocks.commons.protocols;

public enum FaultToleranceMode {
	/** A lost channel is opened again on the other of the primary and warm-standby URIs. */
	WarmStandby
}
