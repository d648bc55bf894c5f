/*
 * Represents one method read from a class file: parse reads the access flags, the name and
 * descriptor indices and the attribute list from the stream, then resolve, which must come after
 * parse, looks up the name and descriptor strings in the constant pool and keeps the Code and
 * Exceptions attributes. Those kept attributes back getCode and the RemoteException check, so both
 * report nothing until resolve has run. A second constructor builds an abstract method from an
 * existing MethodDefinition without any stream or constant pool.
 */
package com.sun.javacard.classfile;

import com.sun.javacard.basicstructure.MethodDefinition;
import com.sun.javacard.classfile.attributes.JAttribute;
import com.sun.javacard.classfile.attributes.JCodeAttr;
import com.sun.javacard.classfile.attributes.JExceptionsAttr;
import com.sun.javacard.classfile.constants.JConstantPool;
import com.sun.javacard.classfile.instructions.JInstruction;

import java.io.DataInputStream;
import java.io.IOException;

public class JMethod extends MethodDefinition
{
    private JConstantPool constant_pool;
    private int name_index;
    private int descriptor_index;
    private JAttribute[] attributes = null;
    private JCodeAttr code_attr = null;
    private JExceptionsAttr exc_attr = null;

    public JCodeAttr getCodeAttr() {
        return code_attr;
    }

    public JInstruction getCode() {
	if (code_attr == null) {
	    // a method with no Code attribute
	    return null;
	}
	return code_attr.getCode();
    }

    public JAttribute[] getAttributes() {
	return attributes;
    }

    public JMethod(JConstantPool constant_pool) {
        this.constant_pool = constant_pool;
    }

    // used to create a JMethod object that won't appear in .class file
    public JMethod(MethodDefinition md) {
	access_flags = 0x0401; // public, abstract
	method_name = md.getMethodName();
	descriptor = md.getMethodDescriptor();
	token = 0xFF;
    }

    public void parse(DataInputStream dis) throws IOException {
        access_flags = dis.readUnsignedShort();
        name_index = dis.readUnsignedShort();
        descriptor_index = dis.readUnsignedShort();
        int attributes_count = dis.readUnsignedShort();
        attributes = new JAttribute[attributes_count];

        for (int i = 0; i < attributes_count; i++) {
            int index = dis.readUnsignedShort();
            // The attribute name index picks the subclass, which then reads the rest of its own
            // attribute from the stream.
            attributes[i] = JAttribute.create(constant_pool, index);
            attributes[i].parse(dis);
        }
    }

    public void resolve() {
        method_name = 
	    constant_pool.getConstantUtf8(name_index).getString();
        descriptor = 
	    constant_pool.getConstantUtf8(descriptor_index).getString();

        for (int i = 0; i < attributes.length; i++) {
	    attributes[i].resolve();

	    // If several Code or Exceptions attributes appear, the last one of each kind is kept.
	    if (attributes[i] instanceof JCodeAttr) {
		code_attr = (JCodeAttr) attributes[i];
	    } else if (attributes[i] instanceof JExceptionsAttr) {
		exc_attr = (JExceptionsAttr) attributes[i];
	    }
	}
    }

    public boolean throwsRemoteExceptionOrSuper() {
	if (exc_attr == null) {
	    return false;
	}

	String[] names = exc_attr.getExcNames();

	for (int i = 0; i < names.length; i++) {
	    // Class names are in the class file's slash-separated form; a throws clause naming
	    // RemoteException or any of its superclasses counts.
	    if ((names[i].equals("java/lang/Throwable"))
		|| (names[i].equals("java/lang/Exception"))
		|| (names[i].equals("java/io/IOException"))
		|| (names[i].equals("java/rmi/RemoteException"))) {
		return true;
	    }
	}
	return false;
    }
}
