package com.sun.javacard.jcfile;

import com.sun.javacard.basicstructure.MethodDefinition;
import com.sun.javacard.classfile.JMethod;
import com.sun.javacard.jcfile.instructions.JcInstruction;

/**
 * A method of a card class: its token, its card bytecode and exception
 * handlers. An entry of a method table that another package implements has
 * no JMethod and no code.
 */
public class JcMethod extends MethodDefinition {
    private JMethod jmethod;
    private JcInstruction code;
    /**
     * Starts as an empty array rather than null, so callers can loop over handlers without a
     * check.
     */
    private JcExceptionHandler[] handlers = new JcExceptionHandler[0];
    private int max_stack;
    private int max_locals;

    public JcMethod(JMethod method) {
        jmethod = method;
        access_flags = method.getAccessFlags();
        method_name = method.getMethodName();
        descriptor = method.getMethodDescriptor();
        token = method.getMethodToken();
    }

    /**
     * For an entry of a method table that another package implements: no JMethod, code or
     * handlers, and max stack and locals stay 0.
     */
    public JcMethod(String name, String descriptor, int access_flags, int token) {
        method_name = name;
        this.descriptor = descriptor;
        this.access_flags = access_flags;
        this.token = token;
    }

    /** @return the class-file method, or null */
    public JMethod getJMethod() {
        return jmethod;
    }

    /** @return the first instruction, or null for an abstract or native method */
    public JcInstruction getCode() {
        return code;
    }

    public void setCode(JcInstruction code) {
        this.code = code;
    }

    public JcExceptionHandler[] getExceptionHandlers() {
        return handlers;
    }

    public void setExceptionHandlers(JcExceptionHandler[] handlers) {
        this.handlers = handlers;
    }

    public int getMaxStack() {
        return max_stack;
    }

    public int getMaxLocals() {
        return max_locals;
    }

    public void setMaxStackAndLocals(int stack, int locals) {
        max_stack = stack;
        max_locals = locals;
    }

    /**
     * @return the words the arguments take, with this for a virtual method
     */
    public int getArgumentWords() {
        // Each parameter counts as one word whatever its type. The descriptor must contain ')'.
        int n = isStatic() ? 0 : 1;
        int i = 1;
        while (descriptor.charAt(i) != ')') {
            // Array dimensions are skipped and a class name runs to its ';', so "[[Lx/Y;" counts
            // once. For example, a virtual "(S[BLx/Y;)V" gives 1 + 3 = 4.
            while (descriptor.charAt(i) == '[') {
                i++;
            }
            if (descriptor.charAt(i) == 'L') {
                i = descriptor.indexOf(';', i);
            }
            i++;
            n++;
        }
        return n;
    }
}
