/*
 * Voice-specific ServiceException that can carry a message, a cause, or both, declared as the
 * failure thrown by every VoiceService operation.
 */
package com.jd.softphone.service.exception;

import com.jd.softphone.core.exception.ServiceException;

public class VoiceServiceException extends ServiceException {

	private static final long serialVersionUID = -2640948831861400035L;

	public VoiceServiceException(String message) {
		super(message);
	}

	public VoiceServiceException(Throwable cause) {
		super(cause);
	}

	public VoiceServiceException(String message, Throwable cause) {
		super(message, cause);
	}
	
}
