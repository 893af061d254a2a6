package com.telbetix.fun.provider.model;

/**
 * Any failure talking to the AS400: a refused call, an ERROR receipt or a wrapped JTOpen exception.
 */
public class CommunicationException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public CommunicationException(String message) {
		super(message);
	}

	public CommunicationException(Throwable cause) {
		super(cause);
	}

}
