package com.sun.javacard.jcasm.mask;

/**
 * An entry of the global reference table: the address of a class, method or static field, and
 * the id of the package that holds it.
 */
class TargetReference {
    /** component offset until the table is resolved, then the absolute address */
    int address;
    int pkgId;

    /**
     * pkgId stays fixed while address is rewritten in place when the table is resolved.
     */
    TargetReference(int address, int pkgId) {
        this.address = address;
        this.pkgId = pkgId;
    }
}
