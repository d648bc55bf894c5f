/*
 * Holds a method's Exceptions attribute: parse reads the count and the constant-pool class
 * indices, and resolve turns each index into a class name, so getExcNames returns null until
 * resolve runs.
 */
package com.sun.javacard.classfile.attributes;

import com.sun.javacard.classfile.constants.JConstantPool;

import java.io.DataInputStream;
import java.io.IOException;

public class JExceptionsAttr extends JAttribute
{
    private int[] index_table;
    private String[] excList;

    public int[] getIndexTable() {
        return index_table;
    }

    public String[] getExcNames() {
	return excList;
    }

    public JExceptionsAttr(JConstantPool cp) {
        super(cp);
    }
    
    public void parse(DataInputStream dis) throws IOException {
	// skip attribute_length
	dis.readInt();
	// A two-byte count is followed by that many two-byte indices; a count of zero gives empty
	// arrays.
	index_table = new int[dis.readUnsignedShort()];

	for (int i = 0; i < index_table.length; i++) {
	    index_table[i] = dis.readUnsignedShort();
	}

    }

    public void resolve() {
	excList = new String[index_table.length];

	for (int i = 0; i < index_table.length; i++) {
	    excList[i] = cp.getConstantClass(index_table[i]).getClassName();
	}
    }
}
