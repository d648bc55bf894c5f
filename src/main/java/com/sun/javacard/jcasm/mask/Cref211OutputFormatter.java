package com.sun.javacard.jcasm.mask;

import com.sun.javacard.jcasm.Globals;
import com.sun.javacard.jcasm.JCPackage;
import com.sun.javacard.jcasm.Msg;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Enumeration;

/**
 * The cref mask in the older layout: the same C source, with 16-bit addresses in all tables
 * (the -32bit option does not apply) and without remote classes, which that layout lacks.
 */
public class Cref211OutputFormatter extends CrefOutputFormatter {

    public Cref211OutputFormatter(BufferedReader configFile) throws IOException {
        super(sixteenBit(configFile));
    }

    /** The table sizes are chosen when CrefOutputFormatter builds its tables. */
    static BufferedReader sixteenBit(BufferedReader configFile) {
        // Runs before the super constructor builds its tables. The static flag stays false
        // afterwards, since nothing here sets it back.
        Main.FLAG_32_BIT = false;
        return configFile;
    }

    public void format(RomMask r) {
        for (Enumeration e = r.packageElements(); e.hasMoreElements();) {
            JCPackage p = (JCPackage) e.nextElement();
            // Every package with remote classes is reported before formatting stops.
            if (p.hasRemote()) {
                Object[] args = { p.getName() };
                Msg.error("cref211.1", args);
            }
        }
        // Any error counted before, not only these, also keeps the mask from being formatted.
        if (Globals.errors == 0) {
            super.format(r);
        }
    }
}
