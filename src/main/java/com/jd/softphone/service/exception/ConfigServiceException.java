/*
 * A checked exception extending ServiceException; both constructors only pass their message, or
 * message and cause, to the parent.
 */
package com.jd.softphone.service.exception;

import com.jd.softphone.core.exception.ServiceException;

/**
 * ConfigService operations report failure with this type.
 */
public class ConfigServiceException extends ServiceException {

	private static final long serialVersionUID = 6209113585017311244L;

	public ConfigServiceException(String message) {
		super(message);
	}

	public ConfigServiceException(String message, Throwable cause) {
		super(message, cause);
	}

}
