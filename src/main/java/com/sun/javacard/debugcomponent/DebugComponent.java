/*
 * Builds a debug component for one package and serializes it either as indented text or as binary.
 * The constructor does all the building: it starts a table of unique strings with the package
 * name, then creates one ClassDebugInfo per class of the package, passing itself to each.
 * toByteArray writes the inherited header, the string table as length-prefixed UTF-8, the package
 * name index, the class count and each class's binary form, then checks the byte count against
 * size(). toString prints the same fields in that order.
 */
package com.sun.javacard.debugcomponent;

import com.sun.javacard.converter.ConverterInternalError;
import com.sun.javacard.jcasm.Assert;
import com.sun.javacard.jcasm.cap.Component;
import com.sun.javacard.jcfile.JcClass;
import com.sun.javacard.jcfile.JcPackage;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

public class DebugComponent extends Component {
	private int package_index;
	private JcPackage jc_package;
	ClassDebugInfo[] classes;
	Vector utf8_strings; // String[]
	public DebugComponent(JcPackage jc_package) {
		super(12, "debug");
		this.jc_package = jc_package;
		build();
	}

	private void build() {
		utf8_strings = new Vector(20, 10);
		// The table is empty at this point, so the package name always gets index 0.
		package_index = addString(jc_package.getPackageName());
		JcClass[] jc_classes = jc_package.getClasses();
		classes = new ClassDebugInfo[jc_classes.length];
		// Class entries keep the order returned by getClasses(), and that order carries through to
		// both outputs.
		for (int i = 0; i < jc_classes.length; i++)
			classes[i] = new ClassDebugInfo(jc_classes[i], this);
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append(super.toString());
		int tab_level = 0;
		sb.append("String_count " + utf8_strings.size() + "\n");
		for (int i = 0; i < utf8_strings.size(); i++) {
			sb.append("\tutf8_info { \n");
			String utf8_string = (String) utf8_strings.elementAt(i);
			try {
				// Bytes print as signed Java byte values separated by colons, ten per row; twelve
				// bytes give one row of ten and a second row of two.
				byte[] utf8_bytes = utf8_string.getBytes("UTF8");
				sb.append("\t\tutf8_string " + utf8_string + "\n");
				sb.append("\t\tutf8_bytes_length " + utf8_bytes.length + "\n");
				sb.append("\t\tutf8_bytes: \n");
				sb.append("\t\t\t");
				for (int j = 0; j < utf8_bytes.length; j++) {
					sb.append(utf8_bytes[j]);
					if (j != utf8_bytes.length - 1)
						sb.append(":");
					if ((j + 1) % 10 == 0)
						sb.append("\n\t\t\t");
				}
			} catch (IOException e) {
			}
			sb.append("\n\t}\n");
		}
		sb.append("\tpackage_name_index " + package_index + "\t\t//"
				+ jc_package.getPackageName() + "\n");
		sb.append("\tclass_count " + classes.length + "\n");
		for (int i = 0; i < classes.length; i++) {
			sb.append(classes[i].toString(tab_level + 1) + "\n");
		}
		sb.append("}\n");
		return sb.toString();
	}

	public byte[] toByteArray() {
		ByteArrayOutputStream bos = new ByteArrayOutputStream(size());
		DataOutputStream dos = new DataOutputStream(bos);
		try {
			byte[] header = super.toByteArray();
			dos.write(header, 0, header.length);
			// Each string is written as a two-byte count of UTF-8 bytes, not characters, followed
			// by those bytes, so "é" is written with length 2.
			dos.writeShort(utf8_strings.size());
			for (int i = 0; i < utf8_strings.size(); i++) {
				String utf8_string = (String) utf8_strings.elementAt(i);
				byte[] utf8Bytes = utf8_string.getBytes("UTF8");
				dos.writeShort(utf8Bytes.length);
				dos.write(utf8Bytes, 0, utf8Bytes.length);
			}
			dos.writeShort(package_index);
			dos.writeShort(classes.length);
			for (int i = 0; i < classes.length; i++)
				classes[i].toBinary(dos);
			dos.flush();
		} catch (IOException e) {
			// On a write failure the caller receives null instead of an array.
			return null;
		}
		// The written length must equal size(), so any change to the layout here must also be made
		// in dataSize.
		Assert.PostCondition(this.size() == bos.size(),
				"size() != bos.size()");
		return bos.toByteArray();
	}

	/**
	 * A linear search removes duplicates, so adding "a", "b" and then "a" returns 0, 1 and 0.
	 */
	public int addString(String string) {
		for (int i = 0; i < utf8_strings.size(); i++) {
			String this_string = (String) utf8_strings.elementAt(i);
			if (this_string.equals(string))
				return i;
		}
		utf8_strings.addElement(string);
		return utf8_strings.size() - 1;
	}

	/**
	 * Adds each class's size and, for each string, two length bytes plus its UTF-8 length; one
	 * string "pkg" and no classes give 2 + 3 + 6 = 11.
	 */
	public int dataSize() {
		int size = 0;
		for (int i = 0; i < classes.length; i++)
			size += classes[i].getSize();
		for (int i = 0; i < utf8_strings.size(); i++) {
			String utf8_string = (String) utf8_strings.elementAt(i);
			try {
				byte[] utf8_bytes = utf8_string.getBytes("UTF8");
				size += 2 + utf8_bytes.length;
			} catch (UnsupportedEncodingException e) {
				throw new ConverterInternalError(e.getMessage());
			}
		}
		// string count, package name index and class count: two bytes each
		return size + 6;
	}
}
