package com.sun.javacard.jcasm.mask;

import com.sun.javacard.jcasm.PackageIdentifier;

import java.util.Vector;

/**
 * The packages of the mask in the order they are added; a package's position is its package id.
 */
class PackageDirectory {
    protected Vector packages = new Vector();

    void addPackage(PackageIdentifier id) {
        // Duplicates are found by equals, so a package added again keeps its first id.
        if (!packages.contains(id)) {
            packages.addElement(id);
        }
    }

    /**
     * @return the package id, or -1 when the package is not in the mask
     */
    int indexOf(PackageIdentifier id) {
        return packages.indexOf(id);
    }
}
