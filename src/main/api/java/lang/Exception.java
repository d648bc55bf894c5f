package java.lang;

/**
 * Conditions a card program may want to catch.
 */
public class Exception extends Throwable {

    /**
     * Only a no-argument constructor exists; card exceptions carry no message.
     */
    public Exception() {
    }
}
