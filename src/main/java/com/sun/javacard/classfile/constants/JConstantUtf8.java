/*
 * Holds one string constant: parse reads a two-byte length and then exactly that many bytes,
 * decoding them with the UTF8 charset; getString returns null before parse.
 */
package com.sun.javacard.classfile.constants;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.PrintWriter;

public class JConstantUtf8 extends JConstant
{
    private String string;

    public String getString() {
        return string;
    }

    public JConstantUtf8(JConstantPool cp) {
        super(cp);
    }
        
    public void parse(DataInputStream dis) throws IOException {
        int length = dis.readUnsignedShort();
        byte[] allbytes = new byte[length];
        // readFully throws EOFException if the stream ends early, rather than producing a short
        // string.
        dis.readFully(allbytes);
        string = new String(allbytes, "UTF8");
    }

    public void dump(PrintWriter out) {
        out.println("JConstantUtf8  " + string);
    }
}
