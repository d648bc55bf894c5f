package com.sun.javacard.jcasm.cap;

/**
 * A component of a CAP file: u1 tag, u2 size, then size bytes of data.
 */
public abstract class Component {
    protected int tag;
    protected String name;

    protected Component(int tag, String name) {
        this.tag = tag;
        this.name = name;
    }

    /** @return the number of bytes after the 3-byte header */
    public abstract int dataSize();

    public int size() {
        // dataSize 40 gives a component of 43 bytes.
        return 3 + dataSize();
    }

    /** @return the 3-byte header; subclasses append their data */
    public byte[] toByteArray() {
        int n = dataSize();
        // The size is two bytes, big-endian, so only the low 16 bits of dataSize are kept.
        return new byte[] { (byte) tag, (byte) (n >> 8), (byte) n };
    }

    public String toString() {
        return name + " component {\n\ttag " + tag + "\n\tsize " + dataSize() + "\n";
    }
}
