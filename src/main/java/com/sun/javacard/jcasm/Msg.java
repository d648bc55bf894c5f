/*
 * Prints the assembler's messages, looked up by key in the MessagesBundle resource bundle and
 * filled in by MessageFormat when arguments are given. error and warn also count into
 * Globals.errors and Globals.warnings, and CapGen writes no CAP file once errors is nonzero. The
 * rest formats values as hex text: zero-padded bytes and shorts, addresses of at least four
 * digits, and comma-separated byte lists of 16, 24 or 32 bits.
 */
package com.sun.javacard.jcasm;

import java.text.MessageFormat;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

/**
 * Messages of the assembler and mask generator, and the hex forms they
 * print.
 */
public final class Msg {
  public static final String eol = System.getProperty("line.separator", "\n");

  /**
   * Loaded when Msg is first used; a key absent from the bundle makes getString throw
   * MissingResourceException.
   */
  static ResourceBundle messages =
      PropertyResourceBundle.getBundle("com/sun/javacard/jcasm/MessagesBundle");

  public static String getMessage(String key) {
    return messages.getString(key);
  }

  static String format(String key, Object[] args) {
    // With null args the text is returned as is, so braces and quotes in it are not read as
    // MessageFormat syntax.
    return args == null ? getMessage(key) : MessageFormat.format(getMessage(key), args);
  }

  public static void error(String key, Object[] args) {
    Globals.errors++;
    System.err.println(getMessage("error") + format(key, args));
  }

  public static void warn(String key, Object[] args) {
    Globals.warnings++;
    System.err.println(getMessage("warning") + format(key, args));
  }

  public static void info(String key, Object[] args) {
    System.out.println(format(key, args));
  }

  /** Prints the text as it is. */
  public static void info(String text) {
    System.out.println(text);
  }

  static String hex(int value, int digits) {
    // Pads on the left with zeros, then keeps only the last digits characters, so hex(0x1234, 2)
    // gives 0x34.
    String s = Integer.toHexString(value);
    while (s.length() < digits) {
      s = "0" + s;
    }
    return "0x" + s.substring(s.length() - digits).toUpperCase();
  }

  public static String toHexString(byte b) {
    // Masking prints a negative byte as unsigned: (byte) -1 gives 0xFF.
    return hex(b & 0xFF, 2);
  }

  public static String toHexString(short s) {
    return hex(s & 0xFFFF, 4);
  }

  public static String toHexString(int i) {
    // Unpadded, unlike the byte and short forms: 10 gives 0xA.
    return "0x" + Integer.toHexString(i).toUpperCase();
  }

  public static String toHexString(byte[] b) {
    return toHexString(b, ":");
  }

  public static String toHexString(byte[] b, String separator) {
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < b.length; i++) {
      sb.append(i == 0 ? "" : separator).append(toHexString(b[i]));
    }
    return sb.toString();
  }

  /** @return the address in hex, at least four digits */
  public static String toAddressString(int address) {
    // The width grows with the value: 0x12 gives 0x0012, while 0x12345 keeps all five digits.
    return hex(address, Math.max(4, Integer.toHexString(address).length()));
  }

  static String bytes(int value, int count) {
    StringBuffer sb = new StringBuffer();
    for (int i = count - 1; i >= 0; i--) {
      // Goes from the most significant byte down, each followed by a comma and space: 0x10203 with
      // count 3 gives 0x01, 0x02, 0x03, .
      sb.append(toHexString((byte) (value >> (8 * i)))).append(", ");
    }
    return sb.toString();
  }

  /** @return "0xHH, 0xLL, " */
  public static String to16BitHexString(int value) {
    return bytes(value, 2);
  }

  public static String to24BitHexString(int value) {
    return bytes(value, 3);
  }

  public static String to32BitHexString(int value) {
    return bytes(value, 4);
  }
}
