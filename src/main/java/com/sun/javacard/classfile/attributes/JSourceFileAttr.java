/*
 * Holds a SourceFile attribute. parse keeps the pool index of the file name, and resolve reads
 * that Utf8 entry, so getSourceFile is null until resolve runs.
 */
package com.sun.javacard.classfile.attributes;

import com.sun.javacard.classfile.constants.JConstantPool;

import java.io.DataInputStream;
import java.io.IOException;

public class JSourceFileAttr extends JAttribute
{
    private int index;
    private String source_file;

    public JSourceFileAttr(JConstantPool cp) {
        super(cp);
    }

    public void parse(DataInputStream dis) throws IOException {
        // skip attribute_length
        dis.readInt();
        index = dis.readUnsignedShort();
    }

    public void resolve() {
        source_file = cp.getConstantUtf8(index).getString();
    }

    public String getSourceFile() {
        return source_file;
    }
}
