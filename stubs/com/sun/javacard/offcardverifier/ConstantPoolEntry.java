/*
 * Stand-in for the off-card verifier's view of a constant pool entry of a
 * CAP file: u1 tag and 3 bytes of info.
 */
package com.sun.javacard.offcardverifier;

public class ConstantPoolEntry {
    protected byte[] info = new byte[4];

    /** @param cp the ConstantPool component's data; @param offset of the entry in it */
    public ConstantPoolEntry(byte[] cp, int offset) {
        System.arraycopy(cp, offset, info, 0, 4);
    }

    /** @return 1 class, 2 instance field, 3 virtual method, 4 super method, 5 static field, 6 static method */
    public int tag() {
        return info[0];
    }

    /** @return true for a static field or method of another package */
    public boolean isExternalStaticRef() {
        return (tag() == 5 || tag() == 6) && (info[1] & 0x80) != 0;
    }

    public int externalStaticMethodRefPackageToken() {
        return info[1] & 0x7F;
    }

    public int externalStaticMethodRefClassToken() {
        return info[2] & 0xFF;
    }

    public int tokenStaticRef() {
        return info[3] & 0xFF;
    }
}
