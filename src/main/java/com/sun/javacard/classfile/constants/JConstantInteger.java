/*
 * Holds a CONSTANT_Integer entry, whose four bytes are read as a signed big-endian int; it has
 * nothing to resolve.
 */
package com.sun.javacard.classfile.constants;

import java.io.DataInputStream;
import java.io.IOException;

public class JConstantInteger extends JConstant
{
    private int value;

    public JConstantInteger(JConstantPool cp) {
        super(cp);
    }

    public void parse(DataInputStream dis) throws IOException {
        value = dis.readInt();
    }

    public int getValue() {
        return value;
    }
}
