package eps.tok;

/**
 * A library whose exported statics and compile-time constants alternate.
 */
public class Mix {
    public static final byte C1 = 1;
    /**
     * Constants take no static field token here, so s2 comes out as token 1.
     */
    public static short s1;
    public static final short C2 = 2;
    public static Object s2;
}
