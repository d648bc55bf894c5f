package com.sun.javacard.exportfile;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * field_info: u1 token, u2 access_flags, u2 name_index, u2 descriptor_index (Utf8),
 * u2 attributes_count, then for a constant field one ConstantValue attribute: u2 name_index
 * (Utf8 "ConstantValue"), u4 length 2, u2 constantvalue_index (Integer).
 * Static and instance fields have their own token numbering (ACC_STATIC 0x0008).
 */
public class EfField {

	private EfConstantPool constant_pool;

	private String name;

	private String descriptor;

	private int token;

	private int access_flags;

	/**
	 * Null means no ConstantValue attribute; only int values are held.
	 */
	private Integer constant_value;

	EfField(EfConstantPool cp) {
		constant_pool = cp;
	}

	/**
	 * Adds the field's constants to cp, which must be the pool of the export file it goes into.
	 */
	public EfField(EfConstantPool cp, String name, String descriptor, int token,
			int access_flags, Integer constantValue) {
		constant_pool = cp;
		this.name = name;
		this.descriptor = descriptor;
		this.token = token;
		this.access_flags = access_flags;
		constant_value = constantValue;
		cp.addUtf8(name);
		cp.addUtf8(descriptor);
		if (constantValue != null) {
			// Added now because toBinary runs after the pool is written and must find these
			// entries, not append new ones.
			cp.addUtf8("ConstantValue");
			cp.addInteger(constantValue.intValue());
		}
	}

	public String getFieldName() {
		return name;
	}

	public String getFieldDescriptor() {
		return descriptor;
	}

	public int getToken() {
		return token;
	}

	public int getAccessFlags() {
		return access_flags;
	}

	/**
	 * @return the value of the ConstantValue attribute, null if none
	 */
	public Integer getConstantValue() {
		return constant_value;
	}

	void parse(DataInputStream dis) throws IOException {
		token = dis.readUnsignedByte();
		access_flags = dis.readUnsignedShort();
		name = ((EfConstantUtf8) constant_pool.getConstant(dis.readUnsignedShort())).getUtf8String();
		descriptor = ((EfConstantUtf8) constant_pool.getConstant(dis.readUnsignedShort())).getUtf8String();
		// The only attribute written is ConstantValue.
		for (int i = dis.readUnsignedShort(); i > 0; i--) {
			// The attribute name index and length are read but not checked. Every attribute is
			// taken as ConstantValue, and the last one wins.
			dis.readUnsignedShort();
			dis.readInt();
			constant_value = Integer.valueOf(((EfConstantInteger) constant_pool.getConstant(
					dis.readUnsignedShort())).getValue());
		}
	}

	/**
	 * The indexes are looked up in the pool, which already holds the constants.
	 */
	void toBinary(DataOutputStream dos) throws IOException {
		dos.writeByte(token);
		dos.writeShort(access_flags);
		dos.writeShort(constant_pool.addUtf8(name));
		dos.writeShort(constant_pool.addUtf8(descriptor));
		if (constant_value == null) {
			dos.writeShort(0);
		} else {
			dos.writeShort(1);
			dos.writeShort(constant_pool.addUtf8("ConstantValue"));
			// The length counts the two bytes of constantvalue_index.
			dos.writeInt(2);
			dos.writeShort(constant_pool.addInteger(constant_value.intValue()));
		}
	}
}
