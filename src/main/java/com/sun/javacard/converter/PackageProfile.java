package com.sun.javacard.converter;

/**
 * The package being converted.
 */
public class PackageProfile {
    /** in slash form, as a/b */
    public String package_name;
    public byte[] aid;
    public int major_version;
    public int minor_version;
}
