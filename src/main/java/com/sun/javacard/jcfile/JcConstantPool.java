package com.sun.javacard.jcfile;

import java.util.Vector;

/**
 * The card constant pool of a package; each entry once.
 */
public class JcConstantPool {
    private Vector entries = new Vector();

    /**
     * @return the entry equal to c already in the pool, or c, added
     */
    public JcConstant add(JcConstant c) {
        // Lookup uses JcConstant.equals, so an entry equal by key but with other tokens returns
        // the one already pooled.
        int i = entries.indexOf(c);
        if (i >= 0) {
            return (JcConstant) entries.elementAt(i);
        }
        entries.addElement(c);
        return c;
    }

    public int indexOf(JcConstant c) {
        return entries.indexOf(c);
    }

    public int size() {
        return entries.size();
    }

    public JcConstant getConstant(int i) {
        return (JcConstant) entries.elementAt(i);
    }

    /**
     * Puts the class references last, so that index 0, which an exception
     * handler uses to catch everything, is never a class reference that a
     * handler catches.
     */
    public void sort() {
        Vector classes = new Vector();
        for (int i = 0; i < entries.size(); i++) {
            if (getConstant(i).getTag() == JcConstant.CLASS_REF) {
                classes.addElement(entries.elementAt(i));
            }
        }
        // Both groups keep their relative order. Indexes taken before sort are stale afterwards.
        entries.removeAll(classes);
        entries.addAll(classes);
    }
}
