package com.sun.javacard.jcasm;

/**
 * An interface that a class implements, and for each of its method tokens
 * the class's virtual method token.
 */
public class InterfaceTable {
  protected Info info;
  protected int[] index;
  protected JCClass resolved;

  public InterfaceTable(Info info, int[] index) {
    this.info = info;
    this.index = index;
  }

  public Info getInterface() {
    return info;
  }

  public int[] getIndex() {
    return index;
  }

  /** @return u2 interface (0 here; filled by the user), u1 count, u1 index[count] */
  public byte[] toByteArray() {
    // Bytes 0 and 1 stay zero for the interface. The count and each index keep only their low
    // byte; indexes {0, 3} give 00 00 02 00 03.
    byte[] b = new byte[3 + index.length];
    b[2] = (byte) index.length;
    for (int i = 0; i < index.length; i++) {
      b[3 + i] = (byte) index[i];
    }
    return b;
  }

  public JCClass resolve() {
    return resolved;
  }

  public void setResolved(JCClass c) {
    resolved = c;
  }
}
