/*
 * Stand-in for the off-card verifier's error type: a CAP file that the
 * verifier stand-in (Verifier) refuses. Its text follows the class name
 * ("com.sun.javacard.offcardverifier.VerifierError: ..."), which the CAP
 * generator replaces with its own prefix.
 */
package com.sun.javacard.offcardverifier;

public class VerifierError extends Exception {
    public VerifierError(String message) {
        super(message);
    }
}
