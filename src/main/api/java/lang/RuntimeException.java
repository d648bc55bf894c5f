package java.lang;

/**
 * Exceptions that need not be declared.
 */
public class RuntimeException extends Exception {

    /**
     * There is no message; only the type is carried.
     */
    public RuntimeException() {
    }
}
