package com.sun.javacard.jcasm.mask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;

/**
 * A back end of the mask generator. The configuration file holds one KEY=VALUE a line; blank
 * lines and lines starting with '#' are skipped, and key and value are trimmed.
 */
public abstract class OutputFormatter {
    /**
     * Keys map to string values. A key given twice keeps its last value, and "key=" stores an
     * empty string.
     */
    protected Hashtable map = new Hashtable();

    /**
     * Reads the configuration; a null reader gives an empty one.
     */
    public OutputFormatter(BufferedReader cfg) throws IOException {
        if (cfg == null) {
            return;
        }
        String line;
        while ((line = cfg.readLine()) != null) {
            line = line.trim();
            int eq = line.indexOf('=');
            // '#' is tested after trimming, so indented comment lines are skipped too. A line
            // without '=' is dropped without a message.
            if (line.length() == 0 || line.startsWith("#") || eq < 0) {
                continue;
            }
            map.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
        }
        // The constructor owns the reader and closes it, but only when reading ends without an
        // exception.
        cfg.close();
    }

    /**
     * @return the value of a configuration key, or null when it is not set
     */
    public String getMapEntry(String key) {
        return (String) map.get(key);
    }

    /** Lays out the linked packages of the mask. */
    public abstract void format(RomMask r);

    /** Writes the mask formatted before. */
    public abstract void write(OutputStream os) throws java.io.IOException;
}
