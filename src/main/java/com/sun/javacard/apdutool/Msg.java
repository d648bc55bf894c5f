/*
 * Loads the tool's message bundle and prints its keyed texts, filled in by MessageFormat, to
 * standard output or, with a warning or error prefix, to standard error.
 */
package com.sun.javacard.apdutool;

import java.text.MessageFormat;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

/**
 *  Messages of the APDU tool, from its bundle.
 */
public final class Msg {
    static ResourceBundle messages =
	PropertyResourceBundle.getBundle("com/sun/javacard/apdutool/MessagesBundle");

    public static String getMessage(String key) {
	return messages.getString(key);
    }

    static String format(String key, Object[] args) {
	// With null args the bundle text is returned as is, so its quotes and braces are left
	// unformatted.
	return args == null ? getMessage(key) : MessageFormat.format(getMessage(key), args);
    }

    public static void info(String key, Object[] args) {
	System.out.println(format(key, args));
    }

    public static void warn(String key, Object[] args) {
	System.err.println(getMessage("warning") + format(key, args));
    }

    public static void error(String key, Object[] args) {
	System.err.println(getMessage("error") + format(key, args));
    }

    /**
     * @return two lower-case hex digits
     */
    public static String toHexString(byte b) {
	// Masking gives 0xff for byte -1, and padding turns 5 into "05".
	String s = Integer.toHexString(b & 0xFF);
	return s.length() == 1 ? "0" + s : s;
    }
}
