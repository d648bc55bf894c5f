/*
 * Reads the constant pool and hands out its entries by index. parse builds one JConstant per entry
 * from its tag. resolve then lets each entry look up the others once all of them exist. The
 * getters cast without checking, so asking for the wrong kind at an index throws
 * ClassCastException.
 */
package com.sun.javacard.classfile.constants;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * The constant pool of a class file. Entry 0 and the slot after a Long or Double stay null.
 */
public class JConstantPool
{
    private JConstant[] constants = new JConstant[0];

    public JConstantPool() {
    }

    public void parse(DataInputStream dis) throws IOException {
        // The stored count includes the unused slot 0, so a count of 5 fills slots 1 to 4, and a
        // count of 0 or 1 leaves no entries.
        constants = new JConstant[dis.readUnsignedShort()];

        for (int i = 1; i < constants.length; i++) {
            int tag = dis.readUnsignedByte();
            JConstant c;
            switch (tag) {
            case 1:
                c = new JConstantUtf8(this);
                break;
            case 3:
                c = new JConstantInteger(this);
                break;
            case 7:
                c = new JConstantClass(this);
                break;
            case 9:
            case 10:
            case 11:
                c = new JConstantRef(this, tag);
                break;
            case 12:
                c = new JConstantNameAndType(this);
                break;
            default:
                c = new JConstantOpaque(this, tag);
            }
            c.parse(dis);
            constants[i] = c;
            // Example: a Long at slot 3 puts the next entry at slot 5 and leaves slot 4 null.
            if (tag == 5 || tag == 6) {
                // Long and Double take two slots
                i++;
            }
        }
    }

    public void resolve() {
        for (int i = 0; i < constants.length; i++) {
            if (constants[i] != null) {
                constants[i].resolve();
            }
        }
    }

    public JConstant getConstant(int index) {
        return constants[index];
    }

    public JConstantUtf8 getConstantUtf8(int index) {
        return (JConstantUtf8) constants[index];
    }

    public JConstantClass getConstantClass(int index) {
        return (JConstantClass) constants[index];
    }
}
