package com.sun.javacard.jcasm;

/**
 * The initial value of a static field: a primitive value, or the elements
 * of an array.
 */
public class StaticFieldInitializer {
  protected Integer value;
  protected int[] array;

  public StaticFieldInitializer(Integer value) {
    this.value = value;
  }

  public StaticFieldInitializer(int[] array) {
    this.array = array;
  }

  /**
   * Only the Integer constructor with a non-null value makes this primitive.
   */
  public boolean isPrimitive() {
    return value != null;
  }

  public int getPrimitiveData() {
    // Call only when isPrimitive() is true; for an array initializer value is null.
    return value.intValue();
  }

  public int[] getArrayData() {
    return array;
  }
}
