package com.sun.javacard.jcasm;

/**
 * The token of a method.
 */
public class MethodIdentifier {
  /**
   * JCMethod's getToken reads its token from here.
   */
  protected int token;

  public MethodIdentifier(int token) {
    this.token = token;
  }

  public int getMethodToken() {
    return token;
  }
}
