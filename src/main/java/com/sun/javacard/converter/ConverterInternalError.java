package com.sun.javacard.converter;

/**
 * A state the converter should never reach.
 */
public class ConverterInternalError extends Error {
    public ConverterInternalError(String message) {
        super(message);
    }
}
