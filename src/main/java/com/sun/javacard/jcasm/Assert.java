package com.sun.javacard.jcasm;

/**
 * Checks of conditions that hold unless the program is wrong.
 */
public class Assert {
  public static void PreCondition(boolean condition, String message) {
    Assert(condition, "precondition failed: " + message);
  }

  public static void PostCondition(boolean condition, String message) {
    Assert(condition, "postcondition failed: " + message);
  }

  /**
   * Throws IllegalStateException with the message when the condition is false; the two checks
   * above only add a prefix.
   */
  public static void Assert(boolean condition, String message) {
    if (!condition) {
      throw new IllegalStateException(message);
    }
  }
}
