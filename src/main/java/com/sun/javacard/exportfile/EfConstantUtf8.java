/*
 * Holds one UTF-8 constant of an export file's constant pool, taken either from a string given to
 * the constructor or read by parse. The text and the raw bytes are kept together so that toText
 * and toBinary can print the byte length. The one-argument constructor leaves both fields null, so
 * parse must run before toText, toBinary or the getters are used.
 */
package com.sun.javacard.exportfile;

import com.sun.javacard.converter.ConverterInternalError;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;

public class EfConstantUtf8 extends EfConstant {

	private String utf8String;

	private byte[] utf8Bytes;

	private EfConstantPool constant_pool;

	public EfConstantUtf8(EfConstantPool cp) {
		constant_pool = cp;
	}

	public EfConstantUtf8(EfConstantPool cp, String utf8String) {
		constant_pool = cp;
		this.utf8String = utf8String;
		try {
			utf8Bytes = utf8String.getBytes("UTF8");
		} catch (UnsupportedEncodingException e) {
			throw new ConverterInternalError(e.getMessage());
		}
	}

	public void parse(DataInputStream dis) throws IOException {
		// The length prefix is unsigned, so a string can have up to 65535 bytes, and readFully
		// throws if the stream ends before that many bytes are read.
		utf8Bytes = new byte[dis.readUnsignedShort()];
		dis.readFully(utf8Bytes);
		utf8String = new String(utf8Bytes, "UTF8");
	}

	public String getUtf8String() {
		return utf8String;
	}

	public byte[] getUtf8Bytes() {
		return utf8Bytes;
	}

	public void toText(PrintWriter pw, int tab_level) throws IOException {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < tab_level; i++)
			sb.append("\t");
		String indent = sb.toString();

		pw.println(indent + "Constant_Utf8_info {");
		pw.println(indent + "\ttag\t" + 1);
		pw.println(indent + "\tlength\t" + utf8Bytes.length);
		pw.println(indent + "\tbytes\t" + utf8String);
		pw.println(indent + "}");
	}

	public void toBinary(DataOutputStream dos) throws IOException {
		// parse reads no tag, so it starts reading at the length that follows this tag byte.
		dos.writeByte(1);
		dos.writeShort(utf8Bytes.length);
		dos.write(utf8Bytes, 0, utf8Bytes.length);
	}
}
