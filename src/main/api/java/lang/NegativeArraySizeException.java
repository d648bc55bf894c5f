package java.lang;

/**
 * Thrown when an array is created with a negative size.
 */
public class NegativeArraySizeException extends RuntimeException {

    /**
     * There is no message or size; only the type is carried.
     */
    public NegativeArraySizeException() {
    }
}
