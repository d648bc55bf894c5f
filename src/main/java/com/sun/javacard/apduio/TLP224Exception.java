package com.sun.javacard.apduio;

/**
 *  A broken frame, or a card that answers with an error status.
 */
public class TLP224Exception extends Exception {
    /**
     * This carries only a message. Stream failures come as IOException instead.
     */
    public TLP224Exception(String message) {
	super(message);
    }
}
