package java.lang;

/**
 * Thrown by the card's firewall on an illegal access.
 */
public class SecurityException extends RuntimeException {

    /**
     * There is no message; only the firewall's throw itself signals the error.
     */
    public SecurityException() {
    }
}
