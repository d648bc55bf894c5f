package com.sun.javacard.jcasm;

/**
 * A line of a method's code: a label, an instruction, or both.
 */
public class Statement {
  protected Instruction instruction;
  protected int relPc;

  /**
   * relPc is the statement's offset in the method's bytecode; a line with only a label passes a
   * null instruction.
   */
  public Statement(Instruction instruction, int relPc) {
    this.instruction = instruction;
    this.relPc = relPc;
  }

  /** @return the instruction, or null for a line with a label only */
  public Instruction getInstruction() {
    return instruction;
  }

  /** @return the offset of the statement in the method's bytecode */
  public int getRelPc() {
    return relPc;
  }
}
