package com.sun.javacard.classfile.constants;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * A Fieldref (tag 9), Methodref (10) or InterfaceMethodref (11).
 */
public class JConstantRef extends JConstant
{
    private int tag;
    private int class_index;
    private int name_and_type_index;
    private JConstantClass clazz;
    private JConstantNameAndType name_and_type;

    public JConstantRef(JConstantPool cp, int tag) {
        super(cp);
        this.tag = tag;
    }

    public void parse(DataInputStream dis) throws IOException {
        class_index = dis.readUnsignedShort();
        name_and_type_index = dis.readUnsignedShort();
    }

    /**
     * Keeps the entries, not their strings, so the order in which the pool resolves does not matter.
     */
    public void resolve() {
        // The indices must name a Class and a NameAndType entry; a wrong kind throws
        // ClassCastException here.
        clazz = cp.getConstantClass(class_index);
        name_and_type = (JConstantNameAndType) cp.getConstant(name_and_type_index);
    }

    public int getTag() {
        return tag;
    }

    /**
     * Like getName and getDescriptor, this returns null until the referenced entries have resolved
     * too.
     */
    public String getClassName() {
        return clazz.getClassName();
    }

    public String getName() {
        return name_and_type.getName();
    }

    public String getDescriptor() {
        return name_and_type.getDescriptor();
    }
}
