/*
 * Base of the class-file attribute types: create reads the attribute name from the constant pool
 * and returns the matching subclass, parse then consumes that attribute's bytes, and resolve, a
 * no-op here, lets subclasses look up pool entries afterwards.
 */
package com.sun.javacard.classfile.attributes;

import com.sun.javacard.classfile.constants.JConstantPool;

import java.io.DataInputStream;
import java.io.IOException;

public abstract class JAttribute
{
    protected JConstantPool cp;
       
    JAttribute(JConstantPool cp) {
        this.cp = cp;
    }

    public static final JAttribute create(JConstantPool cp, int index) {
        String type = cp.getConstantUtf8(index).getString();
        // Names not listed here fall back to JUnknownAttribute, which also keeps the name index.
        if (type.equals("ConstantValue"))
            return new JConstantValueAttr(cp);
        else if (type.equals("SourceFile"))
            return new JSourceFileAttr(cp);
        else if (type.equals("Code"))
            return new JCodeAttr(cp);
        else if (type.equals("LineNumberTable"))
            return new JLineNumberTableAttr(cp);
        else if (type.equals("LocalVariableTable"))
            return new JLocalVarTableAttr(cp);
	else if (type.equals("Exceptions"))
	    return new JExceptionsAttr(cp);
        else
            return new JUnknownAttribute(cp, index);        
    }

    public abstract void parse(DataInputStream dis) throws IOException;
    
    public void resolve() {
    }
}
