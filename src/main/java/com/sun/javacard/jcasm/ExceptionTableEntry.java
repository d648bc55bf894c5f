package com.sun.javacard.jcasm;

import com.sun.javacard.jcasm.mask.CrefOutputFormatter;

import java.util.Hashtable;

/**
 * The ExceptionTableEntry class implements an exception table entry.
 */
public class ExceptionTableEntry {

  protected JCMethod parent;

  protected String startBlock;

  protected int startOffset;

  protected String endBlock;

  protected int endOffset;

  protected String catchBlock;

  protected int catchOffset;

  protected Operand index;

  protected boolean isOuterMost;

  ExceptionTableEntry(JCMethod parent, String startBlock, Operand startOffset,
      String endBlock, Operand endOffset, String catchBlock,
      Operand catchOffset, Operand index) {
    this.parent = parent;
    // Labels are lowercased here, so symbol table keys must be lowercase for fixup's lookups to
    // match.
    this.startBlock = startBlock.toLowerCase();
    // Offsets given as operands are kept only until fixup, which overwrites them from any labels.
    if (startOffset != null) {
      this.startOffset = startOffset.getValue();
    }
    this.endBlock = endBlock.toLowerCase();
    if (endOffset != null) {
      this.endOffset = endOffset.getValue();
    }
    this.catchBlock = catchBlock.toLowerCase();
    if (catchOffset != null) {
      this.catchOffset = catchOffset.getValue();
    }
    this.index = index;
  }

  /**
   * Returns the start offset in bytes of the active range for this entry.
   */
  public int getStartOffset() {
    // Stored offsets are relative to the method body. base adds the header length and any
    // relocation address.
    return startOffset + base();
  }

  /**
   * Returns the length of the active range for this entry.
   */
  public int getActiveLength() {
    return endOffset - startOffset;
  }

  /**
   * Returns the offset in bytes of the handler for this entry.
   */
  public int getHandlerOffset() {
    return catchOffset + base();
  }

  /**
   * Returns the catch type index for this entry.
   */
  public int getCatchIndex() {
    // With no class-name operand, the default is 0 in mode 1 and 0xFFFF otherwise. Only operand
    // type CP_INDEX_W changes it.
    int catchIndex = 0;
    if (Globals.mode == 1) {
      catchIndex = 0;
    } else {
      catchIndex = 0xFFFF;
    }


    if (index.getType() == Operand.CP_INDEX_W) {
      if (Globals.mode == 1) {
        catchIndex = index.getValue();
      } else {
        Info info = index.resolve();
        if (info.isResolved()) {
          JCClass jc = (JCClass) info.resolve();
          // A class in the current package uses its relocation address. A class in any other
          // package uses its exported-reference number.
          if (jc.getParentPackage().equals(
              CrefOutputFormatter.getCurrentPackage())) {
            catchIndex = jc.getRelocAddr();
          } else {
            catchIndex = CrefOutputFormatter.getExportedRefManager()
                .getExportedReference(jc);
          }
        } else { // an absolute reference
          catchIndex = index.getValue();
        }
      }
    }// end if operand type is a class name

    return catchIndex;
  }

  /**
   * Returns true if this is an outer-most exception.
   */
  public boolean isOuterMost() {
    return isOuterMost;
  }//end isOuterMost

  /**
   * Must run before the getters and toByteArray, because it replaces the offsets with label
   * addresses. An unknown label reports an error and yields 0.
   */
  public void fixup(Hashtable symbolTable) {
    Assert.PreCondition(symbolTable != null, "symbolTable != null");
    if (startBlock != null) {
      startOffset = lookup(symbolTable, startBlock);
    }
    if (endBlock != null) {
      endOffset = lookup(symbolTable, endBlock);
    }
    if (catchBlock != null) {
      catchOffset = lookup(symbolTable, catchBlock);
    }

    // An inverted range is reported, but the entry keeps its values.
    if (endOffset < startOffset) {
      Object[] arguments = {parent.getName()};
      Msg.error("exceptiontable.1", arguments);
    }
  }

  private int lookup(Hashtable symbolTable, String symbol) {
    Integer datum = (Integer) symbolTable.get(symbol);
    if (datum == null) {
      Object arguments[] = {symbol, parent.getName()};
      Msg.error("exceptiontable.0", arguments);
      return 0;
    } else {
      return datum;
    }
  }

  /**
   * Returns the size in bytes of this exception table entry.
   */
  public static int size() {
    // Four 16-bit values: start, active length, handler and catch index.
    return 8;
  }

  public byte[] toByteArray() {
    byte[] array = new byte[size()];

    int length = endOffset - startOffset;

    array[0] = (byte) ((startOffset + base()) >> 8);
    array[1] = (byte) ((startOffset + base()) & 0xFF);
    // The top bit of the length marks an outer-most entry, leaving 15 bits for the length. A
    // length of 0x0123 on an outer-most entry is written as 0x81 0x23.
    array[2] = (byte) ((length >> 8) | (isOuterMost ? 0x80 : 0x00));
    array[3] = (byte) (length & 0xFF);

    array[4] = (byte) ((catchOffset + base()) >> 8);
    array[5] = (byte) ((catchOffset + base()) & 0xFF);


    // Mode 1 writes the raw operand value. In other modes, an unresolved class name writes the raw
    // value and a non-class operand leaves both bytes 0.
    int cpIndex = index.getValue();
    if (Globals.mode == 1) {
      array[6] = (byte) ((cpIndex >> 8) & 0xFF);
      array[7] = (byte) ((cpIndex) & 0xFF);
    } else {
      if (index.getType() == Operand.CP_INDEX_W) {
        Info info = index.resolve();
        if (info.isResolved()) {
          JCClass jc = (JCClass) info.resolve();
          array[6] = (byte) ( jc.getRelocAddr() >> 8);
          array[7] = (byte) ((jc.getRelocAddr()) & 0xFF);
        } else {
          array[6] = (byte) ((cpIndex >> 8) & 0xFF);
          array[7] = (byte) ((cpIndex) & 0xFF);
        }
      } else {
        // type could be integer; index will get ignored!
      }
    }
    return array;
  }

  // Returns the length of the method header, plus the relocation
  // address of the code body if the method is relocated.
  private int base() {
    // A 2-byte header, relocation address 0x100 and offset 5 give an absolute offset of 0x107.
    int base = parent.getMethodHeader().length;
    if (parent.isRelocated()) {
      base += parent.getRelocAddr();
    }
    return base;
  }

  public String toString() {
    StringBuffer sb = new StringBuffer();
    int length = endOffset - startOffset;
    // This uses the same outer-most bit layout as toByteArray.
    length |= isOuterMost ? 0x8000 : 0x0000;

    sb.append(Msg.toHexString((short) (startOffset + base())) + " ");
    sb.append(Msg.toHexString((short) length) + " ");
    sb.append(Msg.toHexString((short) (catchOffset + base())) + " ");

    if (index.getType() == Operand.CP_INDEX_W) {
      Info info = index.resolve();
      if (info.isResolved()) {
        JCClass jc = (JCClass) info.resolve();
        // An unrelocated class prints as 0000.
        if (jc.isRelocated()) {
          sb.append(Msg.toHexString((short) jc.getRelocAddr()));
        } else {
          sb.append(Msg.toHexString((short) 0x0000));
        }
      } else {
        sb.append(Msg.toHexString((short) index.getValue()));
      }
    } else {
      sb.append(Msg.toHexString((short) 0x0000));
    }

    sb.append(";");

    return sb.toString();
  }

} // end class ExceptionTableEntry
