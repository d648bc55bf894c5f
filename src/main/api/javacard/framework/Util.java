package javacard.framework;

/**
 * Byte array helpers.
 */
public final class Util {

    /**
     * Util cannot be instantiated. The offset-returning helpers let calls chain: setShort(b, 0, x)
     * returns 2.
     */
    private Util() {
    }

    /**
     * Copies length bytes; returns destOff + length.
     */
    public static native short arrayCopy(byte[] src, short srcOff,
            byte[] dest, short destOff, short length);

    /**
     * Fills bLen bytes with bValue, outside any transaction; returns bOff + bLen.
     */
    public static native short arrayFillNonAtomic(byte[] bArray, short bOff,
            short bLen, byte bValue);

    /**
     * Reads a big-endian short.
     */
    public static native short getShort(byte[] bArray, short bOff);

    /**
     * Writes a big-endian short; returns bOff + 2.
     */
    public static native short setShort(byte[] bArray, short bOff, short sValue);
}
