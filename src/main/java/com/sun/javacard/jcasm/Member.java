package com.sun.javacard.jcasm;

/**
 * What classes, methods and fields share: modifiers, a name and, once
 * linked, an address.
 */
public abstract class Member {
  protected int attributes;
  protected String name;
  protected int lineNumber;
  protected int relocAddr;
  protected boolean relocated;

  /**
   * @param modifiers java.lang.reflect.Modifier values
   * @param token unused
   */
  public Member(int modifiers, String name, int lineNumber, int token) {
    // Modifier bits as in java.lang.reflect.Modifier; the token argument is not stored.
    this.attributes = modifiers;
    this.name = name;
    this.lineNumber = lineNumber;
  }

  public int getAttributes() {
    return attributes;
  }

  public String getName() {
    return name;
  }

  public void relocate(int addr) {
    // relocated tells an address of 0 apart from one not yet assigned.
    relocAddr = addr;
    relocated = true;
  }

  public int getRelocAddr() {
    return relocAddr;
  }

  public boolean isRelocated() {
    return relocated;
  }
}
