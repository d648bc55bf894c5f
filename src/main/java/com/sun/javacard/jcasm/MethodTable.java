package com.sun.javacard.jcasm;

import java.util.Enumeration;
import java.util.Vector;

/**
 * A class's virtual methods from the token base on, by signature
 * (name + descriptor); the linker finds the method of each.
 */
public class MethodTable {
  protected int base;
  protected Vector signatures;
  protected Vector methods = new Vector();

  public MethodTable(int base, Vector signatures) {
    this.base = base;
    this.signatures = signatures;
  }

  public int getBase() {
    return base;
  }

  /**
   * Counts signatures, not linked methods, so it is valid before setMethods.
   */
  public int getCount() {
    return signatures.size();
  }

  public Vector getSignatures() {
    return signatures;
  }

  /**
   * elements() returns this list as given; it is empty until set.
   */
  public void setMethods(Vector methods) {
    this.methods = methods;
  }

  /** @return the JCMethod of each token, once linked */
  public Enumeration elements() {
    return methods.elements();
  }
}
