package com.sun.javacard.jcasm.cap;

import com.sun.javacard.jcasm.ExceptionTable;
import com.sun.javacard.jcasm.ExceptionTableEntry;
import com.sun.javacard.jcasm.JCClass;
import com.sun.javacard.jcasm.JCMethod;
import com.sun.javacard.jcasm.JCPackage;

import java.util.Enumeration;
import java.util.Map;
import java.util.Vector;

/**
 * The Method component: u1 handler count, the handlers (8 bytes each, in
 * method order), then the methods of the classes (not of the interfaces)
 * in declaration order: header and bytecode, at the offsets CapLinker gave.
 */
public class MethodComponent extends Component {
    /** JCMethod, in component order */
    protected Vector methods = new Vector();
    /** ExceptionTableEntry */
    protected Vector handlers = new Vector();

    /**
     * Handlers are collected method by method, so each method's handlers are consecutive.
     * getHandlerIndex relies on that.
     */
    public MethodComponent(JCPackage pkg) {
        super(7, "Method");
        for (Enumeration e = pkg.classElements(); e.hasMoreElements(); ) {
            JCClass c = (JCClass) e.nextElement();
            if (c.isInterface()) {
                continue;
            }
            for (Enumeration m = c.methodElements(); m.hasMoreElements(); ) {
                JCMethod method = (JCMethod) m.nextElement();
                methods.addElement(method);
                ExceptionTable t = method.getExceptionTable();
                for (Enumeration h = t == null ? new Vector().elements() : t.elements(); h.hasMoreElements(); ) {
                    handlers.addElement(h.nextElement());
                }
            }
        }
    }

    public int dataSize() {
        // 1 for the handler count and 8 per handler. Each method's size() must cover the header
        // and bytecode that toByteArray writes. For example, 3 handlers and methods of 20 and 12
        // bytes give 1 + 24 + 32 = 57.
        int size = 1 + 8 * handlers.size();
        for (int i = 0; i < methods.size(); i++) {
            size += ((JCMethod) methods.elementAt(i)).size();
        }
        return size;
    }

    public byte[] toByteArray() {
        CapBytes b = new CapBytes();
        b.u1(handlers.size());
        for (int i = 0; i < handlers.size(); i++) {
            b.writeBytes(((ExceptionTableEntry) handlers.elementAt(i)).toByteArray());
        }
        for (int i = 0; i < methods.size(); i++) {
            JCMethod m = (JCMethod) methods.elementAt(i);
            b.writeBytes(m.getMethodHeader());
            b.writeBytes(m.getBytecode());
        }
        return CapBytes.join(super.toByteArray(), b.toByteArray());
    }

    /** @return the JCMethods in component order */
    Vector getMethods() {
        return methods;
    }

    /** @return the index of the method's first handler in the component */
    int getHandlerIndex(JCMethod m) {
        ExceptionTable t = m.getExceptionTable();
        Enumeration e = t == null ? null : t.elements();
        // A method without handlers gets 0. Otherwise the result is the position of its first
        // entry, found with equals.
        return e == null || !e.hasMoreElements() ? 0 : handlers.indexOf(e.nextElement());
    }

    /** Puts each method's offset under full class name/name descriptor. */
    public void getDebugOffsets(Map offsets) {
        for (int i = 0; i < methods.size(); i++) {
            JCMethod m = (JCMethod) methods.elementAt(i);
            // The key is class name, "/", method name and descriptor, e.g. "C/m(S)V".
            offsets.put(m.getParentClass().getName() + "/" + m.getName() + m.getDescriptor(),
                        Integer.valueOf(m.getRelocAddr()));
        }
    }
}
