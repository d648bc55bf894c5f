package com.sun.javacard.classfile.constants;

import java.io.DataInputStream;
import java.io.IOException;

public class JConstantClass extends JConstant
{
    private int name_index;
    private String class_name;

    public JConstantClass(JConstantPool cp) {
        super(cp);
    }

    public void parse(DataInputStream dis) throws IOException {
        name_index = dis.readUnsignedShort();
    }

    public void resolve() {
        // name_index must name a Utf8 entry; any other kind makes getConstantUtf8 throw
        // ClassCastException.
        class_name = cp.getConstantUtf8(name_index).getString();
    }

    /**
     * Slash form, as a/b/C; an array class gives its descriptor, as [B.
     */
    public String getClassName() {
        return class_name;
    }
}
