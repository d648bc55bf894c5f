package java.lang;

/**
 * Thrown on an arithmetic error, such as division by zero.
 */
public class ArithmeticException extends RuntimeException {

    /**
     * There is no message or cause: on the card, only the type reports the error.
     */
    public ArithmeticException() {
    }
}
