package com.sun.javacard.jcasm;

import java.lang.reflect.Modifier;

/**
 * The Field class implements a Java Card assembler field. This class
 * implements necessary methods to support field reference particulars. This
 * class is an extension of Member.
 * 
 * 
 * @see Member
 */
public class Field extends Member {

  /* An identifier unique to a .jca field. */
  protected FieldIdentifier fieldIdentifier;
  
  protected JCClass parentClass;

  protected FieldDescriptor descriptor;

  protected StaticFieldInitializer initializer;

  /**
   * Constructs a new Field from a parsed .jca description of a field.
   */
  public Field(JCClass parentClass, int modifiers, FieldDescriptor descriptor,
      String name, StaticFieldInitializer init, int lineNumber) {
    super(modifiers, name, lineNumber, 0);
    Assert.PreCondition(descriptor != null, "descriptor != null");

    this.parentClass = parentClass;
    this.descriptor = descriptor;
    this.initializer = init;
  }
  
  /**
   * Constructs a new Field from a parsed .jca description of a field.
   */
  public Field(JCClass parentClass, int modifiers, FieldDescriptor descriptor,
      String name, FieldIdentifier fieldIdentifier, StaticFieldInitializer init,
      int lineNumber) {
    // fieldIdentifier stays null when the other constructor is used, and toString then omits it.
    this(parentClass, modifiers, descriptor, name, init, lineNumber);
    this.fieldIdentifier = fieldIdentifier;
  }

  public FieldIdentifier getFieldIdentifier() {
    return fieldIdentifier;
  }

  public JCClass getParentClass() {
    return parentClass;
  }

  public FieldDescriptor getDescriptor() {
    return descriptor;
  }

  public StaticFieldInitializer getFieldInitializer() {
    return initializer;
  }

  /**
   * Checks whether this Field is a candidate for exporting in the export file.
   */
  public boolean isExportCompCandidate() {
    // Only static fields that are public or protected qualify. Instance fields never do.
    if (Modifier.isStatic(attributes) && (Modifier.isPublic(attributes) || Modifier.isProtected(attributes)))
      return true;
    else
      return false;
  }

  /**
   * Returns the number of bytes used to hold this Field object.
   */
  public int size() {
    // References take 2 bytes. Among primitives, byte and boolean take 1, short takes 2 and int
    // takes 4. Any other primitive descriptor fails the assertion.
    int size = 0;

    if (!descriptor.isPrimitive())
      size = 2;
    else {
      String desc = descriptor.getDescriptorString();
      if (desc.equals("B") || desc.equals("Z")) {
        size = 1;
      } else if (desc.equals("S")) {
        size = 2;
      } else if (desc.equals("I")) {
        size = 4;
      } else {
        Assert.Assert(false, desc);
      }
    }
    return size;
  }

  public String toString() {
    StringBuffer sb = new StringBuffer();

    sb.append(Modifier.toString(attributes));
    sb.append(" " + descriptor + " " + name);
    if (fieldIdentifier != null)
      sb.append(" <" + fieldIdentifier + ">");

    return sb.toString();
  }

} // end class Field
