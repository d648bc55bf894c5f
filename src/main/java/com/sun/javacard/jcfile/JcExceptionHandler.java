package com.sun.javacard.jcfile;

import com.sun.javacard.jcfile.instructions.JcInstruction;

/**
 * An exception handler: the instructions from start up to end (end itself
 * excluded; null for the end of the method) are covered, control goes to
 * handler; catch_type null catches everything.
 */
public class JcExceptionHandler {
    private JcInstruction start;
    private JcInstruction end;
    private JcInstruction handler;
    private JcConstant catch_type;

    /**
     * The range and target are kept as instructions, not pcs, so setPC or widen changing the
     * layout needs no update here. Read the pcs after layout.
     */
    public JcExceptionHandler(JcInstruction start, JcInstruction end, JcInstruction handler,
                              JcConstant catch_type) {
        this.start = start;
        this.end = end;
        this.handler = handler;
        this.catch_type = catch_type;
    }

    public JcInstruction getStart() {
        return start;
    }

    public JcInstruction getEnd() {
        return end;
    }

    public JcInstruction getHandler() {
        return handler;
    }

    public JcConstant getCatchType() {
        return catch_type;
    }
}
