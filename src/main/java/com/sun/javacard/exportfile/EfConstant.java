package com.sun.javacard.exportfile;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * An entry of an export file's constant pool. parse reads the entry after its tag byte; toBinary
 * writes the tag too.
 */
public abstract class EfConstant {

	/**
	 * Called after the caller has read the tag byte and picked the subclass from it.
	 */
	public abstract void parse(DataInputStream dis) throws IOException;

	public abstract void toText(PrintWriter pw, int tab_level) throws IOException;

	public abstract void toBinary(DataOutputStream dos) throws IOException;
}
