/*
 * Wraps a field token; toString prints it as a decimal number.
 */
package com.sun.javacard.jcasm;

/**
 * The token of a field.
 */
public class FieldIdentifier {
  protected int token;

  public FieldIdentifier(int token) {
    this.token = token;
  }

  public int getFieldToken() {
    return token;
  }

  public String toString() {
    return String.valueOf(token);
  }
}
