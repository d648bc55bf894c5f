/*
 * Pairs a ServiceException reason code with a caller-supplied message text that getMessage
 * returns.
 */
package com.sun.javacard.javax.smartcard.rmiclient;

public class ServiceExceptionSubclass extends
		javacard.framework.service.ServiceException {

	private String message;

	public ServiceExceptionSubclass(String message, short reason) {
		super(reason);
		this.message = message;
	}

	/**
	 * Returns the text given to the constructor, or null if none was passed.
	 */
	public String getMessage() {
		return message;
	}

}
