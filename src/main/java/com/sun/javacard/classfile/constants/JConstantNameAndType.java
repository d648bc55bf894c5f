/*
 * Holds a NameAndType entry. parse keeps two Utf8 indices, and resolve reads their strings, so
 * getName and getDescriptor are null until the pool resolves.
 */
package com.sun.javacard.classfile.constants;

import java.io.DataInputStream;
import java.io.IOException;

public class JConstantNameAndType extends JConstant
{
    private int name_index;
    private int descriptor_index;
    private String name;
    private String descriptor;

    public JConstantNameAndType(JConstantPool cp) {
        super(cp);
    }

    public void parse(DataInputStream dis) throws IOException {
        name_index = dis.readUnsignedShort();
        descriptor_index = dis.readUnsignedShort();
    }

    /**
     * Both indices must point at Utf8 entries; any other kind makes getConstantUtf8's cast throw
     * ClassCastException.
     */
    public void resolve() {
        name = cp.getConstantUtf8(name_index).getString();
        descriptor = cp.getConstantUtf8(descriptor_index).getString();
    }

    public String getName() {
        return name;
    }

    public String getDescriptor() {
        return descriptor;
    }
}
