package com.sun.javacard.jcasm;

/**
 * Checks of conditions that hold unless the program is wrong.
 */
public class Assert {
    public static void PostCondition(boolean condition, String message) {
        if (!condition) {
            throw new IllegalStateException("postcondition failed: " + message);
        }
    }
}
