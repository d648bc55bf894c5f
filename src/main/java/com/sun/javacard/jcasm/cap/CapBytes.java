package com.sun.javacard.jcasm.cap;

import java.io.ByteArrayOutputStream;

/**
 * The data of a component as it is built, big-endian.
 */
class CapBytes extends ByteArrayOutputStream {

    void u1(int value) {
        // ByteArrayOutputStream.write keeps only the low 8 bits.
        write(value);
    }

    void u2(int value) {
        // High byte first: 0x1234 gives 0x12, then 0x34.
        write(value >> 8);
        write(value);
    }

    /** @return the 3-byte header followed by the data */
    static byte[] join(byte[] header, byte[] data) {
        // The header must have at least 3 bytes.
        byte[] b = new byte[3 + data.length];
        System.arraycopy(header, 0, b, 0, 3);
        System.arraycopy(data, 0, b, 3, data.length);
        return b;
    }
}
