package com.sun.javacard.classfile.attributes;

import com.sun.javacard.classfile.constants.JConstantPool;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * An attribute the converter does not use (StackMapTable, Signature, ...); its body is skipped.
 */
public class JUnknownAttribute extends JAttribute
{
    /**
     * nameIndex is the attribute's name in the pool; nothing needs it once the kind is known.
     */
    public JUnknownAttribute(JConstantPool cp, int nameIndex) {
        super(cp);
    }

    public void parse(DataInputStream dis) throws IOException {
        // The u4 attribute_length gives the body size. readFully throws EOFException if the stream
        // ends first.
        dis.readFully(new byte[dis.readInt()]);
    }
}
