/*
 * Pairs an extended interface's reference with its class in this package; resolve returns null
 * until CapLinker.link sets it.
 */
package com.sun.javacard.jcasm;

/**
 * An interface that an interface extends.
 */
public class SuperInterface {
  protected Info info;
  protected JCClass resolved;

  public SuperInterface(Info info) {
    this.info = info;
  }

  public Info getInterface() {
    return info;
  }

  public JCClass resolve() {
    return resolved;
  }

  public void setResolved(JCClass c) {
    resolved = c;
  }
}
