package com.sun.javacard.jcasm;

/**
 * A constant pool entry, or the class reference of a class header: the
 * class or member it names, internal by name or external by tokens.
 */
public class Info {
  /**
   * Kinds of reference. CLASS_REF names no member, so toString leaves the member token out of an
   * external class reference.
   */
  public static final int CLASS_REF = 1, INSTANCE_FIELD_REF = 2, VIRTUAL_METHOD_REF = 3,
      SUPER_METHOD_REF = 4, STATIC_FIELD_REF = 5, STATIC_METHOD_REF = 6;

  protected int type;
  protected JCPackage pkg;
  /**
   * Set only by the token constructor. It tells which fields hold the reference: className and
   * memberName when internal, or the three tokens when external.
   */
  protected boolean external;
  protected int packageToken, classToken, memberToken;
  protected String className, memberName, descriptor;
  protected Member resolved;

  /** An internal reference; the class name is full. */
  public Info(int type, JCPackage pkg, String className, String memberName, String descriptor) {
    this.type = type;
    this.pkg = pkg;
    this.className = className;
    this.memberName = memberName;
    this.descriptor = descriptor;
  }

  /** An external reference by tokens. */
  public Info(int type, JCPackage pkg, int packageToken, int classToken, int memberToken,
      String descriptor) {
    this.type = type;
    this.pkg = pkg;
    this.external = true;
    this.packageToken = packageToken;
    this.classToken = classToken;
    this.memberToken = memberToken;
    this.descriptor = descriptor;
  }

  public int getType() {
    return type;
  }

  public JCPackage getPackage() {
    return pkg;
  }

  public boolean isExternal() {
    return external;
  }

  public int getPackageToken() {
    return packageToken;
  }

  public int getClassToken() {
    return classToken;
  }

  public int getMemberToken() {
    return memberToken;
  }

  public String getClassName() {
    return className;
  }

  public String getMemberName() {
    return memberName;
  }

  public String getDescriptor() {
    return descriptor;
  }

  public boolean isResolved() {
    // False until linking stores the target; resolve returns null until then.
    return resolved != null;
  }

  /** @return the JCClass, Field or JCMethod named, once linked */
  public Member resolve() {
    return resolved;
  }

  public void setResolved(Member m) {
    resolved = m;
  }

  /**
   * External instance field, package 2, class 5, field 1, descriptor S: "2.5.1 S". Internal method
   * m ()V of class a/B: "a/B/m ()V".
   */
  public String toString() {
    return (external ? packageToken + "." + classToken + (type == CLASS_REF ? "" : "." + memberToken)
        : className + (memberName == null ? "" : "/" + memberName)) + (descriptor == null ? "" : " " + descriptor);
  }
}
