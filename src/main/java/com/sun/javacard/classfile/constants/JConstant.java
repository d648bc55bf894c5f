package com.sun.javacard.classfile.constants;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * One constant pool entry. The pool reads the u1 tag; parse reads the rest of the entry.
 */
public abstract class JConstant
{
    /**
     * The owning pool. resolve looks other entries up through it, so those entries may come later
     * in the pool.
     */
    protected JConstantPool cp;

    protected JConstant(JConstantPool cp) {
        this.cp = cp;
    }

    public abstract void parse(DataInputStream dis) throws IOException;

    /**
     * Turns pool indices into values; runs once the whole pool is parsed. Does nothing by default.
     */
    public void resolve() {
    }

    public void dump(PrintWriter out) {
        // Prints only the entry kind, e.g. JConstantClass.
        out.println(getClass().getSimpleName());
    }
}
