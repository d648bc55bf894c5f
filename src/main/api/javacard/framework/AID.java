package javacard.framework;

/**
 * An application identifier: 5 to 16 bytes.
 */
public final class AID {

    private byte[] aid;

    /**
     * The bytes are copied into a new array, so later changes to bArray do not affect this AID. A
     * byte length covers 5 to 16.
     */
    public AID(byte[] bArray, short offset, byte length) {
        aid = new byte[length];
        Util.arrayCopy(bArray, offset, aid, (short) 0, length);
    }

    /**
     * Copies the AID bytes into dest; returns their count.
     */
    public byte getBytes(byte[] dest, short offset) {
        // dest needs room for the full AID, up to 16 bytes, from offset on.
        Util.arrayCopy(aid, (short) 0, dest, offset, (short) aid.length);
        return (byte) aid.length;
    }
}
