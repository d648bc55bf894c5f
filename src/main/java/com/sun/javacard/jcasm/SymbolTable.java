package com.sun.javacard.jcasm;

import java.util.Hashtable;

/**
 * Names and what they name.
 */
public class SymbolTable extends Hashtable {
  public void merge(SymbolTable other) {
    // Entries of other replace entries here with the same name.
    putAll(other);
  }
}
