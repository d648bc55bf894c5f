package badlong;

/**
 * Uses a long local, which the card cannot hold: the converter must refuse
 * this package.
 */
public class LongUser {

    public static short twice(short s) {
        // Widening the short into a long local is what the converter must reject.
        long l = s;
        l = l + l;
        return (short) l;
    }
}
