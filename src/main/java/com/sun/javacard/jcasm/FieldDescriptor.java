package com.sun.javacard.jcasm;

/**
 * The type of a field, as a Java descriptor: B, Z, S, I, [B, Lpkg/C; ...
 */
public class FieldDescriptor {
  protected String descriptor;

  public FieldDescriptor(String descriptor) {
    this.descriptor = descriptor;
  }

  /**
   * One character means a primitive type such as B, Z, S or I; array and class descriptors are
   * longer.
   */
  public boolean isPrimitive() {
    return descriptor.length() == 1;
  }

  public String getDescriptorString() {
    return descriptor;
  }

  public String toString() {
    return descriptor;
  }
}
