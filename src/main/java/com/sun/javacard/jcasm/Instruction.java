/*
 * Builds one instruction as an opcode byte followed by its operands. Each operand's byte offset is
 * fixed when it is added. toByteArray writes each operand's value big-endian at that offset.
 */
package com.sun.javacard.jcasm;

import com.sun.javacard.jcfile.instructions.JcInstruction;

import java.util.Enumeration;
import java.util.Vector;

/**
 * An instruction of a method: opcode (from the one card opcode table) and
 * operands.
 */
public class Instruction {
  protected int opcode;
  protected Vector operands = new Vector();

  public Instruction(int opcode) {
    this.opcode = opcode;
  }

  public String getMnemonic() {
    return JcInstruction.getMnemonic(opcode);
  }

  public int getOpcode() {
    return opcode;
  }

  public void addOperand(Operand o) {
    // The offset is the size before adding: the opcode alone gives 1, so a 2-byte operand goes at
    // offset 1 and the next operand at offset 3.
    o.setOffset(size());
    operands.addElement(o);
  }

  public Enumeration operandElements() {
    return operands.elements();
  }

  public int size() {
    int size = 1;
    for (int i = 0; i < operands.size(); i++) {
      size += ((Operand) operands.elementAt(i)).size();
    }
    return size;
  }

  public byte[] toByteArray() {
    byte[] b = new byte[size()];
    b[0] = (byte) opcode;
    for (int i = 0; i < operands.size(); i++) {
      Operand o = (Operand) operands.elementAt(i);
      for (int j = 0; j < o.size(); j++) {
        // Byte j shifts by 8*(size-1-j), so for a 2-byte operand the shifts are 8 and then 0: high
        // byte first.
        b[o.getOffset() + j] = (byte) (o.getValue() >> (8 * (o.size() - 1 - j)));
      }
    }
    return b;
  }
}
