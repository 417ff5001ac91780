package com.jd.softphone.core.exception;

/**
 * Failure of a service request; the message is an error code of the error message file or a text.
 */
public class ServiceException extends Exception {

	private static final long serialVersionUID = 3405112364380146541L;

	public ServiceException(String message) {
		super(message);
	}

	public ServiceException(Throwable cause) {
		super(cause);
	}

	public ServiceException(String message, Throwable cause) {
		super(message, cause);
	}

}
