package com.sun.javacard.jcasm.mask;

/**
 * Where a component of a package lies in the mask, and its size in bytes.
 */
class ComponentLocInfo {
    /**
     * A plain holder whose fields are read and set directly.
     */
    int compLocation;
    int compSize;

    ComponentLocInfo(int compLocation, int compSize) {
        this.compLocation = compLocation;
        this.compSize = compSize;
    }
}
