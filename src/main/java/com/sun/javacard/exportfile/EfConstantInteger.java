/*
 * Holds one signed 32-bit integer of an export file's constant pool, read and written big-endian
 * through the Data streams, with a tab-indented text dump.
 */
package com.sun.javacard.exportfile;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * CONSTANT_Integer (tag 3): u4 value, the value of a constant field.
 */
public class EfConstantInteger extends EfConstant {

	private int value;

	/**
	 * Leaves value at 0 until parse fills it.
	 */
	public EfConstantInteger() {
	}

	public EfConstantInteger(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	/**
	 * The caller has already read the tag byte, so only the four value bytes are read here.
	 */
	public void parse(DataInputStream dis) throws IOException {
		value = dis.readInt();
	}

	public void toText(PrintWriter pw, int tab_level) throws IOException {
		String indent = "\t".repeat(tab_level);
		pw.println(indent + "Constant_Integer_info {");
		pw.println(indent + "\ttag\t" + 3);
		pw.println(indent + "\tbytes\t" + value);
		pw.println(indent + "}");
	}

	/**
	 * Writes 5 bytes, for example value 300 gives 03 00 00 01 2C.
	 */
	public void toBinary(DataOutputStream dos) throws IOException {
		dos.writeByte(3);
		dos.writeInt(value);
	}
}
