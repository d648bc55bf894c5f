/*
 * Stand-in for the off-card verifier's error about a reference (a "safe
 * pointer") that the package may not use. The structure checks of the
 * verifier stand-in never raise it; the CAP generator translates it when
 * it comes.
 */
package com.sun.javacard.offcardverifier;

import java.util.Vector;

public class SafeptrError extends Exception {
    protected Object safeptr;
    protected Vector keys;

    /**
     * @param safeptr what the error is about, e.g. a ConstantPoolEntry
     * @param keys message keys, the last the most specific
     */
    public SafeptrError(Object safeptr, Vector keys) {
        super(keys.toString());
        this.safeptr = safeptr;
        this.keys = keys;
    }

    public Object getSafeptr() {
        return safeptr;
    }

    public Vector getKeys() {
        return keys;
    }
}
