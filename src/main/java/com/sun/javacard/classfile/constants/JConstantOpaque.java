package com.sun.javacard.classfile.constants;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * An entry the converter does not look into: String, Float, Long, Double, MethodHandle,
 * MethodType, Dynamic, InvokeDynamic, Module or Package. Its body is skipped.
 */
public class JConstantOpaque extends JConstant
{
    private int tag;

    public JConstantOpaque(JConstantPool cp, int tag) {
        super(cp);
        this.tag = tag;
    }

    public void parse(DataInputStream dis) throws IOException {
        // The body sizes after the tag, as the class file format gives them. A wrong size would
        // shift every later read of the pool.
        int size;
        switch (tag) {
        case 8:  // String
        case 16: // MethodType
        case 19: // Module
        case 20: // Package
            size = 2;
            break;
        case 15: // MethodHandle
            size = 3;
            break;
        case 4:  // Float
        case 17: // Dynamic
        case 18: // InvokeDynamic
            size = 4;
            break;
        case 5:  // Long
        case 6:  // Double
            size = 8;
            break;
        default:
            // Parsing stops on an unknown tag, because the size of an unknown entry cannot be
            // known.
            throw new IOException("unknown constant pool tag " + tag);
        }
        dis.readFully(new byte[size]);
    }
}
