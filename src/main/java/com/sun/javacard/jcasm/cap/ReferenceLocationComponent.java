package com.sun.javacard.jcasm.cap;

import com.sun.javacard.jcasm.ExceptionTableEntry;
import com.sun.javacard.jcasm.Instruction;
import com.sun.javacard.jcasm.JCMethod;
import com.sun.javacard.jcasm.Operand;
import com.sun.javacard.jcasm.Statement;

import java.util.Enumeration;
import java.util.Vector;

/**
 * The Reference Location component: where the constant pool indices of
 * the handlers' catch types and of the bytecode are in the Method
 * component. u2 count and u1 offsets for the 1-byte indices, then the
 * same for the 2-byte indices; each offset is the distance from the
 * previous one (from 0 for the first), and 255 means "255 further, no
 * index here".
 */
public class ReferenceLocationComponent extends Component {
    protected CapBytes byteIndices = new CapBytes();
    protected CapBytes byte2Indices = new CapBytes();
    protected int byteCount, byte2Count;

    public ReferenceLocationComponent(MethodComponent methods) {
        super(9, "RefLocation");
        // The 1-byte and 2-byte lists each measure distances from their own previous entry.
        int last = 0, last2 = 0;
        // a handler's catch type, when not 0, at 6 in its 8 bytes after the u1 handler count
        for (int i = 0; i < methods.handlers.size(); i++) {
            byte[] h = ((ExceptionTableEntry) methods.handlers.elementAt(i)).toByteArray();
            if (h[6] != 0 || h[7] != 0) {
                // The 1 skips the handler count. Handler 2 has its catch type at 1 + 16 + 6 = 23.
                int at = 1 + 8 * i + 6;
                byte2Count += delta(byte2Indices, at - last2);
                last2 = at;
            }
        }
        for (Enumeration e = methods.getMethods().elements(); e.hasMoreElements(); ) {
            JCMethod m = (JCMethod) e.nextElement();
            // The bytecode starts right after the method header, at the offset CapLinker gave the
            // method.
            int code = m.getRelocAddr() + m.getHeaderSize();
            for (Enumeration s = m.statementElements(); s.hasMoreElements(); ) {
                Statement st = (Statement) s.nextElement();
                Instruction in = st.getInstruction();
                for (Enumeration o = in == null ? new Vector().elements() : in.operandElements(); o.hasMoreElements(); ) {
                    Operand op = (Operand) o.nextElement();
                    // The operand's offset within the Method component: bytecode start, then the
                    // statement's pc, then the operand's place in the instruction.
                    int at = code + st.getRelPc() + op.getOffset();
                    if (op.getType() == Operand.CP_INDEX) {
                        byteCount += delta(byteIndices, at - last);
                        last = at;
                    } else if (op.getType() == Operand.CP_INDEX_W) {
                        byte2Count += delta(byte2Indices, at - last2);
                        last2 = at;
                    }
                }
            }
        }
    }

    /** @return the number of bytes written for the distance */
    static int delta(CapBytes b, int distance) {
        int n = 1;
        // A distance of 600 writes 255, 255, 90 and returns 3. A distance of exactly 255 writes
        // 255, 0.
        for (; distance >= 255; distance -= 255, n++) {
            b.u1(255);
        }
        b.u1(distance);
        return n;
    }

    public int dataSize() {
        // 4 is the two u2 counts. The counts are bytes written, not indices.
        return 4 + byteCount + byte2Count;
    }

    public byte[] toByteArray() {
        CapBytes b = new CapBytes();
        b.u2(byteCount);
        b.writeBytes(byteIndices.toByteArray());
        b.u2(byte2Count);
        b.writeBytes(byte2Indices.toByteArray());
        return CapBytes.join(super.toByteArray(), b.toByteArray());
    }
}
