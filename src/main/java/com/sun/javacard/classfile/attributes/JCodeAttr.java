package com.sun.javacard.classfile.attributes;

import com.sun.javacard.classfile.constants.JConstantPool;
import com.sun.javacard.classfile.instructions.JInstruction;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * A method's Code attribute: the decoded instructions, the exception table and the line and
 * local variable tables.
 */
public class JCodeAttr extends JAttribute
{
    /**
     * One exception table entry, with its pcs turned into instructions.
     */
    public static class Handler
    {
        private JInstruction start;
        private JInstruction end;
        private JInstruction handler;
        private int catch_index;
        private String catch_type;

        public JInstruction getStart() {
            return start;
        }

        /** null when the range runs to the end of the code */
        public JInstruction getEnd() {
            return end;
        }

        public JInstruction getHandler() {
            return handler;
        }

        /** null for a handler that catches everything (finally) */
        public String getCatchType() {
            return catch_type;
        }
    }

    private int max_stack;
    private int max_locals;
    private JInstruction code;
    private Handler[] handlers;
    private JAttribute[] attributes;
    private JLineNumberTableAttr line_numbers;

    public JCodeAttr(JConstantPool cp) {
        super(cp);
    }

    public void parse(DataInputStream dis) throws IOException {
        // skip attribute_length
        dis.readInt();
        max_stack = dis.readUnsignedShort();
        max_locals = dis.readUnsignedShort();
        byte[] bytes = new byte[dis.readInt()];
        dis.readFully(bytes);
        // by_pc[pc] is the instruction starting at pc; the extra slot stands for the end of the code
        JInstruction[] by_pc = new JInstruction[bytes.length + 1];
        code = JInstruction.decode(bytes, cp, by_pc);

        handlers = new Handler[dis.readUnsignedShort()];
        for (int i = 0; i < handlers.length; i++) {
            Handler h = new Handler();
            h.start = by_pc[dis.readUnsignedShort()];
            // An end pc equal to the code length lands in the spare slot, which decode leaves
            // null.
            h.end = by_pc[dis.readUnsignedShort()];
            h.handler = by_pc[dis.readUnsignedShort()];
            // A catch_index of 0 means no catch type; resolve then leaves catch_type null, marking
            // a catch-all handler.
            h.catch_index = dis.readUnsignedShort();
            // end is not checked here, since null is its value for a range that runs to the end of
            // the code.
            if (h.start == null || h.handler == null) {
                throw new IOException("exception handler does not start at an instruction");
            }
            handlers[i] = h;
        }

        attributes = new JAttribute[dis.readUnsignedShort()];
        for (int i = 0; i < attributes.length; i++) {
            attributes[i] = JAttribute.create(cp, dis.readUnsignedShort());
            attributes[i].parse(dis);
        }
    }

    /**
     * When a table occurs more than once, the last one wins.
     */
    public void resolve() {
        // Must follow the pool's resolve, because catch class names come from resolved class
        // entries.
        for (int i = 0; i < handlers.length; i++) {
            if (handlers[i].catch_index != 0) {
                handlers[i].catch_type = cp.getConstantClass(handlers[i].catch_index).getClassName();
            }
        }
        for (int i = 0; i < attributes.length; i++) {
            attributes[i].resolve();
            if (attributes[i] instanceof JLineNumberTableAttr) {
                line_numbers = (JLineNumberTableAttr) attributes[i];
            }
        }
    }

    public int getMaxStack() {
        return max_stack;
    }

    public int getMaxLocals() {
        return max_locals;
    }

    /** the first instruction, or null if the code is empty */
    public JInstruction getCode() {
        return code;
    }

    public Handler[] getHandlers() {
        return handlers;
    }

    public JLineNumberTableAttr getLineNumberTable() {
        return line_numbers;
    }
}
