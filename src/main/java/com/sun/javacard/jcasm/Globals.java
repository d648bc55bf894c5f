package com.sun.javacard.jcasm;

import com.sun.javacard.debugcomponent.DebugComponent;

/**
 * State shared by the converter, the assembler and the mask generator
 * within one run.
 */
public class Globals {
  /** 1: CAP file for the converter; 2: mask */
  public static int mode;
  /** the mask's target: 3 cref, 4 jref */
  public static int target;
  public static boolean debug;
  public static int debugLevel;
  /**
   * Incremented by Msg.error and Msg.warn, once for each message printed.
   */
  public static int errors;
  public static int warnings;
  /** the debug component of the package being converted, for the CAP file */
  public static DebugComponent debugComp;
  public static byte[] outputDebugData;
}
