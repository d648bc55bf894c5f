package java.lang;

/**
 * Thrown when an index is out of range.
 */
public class IndexOutOfBoundsException extends RuntimeException {

    /**
     * There is no message or index; only the type is carried.
     */
    public IndexOutOfBoundsException() {
    }
}
