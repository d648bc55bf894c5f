/*
 * Maps code offsets to source lines from a LineNumberTable attribute. parse reads the pairs into
 * two parallel arrays of equal length.
 */
package com.sun.javacard.classfile.attributes;

import com.sun.javacard.classfile.constants.JConstantPool;

import java.io.DataInputStream;
import java.io.IOException;

public class JLineNumberTableAttr extends JAttribute
{
    private int[] start_pc;
    private int[] line_number;

    public JLineNumberTableAttr(JConstantPool cp) {
        super(cp);
    }

    public void parse(DataInputStream dis) throws IOException {
        // skip attribute_length
        dis.readInt();
        int count = dis.readUnsignedShort();
        start_pc = new int[count];
        line_number = new int[count];
        for (int i = 0; i < count; i++) {
            start_pc[i] = dis.readUnsignedShort();
            line_number[i] = dis.readUnsignedShort();
        }
    }

    /**
     * The line of the entry with the greatest start_pc not above pc, or 0 if there is none.
     */
    public int getLineNumber(int pc) {
        int best = -1;
        for (int i = 0; i < start_pc.length; i++) {
            if (start_pc[i] <= pc && (best < 0 || start_pc[i] >= start_pc[best])) {
                best = i;
            }
        }
        return best < 0 ? 0 : line_number[best];
    }
}
