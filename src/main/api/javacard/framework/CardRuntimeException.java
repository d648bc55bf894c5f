/*
 * Unchecked exception whose short reason can be read and replaced after it is built; throwIt
 * builds a new one and throws it.
 */
package javacard.framework;

/**
 * Unchecked exception carrying a reason code.
 */
public class CardRuntimeException extends RuntimeException {

    private short reason;

    public CardRuntimeException(short reason) {
        this.reason = reason;
    }

    public short getReason() {
        return reason;
    }

    public void setReason(short reason) {
        this.reason = reason;
    }

    public static void throwIt(short reason) throws CardRuntimeException {
        throw new CardRuntimeException(reason);
    }
}
