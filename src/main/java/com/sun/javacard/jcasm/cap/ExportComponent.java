package com.sun.javacard.jcasm.cap;

import com.sun.javacard.jcasm.Field;
import com.sun.javacard.jcasm.JCClass;
import com.sun.javacard.jcasm.JCMethod;
import com.sun.javacard.jcasm.JCPackage;
import com.sun.javacard.jcasm.Member;
import com.sun.javacard.jcasm.mask.CrefOutputFormatter;

import java.lang.reflect.Modifier;
import java.util.Enumeration;
import java.util.Vector;

/**
 * The Export component: u1 class count, then per exported class in token
 * order u2 class offset, u1 static field count, u1 static method count,
 * u2 offsets of the public and protected static fields (not the final
 * primitive constants) and of the public and protected static methods and
 * constructors, each in token order. A library exports its public classes
 * and interfaces, an applet package only its shareable interfaces. In
 * output mode 1 (the mask) the offsets are the exported references of the
 * mask's reference table instead.
 */
public class ExportComponent extends Component {
    /**
     * Static, so it applies to every Export component; CapGen sets 0 before building.
     */
    protected static int outputMode;
    protected JCPackage pkg;
    /** JCClass, in token order */
    protected Vector classes = new Vector();

    public ExportComponent(JCPackage pkg) {
        super(10, "Export");
        this.pkg = pkg;
    }

    /** @param mode 0 the CAP file, 1 the mask */
    public static void setOutputMode(int mode) {
        outputMode = mode;
    }

    /** Adds the class if the package exports it. */
    public void add(JCClass c) {
        // A class that is not public is never exported; an applet package exports only public
        // shareable interfaces.
        if (!Modifier.isPublic(c.getAttributes())
            || !pkg.isLibrary() && !(c.isInterface() && c.isShareable())) {
            return;
        }
        insert(classes, c, c.getToken());
    }

    /** @return the class count: 0 when nothing is exported */
    int getClassCount() {
        return classes.size();
    }

    /**
     * The data is built again only to measure it, so the size always matches what toByteArray
     * writes.
     */
    public int dataSize() {
        return data().length;
    }

    public byte[] toByteArray() {
        return CapBytes.join(super.toByteArray(), data());
    }

    byte[] data() {
        CapBytes b = new CapBytes();
        b.u1(classes.size());
        for (int i = 0; i < classes.size(); i++) {
            JCClass c = (JCClass) classes.elementAt(i);
            Vector fields = new Vector();
            Vector methods = new Vector();
            // Only a library lists static fields and methods; an applet package writes counts of
            // 0.
            if (pkg.isLibrary()) {
                for (Enumeration e = c.fieldElements(); e.hasMoreElements(); ) {
                    Field f = (Field) e.nextElement();
                    // Final primitive fields are left out, as in the Descriptor component.
                    if (f.isExportCompCandidate()
                        && !(Modifier.isFinal(f.getAttributes()) && f.getDescriptor().isPrimitive())) {
                        insert(fields, f, f.getFieldIdentifier().getFieldToken());
                    }
                }
                for (Enumeration e = c.methodElements(); e.hasMoreElements(); ) {
                    JCMethod m = (JCMethod) e.nextElement();
                    int mod = m.getAttributes();
                    if ((Modifier.isPublic(mod) || Modifier.isProtected(mod))
                        && (m.isStatic() || m.getName().equals("<init>"))) {
                        insert(methods, m, m.getToken());
                    }
                }
            }
            b.u2(ref(c));
            b.u1(fields.size());
            b.u1(methods.size());
            for (int j = 0; j < fields.size(); j++) {
                b.u2(ref((Member) fields.elementAt(j)));
            }
            for (int j = 0; j < methods.size(); j++) {
                b.u2(ref((Member) methods.elementAt(j)));
            }
        }
        return b.toByteArray();
    }

    /** Inserts the member among the others in token order. */
    static void insert(Vector v, Member m, int token) {
        int i = 0;
        // The new member goes before the first one whose token is not smaller, so before any with
        // an equal token: tokens 0, 2, 5 take 3 at position 2.
        while (i < v.size() && token(v.elementAt(i)) < token) {
            i++;
        }
        v.insertElementAt(m, i);
    }

    static int token(Object m) {
        // A member that is neither a class nor a method must be a Field, or the cast fails.
        return m instanceof JCClass ? ((JCClass) m).getToken() : m instanceof JCMethod ? ((JCMethod) m).getToken()
            : ((Field) m).getFieldIdentifier().getFieldToken();
    }

    static int ref(Member m) {
        // In mode 1 the mask's exported reference replaces the offset.
        return outputMode == 1 ? CrefOutputFormatter.getExportedRefManager().getExportedReference(m)
            : m.getRelocAddr();
    }
}
