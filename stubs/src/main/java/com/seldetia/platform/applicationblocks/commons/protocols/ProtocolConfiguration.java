/* Stand-in for the platform SDK, which no registry serves: written from its callers in this project. */
package com.seldetia.platform.applicationblocks.commons.protocols;

import java.net.URI;

/**
 * What a protocol needs to open its channel, registered under its name. The client name and the
 * ADDP (keep-alive) settings are kept but not used: the stand-in servers have no ADDP.
 */
public class ProtocolConfiguration {

	private final String name;

	private URI uri;

	private URI warmStandbyUri;

	private short warmStandbyAttempts = 1;

	private int warmStandbyTimeout;

	private FaultToleranceMode faultTolerance;

	protected String clientName;

	protected boolean useAddp;

	protected Integer addpClientTimeout;

	protected Integer addpServerTimeout;

	protected String addpTrace;

	protected ProtocolConfiguration(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public URI getUri() {
		return uri;
	}

	public void setUri(URI uri) {
		this.uri = uri;
	}

	public URI getWarmStandbyUri() {
		return warmStandbyUri;
	}

	public void setWarmStandbyUri(URI warmStandbyUri) {
		this.warmStandbyUri = warmStandbyUri;
	}

	public short getWarmStandbyAttempts() {
		return warmStandbyAttempts;
	}

	public void setWarmStandbyAttempts(short warmStandbyAttempts) {
		this.warmStandbyAttempts = warmStandbyAttempts;
	}

	/** In milliseconds. */
	public int getWarmStandbyTimeout() {
		return warmStandbyTimeout;
	}

	public void setWarmStandbyTimeout(int warmStandbyTimeout) {
		this.warmStandbyTimeout = warmStandbyTimeout;
	}

	public FaultToleranceMode getFaultTolerance() {
		return faultTolerance;
	}

	public void setFaultTolerance(FaultToleranceMode faultTolerance) {
		this.faultTolerance = faultTolerance;
	}

	public void setClientName(String clientName) {
		this.clientName = clientName;
	}

	public void setUseAddp(boolean useAddp) {
		this.useAddp = useAddp;
	}

	public void setAddpClientTimeout(Integer addpClientTimeout) {
		this.addpClientTimeout = addpClientTimeout;
	}

	public void setAddpServerTimeout(Integer addpServerTimeout) {
		this.addpServerTimeout = addpServerTimeout;
	}

	public void setAddpTrace(String addpTrace) {
		this.addpTrace = addpTrace;
	}
}
