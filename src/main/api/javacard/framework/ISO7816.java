/*
 * Byte offsets of the header fields and command data in the APDU buffer, and the status words an
 * applet sends back.
 */
package javacard.framework;

/**
 * APDU header offsets and status words of ISO 7816-4.
 */
public interface ISO7816 {

    public static final byte OFFSET_CLA = 0;
    public static final byte OFFSET_INS = 1;
    public static final byte OFFSET_P1 = 2;
    public static final byte OFFSET_P2 = 3;
    public static final byte OFFSET_LC = 4;
    public static final byte OFFSET_CDATA = 5;

    /**
     * 0x9000 is above the short range, so the cast stores it as its negative two's-complement
     * value.
     */
    public static final short SW_NO_ERROR = (short) 0x9000;
    public static final short SW_WRONG_LENGTH = 0x6700;
    public static final short SW_WRONG_DATA = 0x6A80;
    public static final short SW_FUNC_NOT_SUPPORTED = 0x6A81;
    public static final short SW_INS_NOT_SUPPORTED = 0x6D00;
    public static final short SW_CLA_NOT_SUPPORTED = 0x6E00;
    public static final short SW_UNKNOWN = 0x6F00;
}
