package javacard.framework;

/**
 * Runtime services of the card.
 */
public final class JCSystem {

    private JCSystem() {
    }

    /**
     * The API version, major in the high byte.
     */
    public static native short getVersion();

    public static native void beginTransaction();

    public static native void commitTransaction();
}
