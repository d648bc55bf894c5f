package com.sun.javacard.jcfile;

/**
 * An interface that a class implements, and for each of the interface's
 * method tokens the token of the class's virtual method that implements it.
 */
public class JcImplementedInterfaceInfo {
    private JcConstant interface_ref;
    private int[] index;

    public JcImplementedInterfaceInfo(JcConstant interface_ref, int[] index) {
        this.interface_ref = interface_ref;
        // The array is stored, not copied. index[k] is the class's virtual token for interface
        // method token k.
        this.index = index;
    }

    public JcConstant getInterface() {
        return interface_ref;
    }

    public int[] getIndex() {
        return index;
    }
}
