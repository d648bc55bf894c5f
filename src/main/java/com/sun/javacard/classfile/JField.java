/*
 * Reads one field_info entry from the class file. parse takes the flags, the name and descriptor
 * indices and the attributes. resolve, run after the shared pool has resolved, fills in
 * FieldDefinition's name and descriptor and any integer ConstantValue. Indices are looked up in
 * the pool given to the constructor, which must be the pool of the same class file.
 */
package com.sun.javacard.classfile;

import com.sun.javacard.basicstructure.FieldDefinition;
import com.sun.javacard.classfile.attributes.JAttribute;
import com.sun.javacard.classfile.attributes.JConstantValueAttr;
import com.sun.javacard.classfile.constants.JConstant;
import com.sun.javacard.classfile.constants.JConstantInteger;
import com.sun.javacard.classfile.constants.JConstantPool;

import java.io.DataInputStream;
import java.io.IOException;

public class JField extends FieldDefinition
{
    private JConstantPool constant_pool;
    private int name_index;
    private int descriptor_index;
    private JAttribute[] attributes;
    /**
     * Stays null unless a ConstantValue attribute points at an Integer entry. Long, Float, Double
     * and String entries are opaque in the pool, so they leave it null.
     */
    private Integer constant_value;

    public JField(JConstantPool constant_pool) {
        this.constant_pool = constant_pool;
    }

    public void parse(DataInputStream dis) throws IOException {
        access_flags = dis.readUnsignedShort();
        name_index = dis.readUnsignedShort();
        descriptor_index = dis.readUnsignedShort();
        attributes = new JAttribute[dis.readUnsignedShort()];
        for (int i = 0; i < attributes.length; i++) {
            attributes[i] = JAttribute.create(constant_pool, dis.readUnsignedShort());
            attributes[i].parse(dis);
        }
    }

    public void resolve() {
        field_name = constant_pool.getConstantUtf8(name_index).getString();
        descriptor = constant_pool.getConstantUtf8(descriptor_index).getString();
        for (int i = 0; i < attributes.length; i++) {
            attributes[i].resolve();
            // If several ConstantValue attributes hold Integer entries, the last one's value is
            // kept.
            if (attributes[i] instanceof JConstantValueAttr) {
                JConstant c = ((JConstantValueAttr) attributes[i]).getConstant();
                if (c instanceof JConstantInteger) {
                    constant_value = Integer.valueOf(((JConstantInteger) c).getValue());
                }
            }
        }
    }

    /**
     * The ConstantValue of the field when it is an Integer constant (boolean, byte, short, char
     * and int fields), else null.
     */
    public Integer getConstantValue() {
        return constant_value;
    }
}
