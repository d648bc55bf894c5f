package com.sun.javacard.converter.util;

/**
 * String helpers.
 */
public class Strings {
    /**
     * @return the bytes as 0xNN joined by the separator, as 0xA0:0x00:0x01
     */
    public static String toHexString(byte[] bytes, String separator) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            if (i > 0) {
                sb.append(separator);
            }
            // ORing with 0x100 forces three hex digits, and substring(1) keeps the last two with
            // any leading zero. For example, 5 gives "105" and then "05".
            sb.append("0x").append(Integer.toHexString((bytes[i] & 0xFF) | 0x100).substring(1).toUpperCase());
        }
        return sb.toString();
    }
}
