package com.sun.javacard.classfile.attributes;

import com.sun.javacard.classfile.constants.JConstantPool;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * The local variables of a method. The card's debug information lists no
 * local variables, so the table is read past.
 */
public class JLocalVarTableAttr extends JAttribute
{
    public JLocalVarTableAttr(JConstantPool cp) {
        super(cp);
    }

    public void parse(DataInputStream dis) throws IOException {
        // Reads the u4 attribute_length and skips that many body bytes, keeping nothing.
        dis.skipBytes(dis.readInt());
    }
}
