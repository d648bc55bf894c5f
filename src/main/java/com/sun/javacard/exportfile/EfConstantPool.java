/*
 * Keeps the entries of one export file's constant pool in order, each entry's position being its
 * index. The add methods search linearly for an equal entry of the same kind and append only when
 * none matches, so each Utf8 string, class name and integer value is stored once. parse reads a
 * count and builds each entry from its tag. toBinary writes the count and then lets each entry
 * write its own tag and body.
 */
package com.sun.javacard.exportfile;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * The constant pool of an export file: u2 count, then the entries. Index 0 is a real entry.
 * The add methods return the index of an equal entry when there is one.
 */
public class EfConstantPool {

	private Vector constants = new Vector();

	public EfConstant getConstant(int index) {
		return (EfConstant) constants.elementAt(index);
	}

	public int addUtf8(String s) {
		for (int i = 0; i < constants.size(); i++) {
			Object c = constants.elementAt(i);
			if (c instanceof EfConstantUtf8 && s.equals(((EfConstantUtf8) c).getUtf8String()))
				return i;
		}
		return add(new EfConstantUtf8(this, s));
	}

	/**
	 * Adds the Utf8 of the slash class name too.
	 */
	public int addClassref(String slashName) {
		for (int i = 0; i < constants.size(); i++) {
			Object c = constants.elementAt(i);
			if (c instanceof EfConstantClassref
					&& slashName.equals(((EfConstantClassref) c).getClassName()))
				return i;
		}
		// addUtf8 runs first, so the Utf8 entry comes before the Classref; on an empty pool the
		// name lands at 0 and the Classref at 1.
		return add(new EfConstantClassref(this, addUtf8(slashName)));
	}

	public int addInteger(int value) {
		for (int i = 0; i < constants.size(); i++) {
			Object c = constants.elementAt(i);
			if (c instanceof EfConstantInteger && ((EfConstantInteger) c).getValue() == value)
				return i;
		}
		return add(new EfConstantInteger(value));
	}

	int add(EfConstant c) {
		constants.addElement(c);
		// The new entry's index is the size minus one, so the first entry added gets index 0.
		return constants.size() - 1;
	}

	void parse(DataInputStream dis) throws IOException {
		int count = dis.readUnsignedShort();
		for (int i = 0; i < count; i++) {
			EfConstant c;
			int tag = dis.readUnsignedByte();
			switch (tag) {
			case 1:
				c = new EfConstantUtf8(this);
				break;
			case 3:
				c = new EfConstantInteger();
				break;
			case 7:
				c = new EfConstantClassref(this);
				break;
			case 13:
				c = new EfConstantPackage(this);
				break;
			default:
				// The entries read before the bad tag stay in the vector.
				throw new IOException("unknown constant pool tag " + tag + " at index " + i);
			}
			// The tag is already consumed here, so each entry reads only its body.
			c.parse(dis);
			constants.addElement(c);
		}
	}

	void toBinary(DataOutputStream dos) throws IOException {
		dos.writeShort(constants.size());
		for (int i = 0; i < constants.size(); i++)
			getConstant(i).toBinary(dos);
	}
}
