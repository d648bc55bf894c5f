package java.lang;

/**
 * Thrown when null is used where an object is required.
 */
public class NullPointerException extends RuntimeException {

    /**
     * There is no message or cause; only the type is carried.
     */
    public NullPointerException() {
    }
}
