package com.sun.javacard.jcasm;

import java.lang.reflect.Modifier;
import java.util.Enumeration;
import java.util.Vector;

/**
 * A class or interface of a package, as read from its .jca file.
 */
public class JCClass extends Member {
  /** name + descriptor to JCMethod */
  public SymbolTable methodSymbolTable = new SymbolTable();
  /** name to Field */
  public SymbolTable fieldSymbolTable = new SymbolTable();
  /** SuperInterface: the interfaces an interface extends */
  public Vector superInterfaceVector = new Vector();
  /** InterfaceTable: the interfaces a class implements */
  public Vector interfaceVector = new Vector();
  /**
   * Used only for remote classes, which isRemote never reports.
   */
  public Vector remoteInterfaceVector = new Vector();
  public Vector remoteMethods = new Vector();
  /**
   * Empty, at base 0, until replaced. size() counts two bytes per signature.
   */
  public MethodTable publicMethodTable = new MethodTable(0, new Vector());
  public MethodTable packageMethodTable = new MethodTable(0, new Vector());

  protected JCPackage parentPackage;
  protected int token;
  protected boolean isInterface;
  protected boolean shareable;
  protected Info superClassInfo;
  protected JCClass superClass;
  protected int instanceBase;
  protected Vector methods = new Vector();
  protected Vector fields = new Vector();

  /**
   * @param name the full class name
   */
  public JCClass(JCPackage parentPackage, int modifiers, boolean isInterface, boolean shareable,
      String name, int token, Info superClassInfo, int lineNumber) {
    // Member does not keep the token, so this class stores its own copy.
    super(modifiers, name, lineNumber, token);
    this.parentPackage = parentPackage;
    this.isInterface = isInterface;
    this.shareable = shareable;
    this.token = token;
    this.superClassInfo = superClassInfo;
  }

  public JCPackage getParentPackage() {
    return parentPackage;
  }

  public int getToken() {
    return token;
  }

  public boolean isInterface() {
    return isInterface;
  }

  public boolean isShareable() {
    return shareable;
  }

  public boolean isRemote() {
    return false;
  }

  public boolean isExported() {
    // Only a public class is exported; a package-private class is invisible to other packages.
    return Modifier.isPublic(attributes);
  }

  /** @return the class reference of extends; null for an interface or the root class */
  public Info getSuperClassInfo() {
    return superClassInfo;
  }

  public JCClass getSuperClass() {
    return superClass;
  }

  public void setSuperClass(JCClass c) {
    superClass = c;
  }

  public void addMethod(JCMethod m) {
    methods.addElement(m);
    // The key is the name followed by the descriptor, so overloads get distinct keys.
    methodSymbolTable.put(m.getName() + m.getDescriptor(), m);
  }

  public JCMethod getMethod(String name, String descriptor) {
    return (JCMethod) methodSymbolTable.get(name + descriptor);
  }

  public Enumeration methodElements() {
    return methods.elements();
  }

  public void addField(Field f) {
    fields.addElement(f);
    // Fields are keyed by name alone, unlike methods.
    fieldSymbolTable.put(f.getName(), f);
  }

  public Enumeration fieldElements() {
    return fields.elements();
  }

  /** @return the cells of this class's instance fields (int takes two) */
  public int getInstanceSize() {
    int size = 0;
    for (int i = 0; i < fields.size(); i++) {
      Field f = (Field) fields.elementAt(i);
      if (!Modifier.isStatic(f.getAttributes())) {
        size += f.getDescriptor().getDescriptorString().equals("I") ? 2 : 1;
      }
    }
    return size;
  }

  /** @return the cells of the instance fields of the superclasses */
  public int getInstanceBase() {
    return instanceBase;
  }

  public void setInstanceBase(int base) {
    instanceBase = base;
  }

  /** @return the token of the first reference instance field, 0xFF when none */
  public int getFirstReferenceToken() {
    // Smallest token among the non-static fields whose descriptor is not a primitive.
    int first = 0xFF;
    for (int i = 0; i < fields.size(); i++) {
      Field f = (Field) fields.elementAt(i);
      if (!Modifier.isStatic(f.getAttributes()) && !f.getDescriptor().isPrimitive()) {
        first = Math.min(first, f.getFieldIdentifier().getFieldToken());
      }
    }
    return first;
  }

  /**
   * Counts the same fields that getFirstReferenceToken scans.
   */
  public int getReferenceCount() {
    int count = 0;
    for (int i = 0; i < fields.size(); i++) {
      Field f = (Field) fields.elementAt(i);
      if (!Modifier.isStatic(f.getAttributes()) && !f.getDescriptor().isPrimitive()) {
        count++;
      }
    }
    return count;
  }

  /** Remote classes are not supported: no hash modifier. */
  public String getAntiHashCollisionString() {
    return null;
  }

  /** @return the bytes of the class's class_info in the Class component */
  public int size() {
    if (isInterface) {
      // One byte plus two per superinterface, so two superinterfaces give 5.
      return 1 + 2 * superInterfaceVector.size();
    }
    // Ten fixed bytes, then two per method table entry. Three public and one package method plus
    // one interface with two indexes give 10 + 6 + 2 + 5 = 23.
    int size = 10 + 2 * publicMethodTable.getCount() + 2 * packageMethodTable.getCount();
    for (int i = 0; i < interfaceVector.size(); i++) {
      // Each interface table takes 3 bytes plus one per index.
      size += ((InterfaceTable) interfaceVector.elementAt(i)).toByteArray().length;
    }
    return size;
  }

  public String toString() {
    return (isInterface ? "interface " : "class ") + name + " " + token;
  }
}
