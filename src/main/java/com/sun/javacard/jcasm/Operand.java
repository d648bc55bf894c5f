package com.sun.javacard.jcasm;

/**
 * An operand of an instruction: an immediate value, a branch (whose value
 * is the offset from the instruction), or a constant pool index.
 */
public class Operand {
  public static final int BYTE = 1, SHORT = 2, INT = 4, LABEL = 5, LABEL_W = 6, CP_INDEX = 7,
      CP_INDEX_W = 8;

  protected int type;
  protected int value;
  protected String label;
  protected int offset;
  protected JCPackage pkg;

  public Operand(int type, int value, JCPackage pkg) {
    this.type = type;
    this.value = value;
    this.pkg = pkg;
  }

  /** A branch to a label, resolved by setValue once the label's pc is known. */
  public Operand(int type, String label) {
    this.type = type;
    // pkg stays null; resolve does not read it for label types.
    this.label = label;
  }

  public int getType() {
    return type;
  }

  public int getValue() {
    return value;
  }

  public void setValue(int value) {
    this.value = value;
  }

  public String getLabel() {
    return label;
  }

  public int size() {
    // BYTE, LABEL and CP_INDEX take 1 byte, INT takes 4, and SHORT, LABEL_W and CP_INDEX_W take 2.
    return type == INT ? 4 : (type == BYTE || type == LABEL || type == CP_INDEX) ? 1 : 2;
  }

  /** @return the offset of the operand in its instruction; the opcode is at 0 */
  public int getOffset() {
    return offset;
  }

  public void setOffset(int offset) {
    this.offset = offset;
  }

  /** @return the constant pool entry of an index operand, else null */
  public Info resolve() {
    // value must be a valid constant index of pkg. Other types return null without reading pkg.
    return type == CP_INDEX || type == CP_INDEX_W ? pkg.getConstant(value) : null;
  }
}
