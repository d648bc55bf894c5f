package com.sun.javacard.jcasm;

import java.lang.reflect.Modifier;
import java.util.Enumeration;
import java.util.Vector;

/**
 * A method of a class, as read from its .jca file: header values, code
 * and exception handlers.
 */
public class JCMethod extends Member {
  /**
   * Flag bits placed in the high nibble of the first header byte, so ACC_EXTENDED becomes 0x80 and
   * ACC_ABSTRACT 0x40.
   */
  static final int ACC_EXTENDED = 0x8, ACC_ABSTRACT = 0x4;

  protected JCClass parentClass;
  protected String descriptor;
  protected MethodIdentifier identifier;
  protected int maxStack;
  protected int maxLocals;
  protected Vector statements = new Vector();
  protected ExceptionTable exceptionTable;
  protected int nativeToken;

  public JCMethod(JCClass parentClass, int modifiers, String name, String descriptor, int token,
      int lineNumber) {
    super(modifiers, name, lineNumber, token);
    this.parentClass = parentClass;
    this.descriptor = descriptor;
    // The token lives here; Member discards its copy.
    this.identifier = new MethodIdentifier(token);
  }

  public JCClass getParentClass() {
    return parentClass;
  }

  public String getDescriptor() {
    return descriptor;
  }

  public int getToken() {
    return identifier.getMethodToken();
  }

  public MethodIdentifier getMethodIdentifier() {
    return identifier;
  }

  public boolean isAbstract() {
    return Modifier.isAbstract(attributes);
  }

  public boolean isNative() {
    return Modifier.isNative(attributes);
  }

  public boolean isStatic() {
    return Modifier.isStatic(attributes);
  }

  public void setMaxStackAndLocals(int stack, int locals) {
    maxStack = stack;
    maxLocals = locals;
  }

  public int getMaxStack() {
    return maxStack;
  }

  /** @return the locals beyond the arguments */
  public int getMaxLocals() {
    return maxLocals;
  }

  /** @return the words of the arguments, with this for a virtual method */
  public int getParams() {
    // Counts words: this and each argument take one, an int takes two, and an array counts as one
    // reference.
    int n = isStatic() ? 0 : 1;
    // The descriptor must start with '(' and contain ')'. (I[BLa/B;S)V on a virtual method gives 1
    // + 2 + 1 + 1 + 1 = 6.
    for (int i = 1; descriptor.charAt(i) != ')'; i++, n++) {
      while (descriptor.charAt(i) == '[') {
        i++;
      }
      if (descriptor.charAt(i) == 'L') {
        // i stops on the ';' of the class name, and the loop's i++ then steps past it.
        i = descriptor.indexOf(';', i);
      } else if (descriptor.charAt(i) == 'I') {
        n++;
      }
    }
    return n;
  }

  /**
   * @return flags and max_stack, nargs and max_locals, a nibble each; or,
   * when one does not fit, the extended form of four bytes
   */
  public byte[] getMethodHeader() {
    int flags = isAbstract() ? ACC_ABSTRACT : 0;
    int nargs = getParams();
    // If any one value is over 15, the extended form is used and all three get a full byte.
    if (maxStack > 15 || nargs > 15 || maxLocals > 15) {
      // Flags with the extended bit, then max_stack, nargs and max_locals one byte each, each
      // keeping its low byte.
      return new byte[] { (byte) ((flags | ACC_EXTENDED) << 4), (byte) maxStack, (byte) nargs,
          (byte) maxLocals };
    }
    // maxStack 3, nargs 2 and maxLocals 1 on a method that is not abstract give 0x03, 0x21.
    return new byte[] { (byte) (flags << 4 | maxStack), (byte) (nargs << 4 | maxLocals) };
  }

  public int getHeaderSize() {
    return getMethodHeader().length;
  }

  public void addStatement(Statement s) {
    statements.addElement(s);
  }

  public Enumeration statementElements() {
    return statements.elements();
  }

  /** @return the assembled code: opcodes and operands */
  public byte[] getBytecode() {
    java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
    for (int i = 0; i < statements.size(); i++) {
      Instruction in = ((Statement) statements.elementAt(i)).getInstruction();
      // A statement whose getInstruction is null adds no bytes.
      if (in != null) {
        bos.write(in.toByteArray(), 0, in.size());
      }
    }
    return bos.toByteArray();
  }

  /** @return header and code; the header only for an abstract or native method */
  public int size() {
    // Skips null instructions the same way getBytecode does, so this equals the header plus the
    // bytecode length.
    int size = getHeaderSize();
    for (int i = 0; i < statements.size(); i++) {
      Instruction in = ((Statement) statements.elementAt(i)).getInstruction();
      size += in == null ? 0 : in.size();
    }
    return size;
  }

  /** @return null when the method has no handlers */
  public ExceptionTable getExceptionTable() {
    return exceptionTable;
  }

  public void setExceptionTable(ExceptionTable table) {
    exceptionTable = table;
  }

  /**
   * @return true for a method that another package can reach: public or
   * protected in a public class
   */
  public boolean isGRTCandidate() {
    // The class must be public too; a public method of a package-private class is not a candidate.
    return parentClass.isExported()
        && (Modifier.isPublic(attributes) || Modifier.isProtected(attributes));
  }

  public void setNativeToken(int token) {
    nativeToken = token;
  }

  public int getNativeToken() {
    return nativeToken;
  }

  public String toString() {
    return name + descriptor + " " + getToken();
  }
}
