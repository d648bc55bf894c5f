package com.sun.javacard.jcasm.cap;

import com.sun.javacard.jcasm.AppletDeclarator;
import com.sun.javacard.jcasm.ExceptionTable;
import com.sun.javacard.jcasm.Field;
import com.sun.javacard.jcasm.Info;
import com.sun.javacard.jcasm.InterfaceTable;
import com.sun.javacard.jcasm.JCClass;
import com.sun.javacard.jcasm.JCMethod;
import com.sun.javacard.jcasm.JCPackage;
import com.sun.javacard.jcasm.Member;
import com.sun.javacard.jcasm.MethodTable;
import com.sun.javacard.jcasm.Msg;
import com.sun.javacard.jcasm.SuperInterface;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Links one package for its CAP file: resolves the references within the
 * package (references to other packages stay tokens) and gives classes,
 * methods and static fields their offsets in the Class, Method and Static
 * Field components. Errors go through Msg.error.
 */
public class CapLinker {

    public static void link(JCPackage pkg) {
        // Every constant pool entry is resolved first; resolve keeps the result in the Info, so
        // later lookups reuse it.
        for (Enumeration e = pkg.constantElements(); e.hasMoreElements(); ) {
            resolve(pkg, (Info) e.nextElement());
        }
        int classOffset = 0;
        int handlers = 0;
        for (Enumeration e = pkg.classElements(); e.hasMoreElements(); ) {
            JCClass c = (JCClass) e.nextElement();
            if (c.getSuperClassInfo() != null) {
                // A superclass of another package resolves to null, so getSuperClass stops at the
                // package boundary.
                c.setSuperClass((JCClass) resolve(pkg, c.getSuperClassInfo()));
            }
            for (int i = 0; i < c.superInterfaceVector.size(); i++) {
                SuperInterface s = (SuperInterface) c.superInterfaceVector.elementAt(i);
                s.setResolved((JCClass) resolve(pkg, s.getInterface()));
            }
            for (int i = 0; i < c.interfaceVector.size(); i++) {
                InterfaceTable t = (InterfaceTable) c.interfaceVector.elementAt(i);
                t.setResolved((JCClass) resolve(pkg, t.getInterface()));
            }
            // Classes are laid out back to back in declaration order: sizes 10 and 14 give offsets
            // 0 and 10.
            c.relocate(classOffset);
            classOffset += c.size();
            // Only methods of classes are counted, matching the second pass, which gives no
            // offsets to interface methods.
            if (!c.isInterface()) {
                for (Enumeration m = c.methodElements(); m.hasMoreElements(); ) {
                    ExceptionTable t = ((JCMethod) m.nextElement()).getExceptionTable();
                    if (t != null) {
                        handlers += Collections.list(t.elements()).size();
                    }
                }
            }
        }
        // methods follow handler_count and the handlers
        int methodOffset = 1 + 8 * handlers;
        // A second pass, since the first method's offset needs the handler count of every class: 3
        // handlers put it at 1 + 8 * 3 = 25.
        for (Enumeration e = pkg.classElements(); e.hasMoreElements(); ) {
            JCClass c = (JCClass) e.nextElement();
            int base = 0;
            // The base adds the declared instance sizes of the superclasses in the package only.
            for (JCClass s = c.getSuperClass(); s != null; s = s.getSuperClass()) {
                base += s.getInstanceSize();
            }
            c.setInstanceBase(base);
            // linkTable walks getSuperClass, so it needs the superclasses set by the first pass.
            linkTable(c, c.publicMethodTable);
            linkTable(c, c.packageMethodTable);
            // Interfaces get their method tables linked but no method offsets.
            if (c.isInterface()) {
                continue;
            }
            for (Enumeration m = c.methodElements(); m.hasMoreElements(); ) {
                JCMethod method = (JCMethod) m.nextElement();
                method.relocate(methodOffset);
                methodOffset += method.size();
            }
        }
        // This component only orders the static fields by segment; offsets run through segments 1
        // to 4 in turn.
        StaticFieldComponent statics = new StaticFieldComponent(pkg);
        for (Enumeration e = pkg.classElements(); e.hasMoreElements(); ) {
            statics.add((JCClass) e.nextElement());
        }
        int fieldOffset = 0;
        for (int i = 1; i <= 4; i++) {
            for (Enumeration e = statics.getSegment(i).elements(); e.hasMoreElements(); ) {
                Field f = (Field) e.nextElement();
                f.relocate(fieldOffset);
                fieldOffset += f.size();
            }
        }
        for (Enumeration e = pkg.appletElements(); e.hasMoreElements(); ) {
            AppletDeclarator a = (AppletDeclarator) e.nextElement();
            // The applet class is looked up by name and must declare a static install([BSB)V.
            JCClass c = (JCClass) pkg.symbolTable.get(a.getName());
            JCMethod install = c == null ? null : c.getMethod("install", "([BSB)V");
            // A missing class or install method is reported, and the applet is left unresolved.
            if (install == null || !install.isStatic()) {
                Msg.error("capLinker.2", new Object[] { a.getName() });
            } else {
                a.setResolved(install);
            }
        }
    }

    /**
     * Resolves a reference within the package; a field or method is looked
     * for in the named class, then up its superclasses in the package.
     *
     * @return the class, field or method; null for a reference to another
     * package, or when not found (reported)
     */
    static Member resolve(JCPackage pkg, Info info) {
        // References to other packages stay tokens and are not reported.
        if (info.isExternal()) {
            return null;
        }
        // A reference resolved before is returned from the Info.
        if (info.isResolved()) {
            return info.resolve();
        }
        JCClass c = (JCClass) pkg.symbolTable.get(info.getClassName());
        Member m = c;
        // For a class reference the class itself is the result.
        if (c != null && info.getType() != Info.CLASS_REF) {
            m = null;
            // superOf reads the symbol table, not getSuperClass, because constants are resolved
            // before link sets the superclasses.
            for (JCClass s = c; s != null && m == null; s = superOf(pkg, s)) {
                if (info.getType() == Info.INSTANCE_FIELD_REF || info.getType() == Info.STATIC_FIELD_REF) {
                    m = (Member) s.fieldSymbolTable.get(info.getMemberName());
                } else {
                    m = s.getMethod(info.getMemberName(), info.getDescriptor());
                }
            }
        }
        // Reported when the class is not in the package or no class up the chain has the member.
        if (m == null) {
            Msg.error("capLinker.1", new Object[] { info.toString() });
        } else {
            info.setResolved(m);
        }
        return m;
    }

    /** @return the superclass when it is in the package, else null */
    static JCClass superOf(JCPackage pkg, JCClass c) {
        Info s = c.getSuperClassInfo();
        // Null for the root class and for a superclass of another package.
        return s == null || s.isExternal() ? null : (JCClass) pkg.symbolTable.get(s.getClassName());
    }

    /**
     * Finds the method of each token of the table in the class or its
     * superclasses in the package; a method of another package is null.
     */
    static void linkTable(JCClass c, MethodTable table) {
        Vector methods = new Vector();
        // The signatures are in token order.
        for (Enumeration e = table.getSignatures().elements(); e.hasMoreElements(); ) {
            Object sig = e.nextElement();
            JCMethod m = null;
            // Uses getSuperClass, so it must run after link has set the superclasses.
            for (JCClass s = c; s != null && m == null; s = s.getSuperClass()) {
                m = (JCMethod) s.methodSymbolTable.get(sig);
            }
            // A null entry is still added so each position keeps matching its token.
            methods.addElement(m);
        }
        table.setMethods(methods);
    }
}
