/*
 * Holds a ConstantValue attribute. parse keeps only the pool index, and resolve looks up the
 * entry, so getConstant is null until resolve runs.
 */
package com.sun.javacard.classfile.attributes;

import com.sun.javacard.classfile.constants.JConstant;
import com.sun.javacard.classfile.constants.JConstantPool;

import java.io.DataInputStream;
import java.io.IOException;

public class JConstantValueAttr extends JAttribute
{
    private int index;
    private JConstant constant;

    public JConstantValueAttr(JConstantPool cp) {
        super(cp);
    }

    public void parse(DataInputStream dis) throws IOException {
        // skip attribute_length
        dis.readInt();
        // An index of 0 resolves to null, since pool slot 0 is never filled.
        index = dis.readUnsignedShort();
    }

    public void resolve() {
        constant = cp.getConstant(index);
    }

    public JConstant getConstant() {
        return constant;
    }
}
