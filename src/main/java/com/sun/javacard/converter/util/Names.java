package com.sun.javacard.converter.util;

/**
 * Names of the files made for a package (given in slash form, as a/b):
 * the last part of the package name with the file's extension.
 */
public class Names {
    public static String getExportFileName(String package_name) {
        return lastPart(package_name) + ".exp";
    }

    public static String getJcaFileName(String package_name) {
        return lastPart(package_name) + ".jca";
    }

    public static String getCAPFileName(String package_name) {
        return lastPart(package_name) + ".cap";
    }

    /**
     * Returns the text after the last '/', or the whole name if there is none. For example, "a/b"
     * gives "b" and so b.exp.
     */
    static String lastPart(String package_name) {
        return package_name.substring(package_name.lastIndexOf('/') + 1);
    }
}
