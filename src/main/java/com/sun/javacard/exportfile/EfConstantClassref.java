package com.sun.javacard.exportfile;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * CONSTANT_Classref (tag 7): u2 name_index, the Utf8 of the full slash class name.
 */
public class EfConstantClassref extends EfConstant {

	/**
	 * Index into the same pool; the Utf8 there must exist before getClassName is called.
	 */
	private int name_index;

	private EfConstantPool constant_pool;

	public EfConstantClassref(EfConstantPool cp) {
		constant_pool = cp;
	}

	public EfConstantClassref(EfConstantPool cp, int name_index) {
		constant_pool = cp;
		this.name_index = name_index;
	}

	/**
	 * @return the slash class name, read from the pool when asked
	 */
	public String getClassName() {
		// Looked up on every call, so the search in addClassref needs every Classref's name_index
		// to name a Utf8.
		return ((EfConstantUtf8) constant_pool.getConstant(name_index)).getUtf8String();
	}

	public void parse(DataInputStream dis) throws IOException {
		name_index = dis.readUnsignedShort();
	}

	public void toText(PrintWriter pw, int tab_level) throws IOException {
		String indent = "\t".repeat(tab_level);
		pw.println(indent + "Constant_Classref_info {");
		pw.println(indent + "\ttag\t" + 7);
		pw.println(indent + "\tname_index\t" + name_index);
		pw.println(indent + "}");
	}

	public void toBinary(DataOutputStream dos) throws IOException {
		dos.writeByte(7);
		dos.writeShort(name_index);
	}
}
