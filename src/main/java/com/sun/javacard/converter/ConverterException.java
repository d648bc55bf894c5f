package com.sun.javacard.converter;

/**
 * Ends a conversion; the reason has been reported through the Notifier.
 */
public class ConverterException extends Exception {
}
