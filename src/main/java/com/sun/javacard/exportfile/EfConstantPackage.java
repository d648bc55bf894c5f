/*
 * Holds the package entry of an export file's constant pool: its flags, its name as an index into
 * the shared pool, its version and its AID. The pool's parse reads the tag byte and then calls
 * parse here for the remaining fields. toBinary writes the tag 13 itself, followed by the same
 * fields in the same order, and toText prints them one per line. The name is looked up in the pool
 * on each getPackageName call, so the pool must hold a Utf8 entry at name_index.
 */
package com.sun.javacard.exportfile;

import com.sun.javacard.converter.util.Strings;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * CONSTANT_Package (tag 13): u1 flags, u2 name_index (Utf8, slash name), u1 minor_version,
 * u1 major_version, u1 aid_length, u1 aid[aid_length].
 */
public class EfConstantPackage extends EfConstant {

	private int flags;

	private int name_index;

	private int minor_version;

	private int major_version;

	private byte[] aid;

	/**
	 * The pool that name_index points into, shared with every other entry of the same export file.
	 */
	private EfConstantPool constant_pool;

	public EfConstantPackage(EfConstantPool cp) {
		constant_pool = cp;
	}

	public EfConstantPackage(EfConstantPool cp, int name_index, int minor_version,
			int major_version, byte[] aid, int flags) {
		constant_pool = cp;
		this.flags = flags;
		this.name_index = name_index;
		this.minor_version = minor_version;
		this.major_version = major_version;
		this.aid = aid;
	}

	/**
	 * @return the slash package name, read from the pool when asked
	 */
	public String getPackageName() {
		// The cast throws ClassCastException if the entry at name_index is not a Utf8.
		return ((EfConstantUtf8) constant_pool.getConstant(name_index)).getUtf8String();
	}

	public int getMinorVersion() {
		return minor_version;
	}

	public int getMajorVersion() {
		return major_version;
	}

	public byte[] getAID() {
		return aid;
	}

	public void parse(DataInputStream dis) throws IOException {
		// The tag was already read by the pool, so the stream starts at the flags.
		flags = dis.readUnsignedByte();
		name_index = dis.readUnsignedShort();
		minor_version = dis.readUnsignedByte();
		major_version = dis.readUnsignedByte();
		// The AID length is one unsigned byte (0 to 255); readFully throws EOFException if the
		// stream ends before that many bytes.
		aid = new byte[dis.readUnsignedByte()];
		dis.readFully(aid);
	}

	public void toText(PrintWriter pw, int tab_level) throws IOException {
		String indent = "\t".repeat(tab_level);
		pw.println(indent + "Constant_Package_info {");
		pw.println(indent + "\ttag\t" + 13);
		pw.println(indent + "\tflags\t" + flags);
		pw.println(indent + "\tname_index\t" + name_index);
		pw.println(indent + "\tminor_version\t" + minor_version);
		pw.println(indent + "\tmajor_version\t" + major_version);
		pw.println(indent + "\taid_length\t" + aid.length);
		pw.println(indent + "\taid\t" + Strings.toHexString(aid, ":"));
		pw.println(indent + "}");
	}

	public void toBinary(DataOutputStream dos) throws IOException {
		// parse does not read this tag back, because EfConstantPool.parse consumes it before
		// choosing this class.
		dos.writeByte(13);
		dos.writeByte(flags);
		dos.writeShort(name_index);
		dos.writeByte(minor_version);
		dos.writeByte(major_version);
		dos.writeByte(aid.length);
		dos.write(aid, 0, aid.length);
	}
}
