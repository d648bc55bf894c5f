package javacard.framework;

/**
 * Superclass of every applet.
 */
public abstract class Applet {

    protected Applet() {
    }

    /**
     * Creates and registers an instance; each applet class defines its own.
     */
    public static void install(byte[] bArray, short bOffset, byte bLength)
            throws ISOException {
        // This is reached only for a class without its own install. It answers 0x6A81, function
        // not supported.
        ISOException.throwIt(ISO7816.SW_FUNC_NOT_SUPPORTED);
    }

    public abstract void process(APDU apdu) throws ISOException;

    /**
     * This accepts every selection. An applet returns false to refuse being selected.
     */
    public boolean select() {
        return true;
    }

    /**
     * Registers this instance with the AID from the install parameters.
     */
    protected final native void register();

    /**
     * True while process is handling this applet's SELECT command.
     */
    protected final native boolean selectingApplet();
}
