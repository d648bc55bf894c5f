package rl;

/**
 * A class whose name begins with L: its field references look like types.
 */
public class Logger {
    /**
     * Only the class name starting with L matters to the converter test.
     */
    static short count;

    public static void log() {
        count++;
    }
}
