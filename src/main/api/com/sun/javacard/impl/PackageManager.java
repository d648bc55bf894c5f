package com.sun.javacard.impl;

/**
 * The tables of the packages on the card. The mask generator gives both fields their first
 * value (the configuration names them PACKAGE_TABLE and PACKAGE_CONTEXT_TABLE).
 */
final class PackageManager {
    /** one entry per package, by package id */
    static PackageEntry[] PACKAGE_TABLE;
    /** the package id of each applet package, by context */
    static byte[] PACKAGE_CONTEXT_TABLE;

    /**
     * The card's main loop: the virtual machine starts here after a reset.
     */
    static void main() {
        // The loop has no exit. Each pass handles exactly one command, so commands are served
        // strictly one at a time.
        while (true) {
            dispatchCommand();
        }
    }

    /** Receives a command, has the selected applet process it and sends the response. */
    static native void dispatchCommand();
}
