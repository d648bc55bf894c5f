package com.sun.javacard;

/**
 * Names and versions printed in the banners of the tools.
 */
public class ToolsVersion {

    /**
     * The array is indexed by tool number. Empty strings fill the unused slots 0, 2, 3, 5 and 6.
     */
    static final String[] toolNames = {
        "", "Converter", "", "", "Mask Generator", "", "", "CAP File Dump"
    };

    public static String getProductName() {
        return "Smart Card Development Kit";
    }

    /**
     * @param tool 1 converter, 4 mask generator, 7 CAP dump
     */
    public static String getToolName(int tool) {
        // A tool number outside 0 to 7 throws ArrayIndexOutOfBoundsException.
        return toolNames[tool];
    }

    public static String getVersionString() {
        return "version";
    }

    public static String getVersion(int tool) {
        // The value is the same for every tool; the argument is not used.
        return "1.0";
    }

    public static String getCopyrightBanner() {
        return "Developer tools for smart cards.";
    }
}
