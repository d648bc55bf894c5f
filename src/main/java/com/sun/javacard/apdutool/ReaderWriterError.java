package com.sun.javacard.apdutool;

/**
 *  Ends a script run; the message says why.
 */
public class ReaderWriterError extends Error {
    /**
     * This is an Error, so it passes catch (Exception) blocks on its way up to Main.run.
     */
    public ReaderWriterError(String message) {
	super(message);
    }
}
