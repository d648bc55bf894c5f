package com.sun.javacard.converter.optimizers;

import com.sun.javacard.jcfile.JcPackage;

/**
 * The pass between conversion and output where the card bytecode could be
 * made smaller. The converter already picks the short forms of branches,
 * locals, constants and field access, so the package is returned as it is.
 */
public class Optimizer {
    private JcPackage jc_package;

    public Optimizer(JcPackage jc_package) {
        this.jc_package = jc_package;
    }

    /**
     * Returns the very package object it was given; no copy is made.
     */
    public JcPackage optimize() {
        return jc_package;
    }
}
