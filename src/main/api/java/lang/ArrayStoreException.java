package java.lang;

/**
 * Thrown when an object of the wrong type is stored into an array.
 */
public class ArrayStoreException extends RuntimeException {

    /**
     * There is no message or cause; only the type is carried.
     */
    public ArrayStoreException() {
    }
}
