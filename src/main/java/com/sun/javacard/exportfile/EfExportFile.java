package com.sun.javacard.exportfile;

import com.sun.javacard.converter.Converter;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * The export file of one package. Binary form (big-endian), defined by this project:
 * <pre>
 * u4 magic 0x00FACADE, u1 minor_version, u1 major_version  (written as 2.1; read: 2.1 to 2.2)
 * u2 constant_pool_count, cp_info[constant_pool_count]      (index 0 is a real entry)
 * u2 this_package                                           (index of the Package constant)
 * u1 export_class_count, class_info[export_class_count]
 * cp_info: u1 tag, then
 *   1 Utf8:     u2 length, u1 bytes[length] (standard UTF-8)
 *   3 Integer:  u4 value
 *   7 Classref: u2 name_index (Utf8 of the slash class name)
 *   13 Package: u1 flags, u2 name_index (Utf8 of the slash name), u1 minor_version,
 *               u1 major_version, u1 aid_length, u1 aid[aid_length]
 * class_info: u1 token, u2 access_flags, u2 name_index (Classref),
 *   u2 export_supers_count, u2 supers[] (Classref; nearest first, up to java/lang/Object),
 *   u1 export_interfaces_count, u2 interfaces[] (Classref; all superinterfaces),
 *   u2 export_fields_count, field_info[], u2 export_methods_count, method_info[]
 * field_info: u1 token, u2 access_flags, u2 name_index, u2 descriptor_index (Utf8),
 *   u2 attributes_count, attributes: u2 attribute_name_index (Utf8 "ConstantValue"),
 *   u4 attribute_length (2), u2 constantvalue_index (Integer)
 * method_info: u1 token, u2 access_flags, u2 name_index, u2 descriptor_index (Utf8)
 * </pre>
 * The file versions are Converter.EXP_MAJOR_VERSION and MIN/MAX_EXP_MINOR_VERSION.
 */
public class EfExportFile {

	private static final int MAGIC = 0x00FACADE;

	private EfConstantPool constant_pool;

	private int this_package;

	private Vector classes = new Vector();

	/**
	 * To parse.
	 */
	public EfExportFile() {
	}

	/**
	 * To build: the constant pool starts with the Package constant, whose
	 * flags are 0x01 (ACC_LIBRARY) for a package without applets.
	 */
	public EfExportFile(String slashPkg, byte[] aid, int major, int minor, int flags) {
		constant_pool = new EfConstantPool();
		// The package name's Utf8 is added first, so a new file holds it at index 0 and the
		// Package constant at index 1, the value of this_package.
		this_package = constant_pool.add(new EfConstantPackage(constant_pool,
				constant_pool.addUtf8(slashPkg), minor, major, aid, flags));
	}

	/**
	 * @throws IOException with a message on a bad magic, version or constant tag
	 */
	public void parse(DataInputStream dis) throws IOException {
		if (dis.readInt() != MAGIC)
			throw new IOException("bad magic number");
		int minor = dis.readUnsignedByte();
		int major = dis.readUnsignedByte();
		// Exactly one major version is accepted, with a range of minor versions.
		if (major != Converter.EXP_MAJOR_VERSION || minor < Converter.MIN_EXP_MINOR_VERSION
				|| minor > Converter.MAX_EXP_MINOR_VERSION)
			throw new IOException("unsupported export file version " + major + "." + minor);
		constant_pool = new EfConstantPool();
		constant_pool.parse(dis);
		this_package = dis.readUnsignedShort();
		// The classes resolve their indexes against the pool just parsed, so the pool must be read
		// first.
		for (int i = dis.readUnsignedByte(); i > 0; i--) {
			EfClass c = new EfClass(constant_pool);
			c.parse(dis);
			classes.addElement(c);
		}
	}

	public void toBinary(DataOutputStream dos) throws IOException {
		dos.writeInt(MAGIC);
		// The minor version is always written as 1, whatever minor was read.
		dos.writeByte(1);
		dos.writeByte(Converter.EXP_MAJOR_VERSION);
		// The pool is written before the classes, so every constant they use must already be in
		// it; EfClass, EfField and EfMethod add theirs when built.
		constant_pool.toBinary(dos);
		dos.writeShort(this_package);
		// The class count is one byte, so at most 255 classes can be read back.
		dos.writeByte(classes.size());
		for (int i = 0; i < classes.size(); i++)
			((EfClass) classes.elementAt(i)).toBinary(dos);
	}

	private EfConstantPackage getPackage() {
		// this_package must index a Package constant, or the cast throws ClassCastException.
		return (EfConstantPackage) constant_pool.getConstant(this_package);
	}

	/**
	 * @return the slash package name
	 */
	public String getPackageName() {
		return getPackage().getPackageName();
	}

	public byte[] getAID() {
		return getPackage().getAID();
	}

	public int getPackageMajorVersion() {
		return getPackage().getMajorVersion();
	}

	public int getPackageMinorVersion() {
		return getPackage().getMinorVersion();
	}

	public EfConstantPool getConstantPool() {
		return constant_pool;
	}

	public EfClass[] getClasses() {
		EfClass[] a = new EfClass[classes.size()];
		classes.copyInto(a);
		return a;
	}

	/**
	 * @return the class with this token, null if none
	 */
	public EfClass getClass(int token) {
		// Linear search; if tokens repeat, the first class added wins.
		for (int i = 0; i < classes.size(); i++) {
			EfClass c = (EfClass) classes.elementAt(i);
			if (c.getToken() == token)
				return c;
		}
		return null;
	}

	/**
	 * @return the class with this slash name, null if none
	 */
	public EfClass getClass(String slashName) {
		for (int i = 0; i < classes.size(); i++) {
			EfClass c = (EfClass) classes.elementAt(i);
			if (c.getClassName().equals(slashName))
				return c;
		}
		return null;
	}

	public void addClass(EfClass c) {
		classes.addElement(c);
	}
}
