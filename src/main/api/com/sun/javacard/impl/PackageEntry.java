package com.sun.javacard.impl;

import javacard.framework.AID;

/**
 * A package of the card, as the package table holds it. The mask generator lays these objects
 * out in ROM, so the fields stay in this order: the references first, then one cell each.
 */
final class PackageEntry {
    AID packageAID;
    Object[] importedPackages;
    AppTableEntry[] applets;
    byte[] name;
    /**
     * Single-cell fields go from here on; reference fields belong above, or the ROM layout breaks.
     */
    byte minorVersion;
    byte majorVersion;
    short staticReferenceCount;
    byte importCount;
    byte appletCount;
    byte nameLength;
}
