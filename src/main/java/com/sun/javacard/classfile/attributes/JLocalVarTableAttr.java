package com.sun.javacard.classfile.attributes;

import com.sun.javacard.classfile.constants.JConstantPool;

import java.io.DataInputStream;
import java.io.IOException;

public class JLocalVarTableAttr extends JAttribute
{
    private int[] start_pc;
    private int[] length;
    private int[] name_index;
    private int[] descriptor_index;
    private int[] index;
    private String[] names;
    private String[] descriptors;

    public JLocalVarTableAttr(JConstantPool cp) {
        super(cp);
    }

    public void parse(DataInputStream dis) throws IOException {
        // skip attribute_length
        dis.readInt();
        int count = dis.readUnsignedShort();
        start_pc = new int[count];
        length = new int[count];
        name_index = new int[count];
        descriptor_index = new int[count];
        index = new int[count];
        for (int i = 0; i < count; i++) {
            start_pc[i] = dis.readUnsignedShort();
            length[i] = dis.readUnsignedShort();
            name_index[i] = dis.readUnsignedShort();
            descriptor_index[i] = dis.readUnsignedShort();
            index[i] = dis.readUnsignedShort();
        }
    }

    public void resolve() {
        names = new String[index.length];
        descriptors = new String[index.length];
        for (int i = 0; i < index.length; i++) {
            names[i] = cp.getConstantUtf8(name_index[i]).getString();
            descriptors[i] = cp.getConstantUtf8(descriptor_index[i]).getString();
        }
    }

    public int getCount() {
        return index.length;
    }

    public int getStartPC(int i) {
        return start_pc[i];
    }

    public int getLength(int i) {
        return length[i];
    }

    public String getName(int i) {
        return names[i];
    }

    public String getDescriptor(int i) {
        return descriptors[i];
    }

    /** the local variable slot */
    public int getIndex(int i) {
        return index[i];
    }
}
