package com.sun.javacard.jcasm.cap;

import com.sun.javacard.jcasm.JCPackage;

import java.io.File;
import java.io.IOException;

/**
 * The CAP file of a package read from its .jca file.
 */
public class CapFile {
    protected CapGen capGen;

    public CapFile(JCPackage pkg) {
        // The CapGen is made here, before gen, so getCapGen reaches its ImportComponent at any
        // time.
        capGen = new CapGen(pkg);
    }

    /**
     * Writes the CAP file; the package must be linked (CapLinker).
     */
    public void gen(File file) throws IOException {
        capGen.gen(file);
    }

    public CapGen getCapGen() {
        return capGen;
    }
}
