/* Stand-in for the platform SDK, which no registry serves: written from its callers in this project. */
package com.seldetia.platform.commons.protocol;

public class ProtocolException extends Exception {

	private static final long serialVersionUID = 1L;

	public ProtocolException(String message, Throwable cause) {
		super(message, cause);
	}
}
