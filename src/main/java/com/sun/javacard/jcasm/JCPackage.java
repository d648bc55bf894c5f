/*
 * Holds what was read from a package's .jca file: its identifier, applets, imported packages,
 * classes and constant pool entries, each kept in a Vector in the order it was added. addClass
 * also indexes each class by full name in symbolTable, which the linker uses to look up classes
 * and applet classes. Imports and constants are looked up by position, so the order of addImport
 * and addConstant calls fixes their tokens and indexes.
 */
package com.sun.javacard.jcasm;

import java.util.Enumeration;
import java.util.Vector;

/**
 * A package as read from its .jca file.
 */
public class JCPackage {
  /** full class name to JCClass */
  public SymbolTable symbolTable = new SymbolTable();

  protected PackageIdentifier identifier;
  protected Vector applets = new Vector();
  protected Vector imports = new Vector();
  protected Vector classes = new Vector();
  protected Vector constants = new Vector();
  protected SignaturePool signaturePool = new SignaturePool();

  public JCPackage(PackageIdentifier identifier) {
    this.identifier = identifier;
  }

  /** @return the name in slash form */
  public String getName() {
    return identifier.getName();
  }

  public PackageIdentifier getIdentifier() {
    return identifier;
  }

  public boolean is22Package() {
    return false;
  }

  public boolean usesIntegers() {
    return false;
  }

  public boolean hasRemote() {
    return false;
  }

  public boolean isLibrary() {
    // A package counts as a library until its first addApplet call.
    return applets.isEmpty();
  }

  public void addApplet(AppletDeclarator a) {
    applets.addElement(a);
  }

  public Enumeration appletElements() {
    return applets.elements();
  }

  public int appletCount() {
    return applets.size();
  }

  public void addImport(PackageIdentifier p) {
    imports.addElement(p);
  }

  /** @return the imports; an import's index is its package token */
  public Enumeration importElements() {
    return imports.elements();
  }

  public PackageIdentifier getImport(int token) {
    // Vector.elementAt throws ArrayIndexOutOfBoundsException for a token that is not below
    // importCount.
    return (PackageIdentifier) imports.elementAt(token);
  }

  public int importCount() {
    return imports.size();
  }

  public void addClass(JCClass c) {
    classes.addElement(c);
    // A later class with the same name replaces the earlier one in symbolTable, but both stay in
    // classes.
    symbolTable.put(c.getName(), c);
  }

  public Enumeration classElements() {
    return classes.elements();
  }

  public void addConstant(Info info) {
    constants.addElement(info);
  }

  public Info getConstant(int index) {
    // The index is the order of addConstant calls; Operand.resolve uses it for a constant pool
    // index operand.
    return (Info) constants.elementAt(index);
  }

  public int constantCount() {
    return constants.size();
  }

  public Enumeration constantElements() {
    return constants.elements();
  }

  public SignaturePool getSignaturePool() {
    return signaturePool;
  }

  /** Remote classes are not supported: the pool holds nothing to purge. */
  public void purgeSignaturePool() {
  }

  public String toString() {
    return "package " + identifier + ", " + classes.size() + " classes, " + constants.size()
        + " constants";
  }
}
