package javacard.framework;

/**
 * Exception whose reason is the ISO 7816-4 status word sent back.
 */
public class ISOException extends CardRuntimeException {

    public ISOException(short sw) {
        // The status word becomes the reason, which getReason returns.
        super(sw);
    }

    public static void throwIt(short sw) throws ISOException {
        throw new ISOException(sw);
    }
}
