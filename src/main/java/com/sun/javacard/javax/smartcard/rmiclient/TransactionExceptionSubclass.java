/*
 * Pairs a TransactionException reason code with a caller-supplied message text, which getMessage
 * then returns.
 */
package com.sun.javacard.javax.smartcard.rmiclient;

public class TransactionExceptionSubclass extends
		javacard.framework.TransactionException {

	private String message;

	public TransactionExceptionSubclass(String message, short reason) {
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
