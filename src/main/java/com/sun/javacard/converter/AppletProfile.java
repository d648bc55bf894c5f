package com.sun.javacard.converter;

/**
 * One applet of the package: its install class and AID.
 */
public class AppletProfile {
    /** in slash form, or a simple name within the package */
    public String install_class;
    public byte[] aid;
}
