package com.sun.javacard.exportfile;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * method_info: u1 token, u2 access_flags, u2 name_index, u2 descriptor_index (Utf8).
 * Static methods with constructors, and virtual methods, have their own token numbering.
 */
public class EfMethod {

	private EfConstantPool constant_pool;

	private String name;

	private String descriptor;

	private int token;

	private int access_flags;

	/**
	 * For parse, which fills every field from the stream.
	 */
	EfMethod(EfConstantPool cp) {
		constant_pool = cp;
	}

	/**
	 * Adds the method's constants to cp, which must be the pool of the export file it goes into.
	 */
	public EfMethod(EfConstantPool cp, String name, String descriptor, int token,
			int access_flags) {
		constant_pool = cp;
		this.name = name;
		this.descriptor = descriptor;
		this.token = token;
		this.access_flags = access_flags;
		// Added now because the pool is written before the methods, and toBinary must only find
		// entries.
		cp.addUtf8(name);
		cp.addUtf8(descriptor);
	}

	public String getMethodName() {
		return name;
	}

	public String getMethodDescriptor() {
		return descriptor;
	}

	public int getToken() {
		return token;
	}

	public int getAccessFlags() {
		return access_flags;
	}

	void parse(DataInputStream dis) throws IOException {
		token = dis.readUnsignedByte();
		access_flags = dis.readUnsignedShort();
		// Both indexes must name Utf8 entries, or the cast throws ClassCastException.
		name = ((EfConstantUtf8) constant_pool.getConstant(dis.readUnsignedShort())).getUtf8String();
		descriptor = ((EfConstantUtf8) constant_pool.getConstant(dis.readUnsignedShort())).getUtf8String();
	}

	void toBinary(DataOutputStream dos) throws IOException {
		dos.writeByte(token);
		dos.writeShort(access_flags);
		dos.writeShort(constant_pool.addUtf8(name));
		dos.writeShort(constant_pool.addUtf8(descriptor));
	}
}
