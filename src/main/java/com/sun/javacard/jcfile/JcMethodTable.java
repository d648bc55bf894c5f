package com.sun.javacard.jcfile;

import com.sun.javacard.basicstructure.MethodDefinition;

/**
 * The virtual methods of a class for the tokens from base on: the method
 * that implements each token, declared in the class or inherited.
 */
public class JcMethodTable {
    private int base;
    private MethodDefinition[] methods;

    /**
     * methods[k] implements token base + k, so with base 3, methods[0] is token 3. The array is
     * stored as given.
     */
    public JcMethodTable(int base, MethodDefinition[] methods) {
        this.base = base;
        this.methods = methods;
    }

    public int getBase() {
        return base;
    }

    /** @return the methods of the tokens base, base + 1 ... */
    public MethodDefinition[] getMethods() {
        return methods;
    }
}
