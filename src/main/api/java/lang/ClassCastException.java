package java.lang;

/**
 * Thrown on an illegal cast.
 */
public class ClassCastException extends RuntimeException {

    /**
     * There is no message or cause; only the type is carried.
     */
    public ClassCastException() {
    }
}
