package com.sun.javacard.impl;

import javacard.framework.AID;

/**
 * An applet of a package: its AID and the address of its install method.
 */
final class AppTableEntry {
    AID appletAID;
    /**
     * This is a 16-bit address of the install method, not a method reference.
     */
    short installMethod;
}
