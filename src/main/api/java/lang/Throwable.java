package java.lang;

/**
 * Superclass of everything that can be thrown on the card.
 */
public class Throwable {

    /**
     * Nothing is stored: no message, cause or stack trace.
     */
    public Throwable() {
    }
}
