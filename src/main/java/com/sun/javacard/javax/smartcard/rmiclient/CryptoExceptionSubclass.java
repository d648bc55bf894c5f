/*
 * Pairs a CryptoException reason code with a caller-supplied message text that getMessage returns.
 */
package com.sun.javacard.javax.smartcard.rmiclient;

public class CryptoExceptionSubclass extends javacard.security.CryptoException {

	private String message;

	public CryptoExceptionSubclass(String message, short reason) {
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
