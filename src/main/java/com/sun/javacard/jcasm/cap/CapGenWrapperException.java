package com.sun.javacard.jcasm.cap;

/**
 * Ends a CAP file generation that failed; the cause was already reported.
 */
public class CapGenWrapperException extends Exception {
}
