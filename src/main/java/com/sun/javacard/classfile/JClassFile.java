/*
 * Reads one class file in two passes. parse consumes the stream in class file order and keeps only
 * constant pool indices. resolve then turns those indices into names once every pool entry exists.
 * Every field, method and attribute is given the same JConstantPool, so the pool is resolved
 * before any of them. Calling resolve before parse fails, since the pool and arrays are still
 * null.
 */
package com.sun.javacard.classfile;

import com.sun.javacard.basicstructure.ClassDefinition;
import com.sun.javacard.classfile.attributes.JAttribute;
import com.sun.javacard.classfile.attributes.JSourceFileAttr;
import com.sun.javacard.classfile.constants.JConstantPool;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * One class file. Any version is read; Converter checks the version afterwards.
 */
public class JClassFile extends ClassDefinition
{
    private int minor_version;
    private int major_version;
    private JConstantPool constant_pool;
    private int this_class;
    private int super_class;
    private int[] interface_indices;
    private JField[] fields;
    private JMethod[] methods;
    private JAttribute[] attributes;

    public JClassFile() {
    }

    /**
     * Reads only raw constant pool indices; names are not usable until resolve runs.
     */
    public void parse(DataInputStream dis) throws IOException {
        // 0xCAFEBABE is the class file magic number; any other first four bytes are refused before
        // anything else is read.
        if (dis.readInt() != 0xCAFEBABE) {
            throw new IOException("not a class file");
        }
        // The minor version comes before the major one in the file; neither is checked here.
        minor_version = dis.readUnsignedShort();
        major_version = dis.readUnsignedShort();
        constant_pool = new JConstantPool();
        constant_pool.parse(dis);
        // access_flags and the names that resolve fills in are fields inherited from
        // ClassDefinition.
        access_flags = dis.readUnsignedShort();
        this_class = dis.readUnsignedShort();
        super_class = dis.readUnsignedShort();

        interface_indices = new int[dis.readUnsignedShort()];
        for (int i = 0; i < interface_indices.length; i++) {
            interface_indices[i] = dis.readUnsignedShort();
        }
        // Each field and method is given the pool parsed above, so the pool must be read before
        // them.
        fields = new JField[dis.readUnsignedShort()];
        for (int i = 0; i < fields.length; i++) {
            fields[i] = new JField(constant_pool);
            fields[i].parse(dis);
        }
        methods = new JMethod[dis.readUnsignedShort()];
        for (int i = 0; i < methods.length; i++) {
            methods[i] = new JMethod(constant_pool);
            methods[i].parse(dis);
        }
        attributes = new JAttribute[dis.readUnsignedShort()];
        for (int i = 0; i < attributes.length; i++) {
            // The u2 name index is consumed here, so each attribute's parse starts at its u4
            // length.
            attributes[i] = JAttribute.create(constant_pool, dis.readUnsignedShort());
            attributes[i].parse(dis);
        }
    }

    /**
     * Must follow parse. Resolves the pool, the class's names, its fields and its methods.
     */
    public void resolve() {
        // The pool resolves first so that getClassName below returns names rather than null.
        constant_pool.resolve();
        class_name = constant_pool.getConstantClass(this_class).getClassName();
        // only java/lang/Object has no super class
        if (super_class != 0) {
            super_class_name = constant_pool.getConstantClass(super_class).getClassName();
        }
        interfaces = new String[interface_indices.length];
        for (int i = 0; i < interfaces.length; i++) {
            interfaces[i] = constant_pool.getConstantClass(interface_indices[i]).getClassName();
        }
        // If several SourceFile attributes exist, the last one sets source_file.
        for (int i = 0; i < attributes.length; i++) {
            attributes[i].resolve();
            if (attributes[i] instanceof JSourceFileAttr) {
                source_file = ((JSourceFileAttr) attributes[i]).getSourceFile();
            }
        }
        for (int i = 0; i < fields.length; i++) {
            fields[i].resolve();
        }
        for (int i = 0; i < methods.length; i++) {
            methods[i].resolve();
        }
    }

    public int getMajorVersion() {
        return major_version;
    }

    public int getMinorVersion() {
        return minor_version;
    }

    public JConstantPool getConstantPool() {
        return constant_pool;
    }

    public JField[] getFields() {
        return fields;
    }

    public JMethod[] getMethods() {
        return methods;
    }
}
