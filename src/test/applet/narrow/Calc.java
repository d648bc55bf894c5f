package narrow;

/**
 * One method whose int result the card would compute differently, one
 * whose int arithmetic is cast back to short in time.
 */
public class Calc {

    public static short scaled(short a) {
        // The int x is stored before narrowing; the converter refuses this store, but not sum.
        int x = a * 1000;
        return (short) (x >> 3);
    }

    public static short sum(short a, short b) {
        return (short) (a * b + 1);
    }
}
