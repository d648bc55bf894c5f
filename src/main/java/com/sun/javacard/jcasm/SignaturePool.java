package com.sun.javacard.jcasm;

import java.util.Vector;

/**
 * The signatures of remote methods. Remote classes are not supported, so
 * the pool is always empty.
 */
public class SignaturePool {
  public Vector methodSignaturePool = new Vector();
  protected int address;

  public int getSize() {
    // Zero whatever methodSignaturePool holds, so relocating the pool moves nothing after it.
    return 0;
  }

  public void relocate(int address) {
    this.address = address;
  }

  public int getAddressForOffset(int offset) {
    // Offsets count from the address last given to relocate, or from 0 before that.
    return address + offset;
  }
}
