package com.sun.javacard.exportfile;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * class_info: u1 token, u2 access_flags, u2 name_index (Classref), u2 export_supers_count,
 * u2 supers[] (Classref, nearest first), u1 export_interfaces_count, u2 interfaces[] (Classref,
 * flattened), u2 export_fields_count, field_info[], u2 export_methods_count, method_info[].
 * Access flags: 0x0001 public, 0x0010 final, 0x0200 interface, 0x0400 abstract, 0x0800 shareable,
 * 0x1000 remote.
 */
public class EfClass {

	private EfConstantPool constant_pool;

	private String class_name;

	private int token;

	private int access_flags;

	private String[] supers;

	private String[] interfaces;

	private Vector fields = new Vector();

	private Vector methods = new Vector();

	/**
	 * Used by parse, which fills every field from the stream; cp must be the pool read before the
	 * classes.
	 */
	EfClass(EfConstantPool cp) {
		constant_pool = cp;
	}

	/**
	 * Adds the Classrefs to cp, which must be the pool of the export file the class goes into.
	 * The names are slash names; supers and interfaces may be empty, not null.
	 */
	public EfClass(EfConstantPool cp, String slashName, int token, int access_flags,
			String[] supers, String[] interfaces) {
		constant_pool = cp;
		class_name = slashName;
		this.token = token;
		this.access_flags = access_flags;
		this.supers = supers;
		this.interfaces = interfaces;
		// The Classrefs are added here, not in toBinary, because the pool is written before the
		// classes; toBinary then only finds entries and appends none.
		cp.addClassref(slashName);
		for (int i = 0; i < supers.length; i++)
			cp.addClassref(supers[i]);
		for (int i = 0; i < interfaces.length; i++)
			cp.addClassref(interfaces[i]);
	}

	public String getClassName() {
		return class_name;
	}

	public int getToken() {
		return token;
	}

	public int getAccessFlags() {
		return access_flags;
	}

	public String[] getSuperClasses() {
		return supers;
	}

	public String[] getInterfaces() {
		return interfaces;
	}

	public EfField[] getFields() {
		EfField[] a = new EfField[fields.size()];
		fields.copyInto(a);
		return a;
	}

	public EfMethod[] getMethods() {
		EfMethod[] a = new EfMethod[methods.size()];
		methods.copyInto(a);
		return a;
	}

	public void addField(EfField field) {
		fields.addElement(field);
	}

	public void addMethod(EfMethod method) {
		methods.addElement(method);
	}

	/**
	 * @return the static method or constructor with this token, null if none
	 */
	public EfMethod getMethod(int token) {
		// A virtual method may carry the same token as a static one, so the token alone does not
		// pick out a method.
		for (int i = 0; i < methods.size(); i++) {
			EfMethod m = (EfMethod) methods.elementAt(i);
			// ACC_STATIC 0x0008; constructors share the static numbering
			if (m.getToken() == token
					&& ((m.getAccessFlags() & 0x0008) != 0 || m.getMethodName().equals("<init>")))
				return m;
		}
		return null;
	}

	public EfMethod getMethod(String name, String descriptor) {
		for (int i = 0; i < methods.size(); i++) {
			EfMethod m = (EfMethod) methods.elementAt(i);
			if (m.getMethodName().equals(name) && m.getMethodDescriptor().equals(descriptor))
				return m;
		}
		return null;
	}

	public EfField getField(String name, String descriptor) {
		for (int i = 0; i < fields.size(); i++) {
			EfField f = (EfField) fields.elementAt(i);
			if (f.getFieldName().equals(name) && f.getFieldDescriptor().equals(descriptor))
				return f;
		}
		return null;
	}

	void parse(DataInputStream dis) throws IOException {
		token = dis.readUnsignedByte();
		access_flags = dis.readUnsignedShort();
		class_name = classref(dis);
		supers = new String[dis.readUnsignedShort()];
		for (int i = 0; i < supers.length; i++)
			supers[i] = classref(dis);
		// The interface count is one byte, so at most 255 are read; the supers count is two bytes.
		interfaces = new String[dis.readUnsignedByte()];
		for (int i = 0; i < interfaces.length; i++)
			interfaces[i] = classref(dis);
		for (int i = dis.readUnsignedShort(); i > 0; i--) {
			EfField f = new EfField(constant_pool);
			f.parse(dis);
			fields.addElement(f);
		}
		for (int i = dis.readUnsignedShort(); i > 0; i--) {
			EfMethod m = new EfMethod(constant_pool);
			m.parse(dis);
			methods.addElement(m);
		}
	}

	private String classref(DataInputStream dis) throws IOException {
		// The index must name a Classref whose name_index names a Utf8, or the cast throws
		// ClassCastException.
		return ((EfConstantClassref) constant_pool.getConstant(dis.readUnsignedShort())).getClassName();
	}

	/**
	 * The indexes are looked up in the pool, which already holds the constants.
	 */
	void toBinary(DataOutputStream dos) throws IOException {
		dos.writeByte(token);
		dos.writeShort(access_flags);
		// Finds the first equal Classref, whose index may differ from the one parse read if the
		// pool holds duplicates.
		dos.writeShort(constant_pool.addClassref(class_name));
		dos.writeShort(supers.length);
		for (int i = 0; i < supers.length; i++)
			dos.writeShort(constant_pool.addClassref(supers[i]));
		// writeByte keeps only the low 8 bits of the length, so the array must hold fewer than 256
		// names to be read back.
		dos.writeByte(interfaces.length);
		for (int i = 0; i < interfaces.length; i++)
			dos.writeShort(constant_pool.addClassref(interfaces[i]));
		dos.writeShort(fields.size());
		for (int i = 0; i < fields.size(); i++)
			((EfField) fields.elementAt(i)).toBinary(dos);
		dos.writeShort(methods.size());
		for (int i = 0; i < methods.size(); i++)
			((EfMethod) methods.elementAt(i)).toBinary(dos);
	}
}
