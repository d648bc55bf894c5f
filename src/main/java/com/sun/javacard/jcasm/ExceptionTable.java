package com.sun.javacard.jcasm;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The exception handlers of a method, innermost first.
 */
public class ExceptionTable {
  /**
   * Order matters: fixup compares each entry only with the entries after it.
   */
  protected Vector entries = new Vector();

  public void add(ExceptionTableEntry e) {
    entries.addElement(e);
  }

  public Enumeration elements() {
    return entries.elements();
  }

  /**
   * Gives each entry its offsets from the labels (lower case to pc), and
   * marks as outermost each entry whose range no later entry encloses.
   */
  public void fixup(Hashtable labels) {
    // Every offset must be set before the enclosure test below compares them.
    for (int i = 0; i < entries.size(); i++) {
      ((ExceptionTableEntry) entries.elementAt(i)).fixup(labels);
    }
    for (int i = 0; i < entries.size(); i++) {
      ExceptionTableEntry e = (ExceptionTableEntry) entries.elementAt(i);
      e.isOuterMost = true;
      for (int j = i + 1; j < entries.size(); j++) {
        ExceptionTableEntry o = (ExceptionTableEntry) entries.elementAt(j);
        // An entry is not outermost when a later entry encloses it, equal bounds included. The
        // last entry is always outermost.
        if (o.startOffset <= e.startOffset && e.endOffset <= o.endOffset) {
          e.isOuterMost = false;
        }
      }
    }
  }
}
