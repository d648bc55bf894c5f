package com.sun.javacard.jcasm;

import com.sun.javacard.debugcomponent.DebugComponent;

/**
 * State shared by the converter and the assembler within one run.
 */
public class Globals {
    /** the debug component of the package being converted, for the CAP file */
    public static DebugComponent debugComp;
    public static byte[] outputDebugData;
}
