package java.lang;

/**
 * Thrown when an array index is out of range.
 */
public class ArrayIndexOutOfBoundsException extends IndexOutOfBoundsException {

    /**
     * There is no message and no index; only the type is carried.
     */
    public ArrayIndexOutOfBoundsException() {
    }
}
